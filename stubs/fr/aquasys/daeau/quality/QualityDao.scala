// Stand-in for the maker's private quality library: the analyses of the quality stations (chroniques_analyses).
package fr.aquasys.daeau.quality

import anorm._
import anorm.JodaParameterMetaData._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.chronicAnalysis.{QualityAnalysis, QualityFilter}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormQualityDao])
trait QualityDao {
  def getAnalysis(filter: QualityFilter): Seq[QualityAnalysis]
}

class AnormQualityDao @Inject()(database: Database) extends QualityDao {

  // The condition with its value, when the criterion is set; an empty list selects nothing.
  private def where[V](condition: String, name: String, value: Option[V])(implicit p: ToParameterValue[V]) =
    value.map {
      case list: Seq[_] if list.isEmpty => ("false", Nil)
      case v => (condition, Seq(NamedParameter(name, p(v))))
    }

  override def getAnalysis(filter: QualityFilter): Seq[QualityAnalysis] = {
    val conditions = Seq(
      where("a.codequalitometre in ({stations})", "stations", filter.stations),
      where("a.numprelevement in ({samples})", "samples", filter.samples),
      where("a.codeparametre in ({parameters})", "parameters", filter.parameters),
      where("(p.codeproducteurprincipal in ({producers}) or qpo.codeproducteur in ({producers}))", "producers",
        filter.producers),
      where("p.datedebut >= {startDate}", "startDate", filter.startDate),
      where("p.datedebut <= {endDate}", "endDate", filter.endDate),
      where("""a.codeparametre in (select codeparamete from analyses_parametres_groupes where coalesce(codeusagegroupe5,
           codeusagegroupe4, codeusagegroupe3, codeusagegroupe2, codeusagegroupe) = {group})""", "group", filter.group),
      where("""qpo.codecampagne = {campaign} and a.codeparametre in
           (select cp.codeparametre from campagnes_parametres cp where cp.codecampagne = {campaign})""", "campaign",
        filter.campaign)
    ).flatten
    database.withConnection { implicit c =>
      SQL(s"""select a.codequalitometre, a.numanalyse, a.numprelevement, coalesce(p.codeoperation, 0) codeoperation,
                p.datedebut, a.dateanalyse, a.codeparametre, a.codeunite, a.resultat, a.coderemarque,
                qpo.supportbiologique, a.codelabo, a.codelieu, a.codequalification, a.statutmesure, a.accreditation,
                a.codemethode, a.codefraction
              from chroniques_analyses a
                join prelevements p on p.codequalitometre = a.codequalitometre and p.numprelevement = a.numprelevement
                left join qualitometres_points_operations qpo
                  on qpo.codequalitometre = p.codequalitometre and qpo.codeoperation = p.codeoperation
              where ${("true" +: conditions.map(_._1)).mkString(" and ")}
              order by a.codequalitometre, p.datedebut, a.numanalyse""")
        .on(conditions.flatMap(_._2): _*)
        .as(QualityAnalysis.parser.*)
    }
  }
}
