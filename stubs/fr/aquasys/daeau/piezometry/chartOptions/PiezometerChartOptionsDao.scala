// Stand-in for the maker's private data library: the chart options of the piezometers (Anorm over conf/schema.sql).
package fr.aquasys.daeau.piezometry.chartOptions

import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

// The options of a data type's chart: the period over which its statistics are calculated.
case class PiezometerChartOptions(dataType: Option[String], statsCalculationStartDate: Option[DateTime],
                                  statsCalculationEndDate: Option[DateTime])

object PiezometerChartOptions {
  val parser: RowParser[PiezometerChartOptions] = Macro.parser[PiezometerChartOptions]("typedonnee", "datedebutcalculstats",
    "datefincalculstats")
}

@ImplementedBy(classOf[AnormPiezometerChartOptionsDao])
trait PiezometerChartOptionsDao {
  // The options of the piezometer of that BSS code.
  def getOptions(stationCode: String): Seq[PiezometerChartOptions]
}

class AnormPiezometerChartOptionsDao @Inject()(database: Database) extends PiezometerChartOptionsDao {
  def getOptions(stationCode: String): Seq[PiezometerChartOptions] = database.withConnection { implicit c =>
    SQL"""select o.typedonnee, o.datedebutcalculstats, o.datefincalculstats from piezometres_options_graphiques o
          join piezometres p on p.codepiezometre = o.codepiezometre where p.codebss = $stationCode
          order by o.typedonnee""".as(PiezometerChartOptions.parser.*)
  }
}
