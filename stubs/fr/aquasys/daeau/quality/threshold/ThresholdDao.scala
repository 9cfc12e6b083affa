// Stand-in for the maker's private quality library: the threshold lists of the parameters (seuils_parametres).
package fr.aquasys.daeau.quality.threshold

import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

// The limits of one parameter in a list; unit, fraction and station narrow it to the analyses that share them.
case class ParameterThreshold(parameter: String, unit: Option[String], fraction: Option[String],
                              station: Option[Int], threshold1: Option[Double], threshold2: Option[Double],
                              threshold3: Option[Double], threshold4: Option[Double])

object ParameterThreshold {
  val parser: RowParser[ParameterThreshold] = Macro.parser[ParameterThreshold]("codeparametre", "codeunite",
    "codefraction", "codequalitometre", "seuil1", "seuil2", "seuil3", "seuil4")
}

@ImplementedBy(classOf[AnormThresholdDao])
trait ThresholdDao {
  def findParameterThresholds(thresholdId: Int): Seq[ParameterThreshold]
}

class AnormThresholdDao @Inject()(database: Database) extends ThresholdDao {
  override def findParameterThresholds(thresholdId: Int): Seq[ParameterThreshold] = database.withConnection { implicit c =>
    SQL"select * from seuils_parametres where codeseuil = $thresholdId".as(ParameterThreshold.parser.*)
  }
}
