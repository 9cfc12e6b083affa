package norraTor.anorm

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import norraTor.domain.{ExportResearchParam, ResearchResult}

/**
 * Guice binds this trait to AnormResearchExportDao when no other binding is configured, so
 * injection needs no explicit module.
 */
@ImplementedBy(classOf[AnormResearchExportDao])
trait ResearchExportDao {
  /**
   * Export des résultats qualité par station et par paramètre
   *
   * @param qualityFilter stations sélectionnées
   * @param researchParam paramètres de l'export
   * @param jobExecutionId exécution du job utilisée pour les logs
   */
  def waterResearch(qualityFilter: QualityFilter, researchParam: ExportResearchParam, jobExecutionId: Long): Seq[ResearchResult]

}
