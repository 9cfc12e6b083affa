// Stand-in for the maker's private quality library: the analyses and operations of the quality stations (chroniques_analyses).
package fr.aquasys.daeau.quality

import anorm._
import anorm.JodaParameterMetaData._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.chronicAnalysis.{QualityAnalysis, QualityFilter}
import fr.aquasys.daeau.quality.operation.{Operation, PrettyAnalysis, PrettyOperation}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormQualityDao])
trait QualityDao {
  def getAnalysis(filter: QualityFilter): Seq[QualityAnalysis]

  def getPrettyOperations(filter: QualityFilter): Seq[PrettyOperation]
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
      where("""a.codeparametre in (select codeparametre from selections_parametres
           where codeselection = cast({selection} as text))""", "selection", filter.selection),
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

  private val operationParser: RowParser[(Int, Operation, Option[String], Option[String])] =
    (Macro.parser[Operation]("codeoperation", "datedebut", "codeproducteur") ~ SqlParser.int("codequalitometre") ~
      SqlParser.str("identifiant").? ~ SqlParser.str("nom").?).map {
      case op ~ station ~ pointCode ~ pointName => (station, op, pointCode, pointName)
    }
  private val analysisParser: RowParser[PrettyAnalysis] = Macro.parser[PrettyAnalysis]("codelabo", "dateanalyse",
    "codeparametre", "codeunite", "codefraction", "coderemarque", "statutmesure", "codequalification", "codelieu",
    "resultat", "limitedetection", "limitequantification", "seuil1", "seuil2", "seuil3", "seuil4", "supportbiologique")

  /**
   * The operations of the stations between the dates (of the producers and campaign when they are given) with
   * their analyses of the parameters; each analysis carries the values of its parameter in the threshold list.
   * An absent list selects everything, an empty one nothing.
   */
  override def getPrettyOperations(filter: QualityFilter): Seq[PrettyOperation] = database.withConnection { implicit c =>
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
              and coalesce(s.codeunite, a.codeunite, '') = coalesce(a.codeunite, '')
              and coalesce(s.codefraction, a.codefraction, '') = coalesce(a.codefraction, '')
              and coalesce(s.codequalitometre, a.codequalitometre) = a.codequalitometre
          where (${filter.stations.isEmpty} or qpo.codequalitometre = any($stations))
            and (${filter.parameters.isEmpty} or a.codeparametre = any($parameters))
            and (${filter.producers.isEmpty} or qpo.codeproducteur = any($producers))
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
