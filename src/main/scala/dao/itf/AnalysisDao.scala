/*
 * Declares quality analysis searches and exports, with Guice defaulting to the Anorm
 * implementation. The two zennera exports take a single qualitometer code and an optional list of
 * campaign ids. searchAnalysis is given the qualitometers to search as QualitometerLight values
 * that are already loaded.
 */
package dao.itf

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.quality.domain.input.SearchAnalysisInput
import fr.aquasys.daeau.quality.domain.output.SearchAnalysisOutput
import fr.aquasys.daeau.quality.model.QualitometerLight
import zennera.model.{ExportZenneraAnalysisOutput, ExportZenneraSampleOutput}

@ImplementedBy(classOf[dao.AnormAnalysisDao])
trait AnalysisDao {

  def export_zennera_analyses(prel: Int, qualitometer: String, campaignIds: Option[Seq[Int]]): Seq[ExportZenneraAnalysisOutput]
  def export_zennera_prelevements(criterias: SearchAnalysisInput, qualitometer: String, campaignIds: Option[Seq[Int]]): Seq[ExportZenneraSampleOutput]
  def searchAnalysis(criterias: SearchAnalysisInput, qualitometers: Seq[QualitometerLight]): Seq[SearchAnalysisOutput]
  def exportAnalysisCSV(criterias : SearchAnalysisInput ): Seq[Seq[ExportedData]]

}
