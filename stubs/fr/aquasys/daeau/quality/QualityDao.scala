// Stand-in for the maker's private quality library: the operations and analyses of the quality stations (Anorm over conf/schema.sql).
package fr.aquasys.daeau.quality

import anorm.JodaParameterMetaData._
import anorm.{Macro, RowParser, SqlStringInterpolation, ~}
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.chronicAnalysis.QualityFilter
import fr.aquasys.daeau.quality.operation.{Operation, PrettyAnalysis, PrettyOperation}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormQualityDao])
trait QualityDao {
  def getPrettyOperations(filter: QualityFilter): Seq[PrettyOperation]
}

class AnormQualityDao @Inject()(database: Database) extends QualityDao {

  private val operationParser: RowParser[(Int, Operation, Option[String], Option[String])] =
    (Macro.parser[Operation]("codeoperation", "datedebut", "codeproducteur") ~ anorm.SqlParser.int("codequalitometre") ~
      anorm.SqlParser.str("identifiant").? ~ anorm.SqlParser.str("nom").?).map {
      case op ~ station ~ pointCode ~ pointName => (station, op, pointCode, pointName)
    }
  private val analysisParser: RowParser[PrettyAnalysis] = Macro.parser[PrettyAnalysis]("codelabo", "dateanalyse",
    "codeparametre", "codeunite", "codefraction", "coderemarque", "statutmesure", "codequalification", "codelieu",
    "resultat", "limitedetection", "limitequantification", "seuil1", "seuil2", "seuil3", "seuil4", "supportbiologique")

  /**
   * The operations of the stations between the dates (of the producers and campaign when they are given) with
   * their analyses of the parameters; each analysis carries the values of its parameter in the threshold list.
   * A list that is absent or empty selects everything.
   */
  def getPrettyOperations(filter: QualityFilter): Seq[PrettyOperation] = database.withConnection { implicit c =>
    val stations = filter.stations.getOrElse(Nil).map(Int.box).toArray
    val parameters = filter.parameters.getOrElse(Nil).toArray
    val producers = filter.producers.getOrElse(Nil).map(Int.box).toArray
    val rows = SQL"""select qpo.codequalitometre, qpo.codeoperation, qpo.datedebut, qpo.codeproducteur, qp.identifiant, qp.nom,
            a.codelabo, a.dateanalyse, a.codeparametre, a.codeunite, a.codefraction, a.coderemarque, a.statutmesure,
            a.codequalification, a.codelieu, a.resultat, a.limitedetection, a.limitequantification,
            s.seuil1, s.seuil2, s.seuil3, s.seuil4, qpo.supportbiologique
          from qualitometres_points_operations qpo
            join chroniques_analyses a on a.codequalitometre = qpo.codequalitometre and a.codeoperation = qpo.codeoperation
            left join qualitometres_points qp on qp.codequalitometre = qpo.codequalitometre and qp.codepoint = qpo.codepoint
            left join seuils_parametres s on s.codeseuil = ${filter.threshold} and s.codeparametre = a.codeparametre
          where (${stations.isEmpty} or qpo.codequalitometre = any($stations))
            and (${parameters.isEmpty} or a.codeparametre = any($parameters))
            and (${producers.isEmpty} or qpo.codeproducteur = any($producers))
            and (${filter.startDate}::timestamp is null or qpo.datedebut >= ${filter.startDate})
            and (${filter.endDate}::timestamp is null or qpo.datedebut <= ${filter.endDate})
            and (${filter.campaign}::float8 is null or qpo.codecampagne = ${filter.campaign})
          order by qpo.codequalitometre, qpo.datedebut, qpo.codeoperation, a.numanalyse""".as((operationParser ~ analysisParser).*)
    rows.groupBy { case (station, op, _, _) ~ _ => (station, op.id) }.values.toSeq.map { opRows =>
      val (_, op, pointCode, pointName) ~ _ = opRows.head
      PrettyOperation(op, pointCode, pointName, opRows.map(_._2))
    }.sortBy(_.operation.date.getMillis)
  }
}
