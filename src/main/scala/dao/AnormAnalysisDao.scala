/*
 * Reads water-quality samples and analyses from the database through Anorm, for search screens and
 * for file exports. Each public method builds a string of extra " and ..." conditions from
 * optional criteria and splices it into a fixed query with Anorm's #$ raw interpolation. Station
 * codes and sample numbers go in as bound $ parameters, and rows are mapped by the output type's
 * parser. The two export_zennera methods work as a pair: the first lists one station's samples,
 * and the second fetches the analyses of one sample number. searchAnalysis first narrows stations
 * with a date-only query, then queries each station inside one transaction, using savepoints to
 * isolate failures. exportAnalysisCSV runs a single query and tags each row with a threshold class
 * computed from thresholds loaded through ThresholdDao.
 */
package dao

import javax.inject.Inject

import anorm.Column.columnToDouble
import anorm.SqlParser.scalar
import anorm._
import controllers.fileExport.researchExport.CsvQualityExportResult
import dao.itf.AnalysisDao
import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.quality.chronicAnalysis.QualityAnalysis
import fr.aquasys.daeau.quality.domain.input.SearchAnalysisInput
import fr.aquasys.daeau.quality.domain.output.SearchAnalysisOutput
import fr.aquasys.daeau.quality.domain.SearchAnalysisResult
import fr.aquasys.daeau.quality.model.QualitometerLight
import fr.aquasys.daeau.quality.threshold.ThresholdDao
import fr.aquasys.daeau.quality.utils.{QualityFilterUtil, QualityThresholdUtil}
import fr.aquasys.utils.{DateUtil, StringUtil}
import play.api.db.Database
import zennera.model.{ExportZenneraAnalysisOutput, ExportZenneraSampleOutput}

import scala.language.postfixOps
import scala.util.{Failure, Success, Try}

/**
 * Both constructor dependencies are injected and held as implicits. Each method opens its own
 * connection from database, so no mutable state is shared between calls. thresholdDao is read only
 * by exportAnalysisCSV.
 */
class AnormAnalysisDao @Inject() (implicit database : Database, thresholdDao: ThresholdDao)
  extends AnalysisDao {

  /**
   * Wraps the value's toString in single quotes and doubles any quote inside it, so the text
   * O'Neil becomes 'O''Neil'. Every string-coded filter that is spliced raw into a query goes
   * through here; numeric codes are appended bare instead.
   */
  private def sqlLiteral(value: Any): String = "'" + value.toString.replace("'", "''") + "'"

  /**
   * Returns the samples of the station whose codebss equals qualitometer, ordered by ascending
   * sample number. Only the date, producer and campaign criteria are read. A campaignIds of None
   * or an empty list adds no campaign condition.
   */
  override def export_zennera_prelevements(criterias: SearchAnalysisInput, qualitometer: String, campaignIds: Option[Seq[Int]]): Seq[ExportZenneraSampleOutput] = {
    database.withTransaction { implicit c =>
      // Collects conditions that each start with " and", so they can follow the fixed where clause
      // directly through #$request.
      var request: String = ""

      // Dates are written as yyyy-MM-dd and cast to DATE, and both bounds are inclusive on the
      // sample start date. A missing bound adds nothing.
      if (criterias.startDate.isDefined)
        request += " and p.datedebut >= CAST('" + criterias.startDate.get.toString("yyyy-MM-dd") + "' AS DATE)"

      if (criterias.endDate.isDefined)
        request += " and p.datedebut <= CAST('" + criterias.endDate.get.toString("yyyy-MM-dd") + "' AS DATE)"

      if (criterias.producer.isDefined)
        // The producer is appended unquoted, as a numeric code compared with qpo.codeproducteur.
        request += " and qpo.codeproducteur = " + criterias.producer.get

      var campaignJoins = ""
      // The join and the where conditions must be added together, because the conditions use the
      // cpn_sites alias that only the join defines. Conditions on a left-joined table in the where
      // clause drop rows that have no matching campaign site, so the join effectively acts as an
      // inner join.
      if (campaignIds.isDefined && campaignIds.get.nonEmpty) {
        request += " and cpn_sites.codecampagne IN (" + StringUtil.inList(campaignIds.get) + ")"
        request += " and cpn_sites.codesite = qpo.codequalitometre and cpn_sites.typestation = 3"
        // The #$campaignJoins splice sits right after qpo in the from list, so its ON clause can
        // refer to qpo.codecampagne.
        campaignJoins += " left join campagnes_sites cpn_sites on cpn_sites.codecampagne = qpo.codecampagne"
      }

      // Samples, point operations and stations are comma-joined and linked in the where clause by
      // station and operation codes. heuredebut falls back to datedebut when the sample has no
      // start time. Only qualitometer is bound; request and campaignJoins are inserted as raw SQL.
      SQL"""  select  p.numprelevement,
                     p.datedebut,
                     coalesce(p.heuredebut, p.datedebut) heuredebut,
                     p.referenceproducteurprincipal  ,
                     i.siret as siret_producteur,
                     i.codesandre as sandre_producteur,
                     i.nom as nom_producteur ,
                     i2.siret as siret_preleveur,
                     i2.codesandre as sandre_preleveur,
                     sup.code as code_support,
                     sup.nom as lbl_support,
                     p.codeoperation,
                     p.codesupportprincipal,
                      q.prof_debut,
                    q.prof_fin
                     from
                      prelevements p   left join analyses_supports sup on sup.code= p.codesupportprincipal ,
                      qualitometres_points_operations qpo #$campaignJoins
                      left join   intervenants i on i.codeintervenant = qpo.codeproducteur 
                      left join   intervenants i2 on i2.codeintervenant = qpo.codepreleveur  ,
                     qualitometres q
                    where
                       p.codequalitometre=q.codequalitometre
                        and p.codequalitometre =qpo.codequalitometre
                       and p.codeoperation =qpo.codeoperation
                     and q.codebss= $qualitometer
                     #$request
                       order by p.numprelevement asc
                  """.as(ExportZenneraSampleOutput.parser *)
    }
  }
  /**
   * Returns the analyses of sample number prel at the station whose codebss is qualitometer,
   * ordered by numanalyse. The station is matched twice: through a subquery on codebss for the
   * analysis table, and through q.codebss for the station table.
   */
  override def export_zennera_analyses(prel: Int, qualitometer: String, campaignIds: Option[Seq[Int]]): Seq[ExportZenneraAnalysisOutput] = {

    database.withTransaction { implicit c =>
      // Uses the same campaign join and conditions as export_zennera_prelevements. These are the
      // only optional filters here, so they are kept in two separate strings spliced at different
      // places.
      var campaignWhere = ""
      var campaignJoins = ""
      if (campaignIds.isDefined && campaignIds.get.nonEmpty) {
        campaignWhere += " and cpn_sites.codecampagne IN (" + StringUtil.inList(campaignIds.get) + ")"
        campaignWhere += " and cpn_sites.codesite = qpo.codequalitometre and cpn_sites.typestation = 3"
        campaignJoins += " left join campagnes_sites cpn_sites on cpn_sites.codecampagne = qpo.codecampagne"
      }

      // Several columns fall back in order. Qualification uses the analysis value, then the
      // operation's qualification cast to one character, then the literal '4'. Status uses the
      // analysis value, then qpo.statut, then '1'. Fraction uses the analysis value, then the
      // sample's main fraction. Labels for lab, producer, unit, parameter, method and support come
      // from left joins, so they are null when no row matches.
      SQL"""
                    select
                a.numanalyse,
                a.dateanalyse,
                a.dateanalyse,
                qpo.codeproducteur,
                a.codelabo,
                ii.siret as siret_labo,
                ii.nom as lbl_labo,
                a.accreditation,
                a.resultat,
                a.codeparametre,
                ap.nom as lbl_parametre,
                a.codeunite,
                au.nom as lbl_unite,
                a.coderemarque,
                a.codelieu,
                a.codedifficulte,
                a.statutmesure,
                qp.profdebut,
                qp.proffin,
                coalesce(a.codequalification, qpo.qualification::varchar(1), '4') as codequalification,
                m.code as codemethode,
                m.nom as lbl_methode,
                coalesce(a.codefraction, p.codefractionprincipal) as codefraction,
                af.nom as lbl_fraction,
                p.codemethodefractionprincipal,
                mf.nom as lbl_methodefraction,
                p.codesupportprincipal as codesupport,
                sup.nom as lbl_support,
                coalesce(a.statutmesure, qpo.statut::varchar(1), '1') as statutmesure,
                a.commentaireanalyse,
                a.commentaireresultat,
                a.numechantillon,
                a.incertitudeanalytique,
                a.codesolvant,
                a.resultatref,
                a.limitequantification,
                a.limitedetection,
                a.seuilsaturation,
                a.volumefiltre,
                qpo.codeproducteur::integer as codeproducteurprincipal,
                qp.identifiant as codepoint,
                qp.nom as nompoint,
                q.prof_debut,
                q.prof_fin,
                ii.codesandre as sandre_labo,
                iii.siret as siret_producer,
                iii.codesandre as sandre_producer,
                au.symbole
            from
                chroniques_analyses  a
                    left join analyses_unites au on au.code = a.codeunite
                    left join analyses_parametres ap on ap.code = a.codeparametre
                    left join analyses_fractions af   on af.code = a.codefraction
                    left join methodes m  on m.code =a.codemethode
                    left join   intervenants ii on ii.codeintervenant = a.codelabo,
                qualitometres q,
                prelevements p left join   intervenants i on i.codeintervenant = p.codeproducteurprincipal
                               left join analyses_supports sup on sup.code= p.codesupportprincipal
                               left join analyses_fractions mf   on mf.code = p.codemethodefractionprincipal,
                qualitometres_points_operations qpo
                    left join qualitometres_points qp on qpo.codequalitometre = qp.codequalitometre
                    and qp.codepoint = qpo.codepoint
                    left join   intervenants iii on iii.codeintervenant = qpo.codeproducteur
                    #$campaignJoins
            where
                    a.numprelevement = $prel
              and  a.codeQualitometre = (select codequalitometre from qualitometres where codebss = $qualitometer )
              and  a.numprelevement = p.numprelevement
              and p.codequalitometre=q.codequalitometre
              and  qpo.codeoperation = p.codeoperation
              and a.codequalitometre =q.codequalitometre
              and a.codequalitometre = qpo.codequalitometre
              and q.codebss= $qualitometer
              #$campaignWhere
            order by  numanalyse asc
                            """.as(ExportZenneraAnalysisOutput.parser *)
    }
  }

  /**
   * Returns analyses for the requested stations that match every optional criterion, each wrapped
   * together with its QualitometerLight. Results are grouped by station, in the order in which the
   * first query returns station ids.
   */
  override def searchAnalysis(criterias: SearchAnalysisInput, qualitometers: Seq[QualitometerLight]) : Seq[SearchAnalysisOutput] = {
    database.withTransaction { implicit c =>
      // request holds where conditions and tables holds extra from-list entries, both spliced raw
      // into the per-station query.
      var request = ""
      var tables = ""

      // A missing bound is replaced by a far-off fixed date, so every query built here always
      // carries both date conditions.
      if (criterias.startDate.isDefined)
        request += " and p.datedebut >= CAST('" + criterias.startDate.get.toString("yyyy-MM-dd") + "' AS DATE)"
      else
        request += " and p.datedebut >= CAST('1900-01-01' as DATE)"
      if (criterias.endDate.isDefined)
        request += " and p.datedebut <= CAST('" + criterias.endDate.get.toString("yyyy-MM-dd") + "' AS DATE)"
      else
        request += " and p.datedebut <= CAST('3000-12-31' as DATE)"

      // This runs before any other condition is appended, so it filters stations by the date
      // conditions alone. It aliases qualitometres_points_operations as p so that the p.datedebut
      // clauses resolve against that table. Anorm expands the stations Seq into a bound IN list.
      // With no stations, no query runs and the method returns an empty result.
      val idsFound : Seq[Double] =
        if (criterias.stations.isEmpty)
          Nil 
        else 
          SQL"""SELECT DISTINCT p.codequalitometre FROM qualitometres_points_operations p WHERE p.codequalitometre IN (${criterias.stations}) #$request""".
          as(scalar[Double] *)

      // A single parameter takes precedence, and the list is used only when parameter is None and
      // the list is non-empty. The same single-over-list rule applies to producers, laboratories
      // and units below.
      if (criterias.parameter.isDefined)
        request += " and a.codeparametre = " + sqlLiteral(criterias.parameter.get)
      else if (criterias.parameters.isDefined && criterias.parameters.get.nonEmpty)
        request += " and a.codeparametre IN (" + criterias.parameters.get.map(p => sqlLiteral(p)).mkString(",") + ")"

      // Keeps parameters whose most specific non-null group level equals groupCode: the coalesce
      // tries level 5 first, then down to the base group column. The group code is appended
      // unquoted.
      if (criterias.groupCode.isDefined) {
        request += "and a.codeparametre in (select codeparamete from analyses_parametres_groupes where coalesce(codeusagegroupe5, codeusagegroupe4, codeusagegroupe3, codeusagegroupe2, codeusagegroupe) = " + criterias.groupCode.get + ")"
      }

      // A producer matches when it is the sample's main producer, the operation's producer or the
      // analysis's own producer.
      if (criterias.producer.isDefined) {
        val producerCode = criterias.producer.get.toString
        request += " and (p.codeproducteurprincipal = " + producerCode + " or qpo.codeproducteur = " + producerCode + " or a.codeproducteur=" + producerCode + ")"
      }
      else if (criterias.producers.isDefined && criterias.producers.get.nonEmpty) {
        val producersCode = criterias.producers.get.mkString(",")
        request += " and (p.codeproducteurprincipal in (" + producersCode + ") or qpo.codeproducteur in (" + producersCode + ") or a.codeproducteur in (" + producersCode + "))"
      }
      // A laboratory matches either the sample's main laboratory or the analysis's laboratory.
      if (criterias.laboratory.isDefined) {
        val laboratoryCode = criterias.laboratory.get.toString
        request += " and (p.codelaboprincipal = " + laboratoryCode + " or a.codelabo = " + laboratoryCode + ")"
      }
      else if (criterias.laboratories.isDefined && criterias.laboratories.get.nonEmpty) {
        val laboratoriesCode = criterias.laboratories.get.mkString(",")
        request += " and (p.codelaboprincipal in (" + laboratoriesCode + ") or a.codelabo in (" + laboratoriesCode + "))"
      }

      if (criterias.qualification.isDefined)
        request += " and a.codequalification = " + sqlLiteral(criterias.qualification.get)
      if (criterias.status.isDefined)
        request += " and a.statutmesure = " + sqlLiteral(criterias.status.get)
      // Some(empty list) does not drop the filter. It restricts parameters to the text NULL, so an
      // empty selection cannot widen the search, while None applies no restriction.
      if(criterias.selectionResults.isDefined){
        if(criterias.selectionResults.get.isEmpty)
          request += " and a.codeparametre in ('NULL')"
        else{
          request += " and a.codeparametre in (" + criterias.selectionResults.get.map(p => sqlLiteral(p)).mkString(",") + ")"
        }
      }
      // When the sample has no main support, the operation's biological support is compared
      // instead.
      if (criterias.support.isDefined)
        request += " and (case when p.codesupportprincipal is null then qpo.supportbiologique=" + sqlLiteral(criterias.support.get) + " else p.codesupportprincipal=" + sqlLiteral(criterias.support.get) + " end)"
      if (criterias.unit.isDefined)
        request += " and a.codeunite = " + sqlLiteral(criterias.unit.get)
      else if(criterias.units.isDefined && criterias.units.get.nonEmpty){
        val unitsCode: String = criterias.units.get.map(unit => sqlLiteral(unit)).mkString(",")
        request += " and a.codeunite in (" + unitsCode + ")"
      }
      if (criterias.method.isDefined)
        request += " and qpo.protocolebiologique = " + sqlLiteral(criterias.method.get)
      if (criterias.point.isDefined)
        request += " and qp.identifiant = " + sqlLiteral(criterias.point.get)
      // Adds the operation-network table to the from list and links it by operation and station
      // before comparing the network code.
      if (criterias.network.isDefined) {
        tables += ", qualitometres_points_operations_dispositifs qpod"
        request += " and p.codeoperation = qpod.codeoperation and a.codequalitometre = qpod.codequalitometre and qpod.codedispositif = " + sqlLiteral(criterias.network.get);
      }
      // Applied only when quantificationControl is Some(true); it excludes analyses whose remark
      // code is one of the listed values.
      if (criterias.quantificationControl.isDefined && criterias.quantificationControl.get)
        request += " and a.coderemarque not in ('2', '3', '5', '7', '10')"

      // Each id from the date query is matched to a QualitometerLight by id. Ids with no match in
      // qualitometers contribute nothing, and the station's code is what the per-station query
      // binds.
      idsFound.flatMap{ id =>
        qualitometers.find(q => q.id == id) match {
          case Some(qualitometer) =>
            // a failing query for one station is rolled back to this savepoint and yields no results
            val save = c.setSavepoint()
            // The query runs eagerly inside Try, so a database error for one station becomes a
            // Failure instead of ending the whole search.
            Try(
              SQL"""
                                select
                                    a.numanalyse,
                                    a.numprelevement,
                                    a.codequalitometre,
                                    a.dateanalyse,
                                    a.dateanalyse heureanalyse,
                                    qpo.codeproducteur,
                                    a.codelabo,
                                    a.accreditation,
                                    a.resultat,
                                    a.codeparametre,
                                    a.codeunite,
                                    a.coderemarque,
                                    coalesce(a.codelieu, p.codelieuprincipal) as codelieu,
                                    a.codedifficulte,
                                    coalesce(a.codequalification, qpo.qualification::varchar(1), '4') as codequalification,
                                    a.codemethode,
                                    coalesce(a.codefraction, p.codefractionprincipal) as codefraction,
                                    p.codemethodefractionprincipal codemethodefraction,
                                    p.codesupportprincipal as codesupport,
                                    coalesce(a.statutmesure, qpo.statut::varchar(1), '1') as statutmesure,
                                    a.commentaireanalyse,
                                    a.commentaireresultat,
                                    a.numechantillon,
                                    a.incertitudeanalytique,
                                    a.codesolvant,
                                    a.resultatref,
                                    a.limitequantification,
                                    a.limitedetection,
                                    a.seuilsaturation,
                                    a.volumefiltre,
                                    p.numoperation,
                                    p.datedebut,
                                    coalesce(qpo.codeproducteur, p.codeproducteurprincipal)::integer as codeproducteurprincipal,
                                    qpo.codepreleveur,
                                    p.codeoperation,
                                    p.codesupportprincipal,
                                    qp.identifiant as codepoint,
                                    qp.nom as nompoint
                                from
                                    chroniques_analyses  a,
                                    prelevements p,
                                    qualitometres q,
                                    qualitometres_points_operations qpo
                                        left join qualitometres_points qp on qpo.codequalitometre = qp.codequalitometre
                                        and qp.codepoint = qpo.codepoint
                                    #$tables
                                where
                                    a.codeQualitometre = (select codequalitometre from qualitometres where codebss = ${qualitometer.code} )
                                    and a.numprelevement = p.numprelevement
                                    and p.codequalitometre=q.codequalitometre
                                    and p.codeoperation = qpo.codeoperation
                                    and a.codequalitometre = qpo.codequalitometre
                                    and q.codebss=${qualitometer.code}
                                    #$request
                            """.as(SearchAnalysisResult.parser*)
            ) match {
              // Rolling back to the savepoint is needed because PostgreSQL rejects further
              // statements in a transaction after an error until a rollback. Without it, every
              // later station would fail too. The error is printed, and this station contributes
              // an empty Seq.
              case Failure(exept) =>
                print(exept)
                c.rollback(save)
                Nil : Seq[SearchAnalysisOutput]

              // On success the savepoint is released, and each parsed row is paired with its
              // station to form a SearchAnalysisOutput.
              case Success(res) =>
                c.releaseSavepoint(save)

                res.map(r => new SearchAnalysisOutput(r, qualitometer)
                )
            }
          // Reached when a station id found by the date query has no entry in qualitometers.
          case None => Nil
        }
      }

    }
  }

  /**
   * Exports one row per matching analysis as ExportedData, with a threshold class appended. It
   * uses a plain connection rather than a transaction because it runs a single query. An empty
   * station list returns Nil without querying.
   */
  override def exportAnalysisCSV(criterias: SearchAnalysisInput) : Seq[Seq[ExportedData]] = {
    database.withConnection { implicit c =>

      if (criterias.stations.isEmpty)
        Nil
      else {
        // The condition string starts with the station IN list, not with " and". It is therefore a
        // complete where clause, to which the later " and" conditions and the fixed non-empty
        // parameter check are appended.
        var request = "cha.codequalitometre in (" + StringUtil.inList(criterias.stations) + ")"
        var joins: String = ""

        if (criterias.startDate.isDefined)
          // The start bound is truncated to the start of its day. The end bound is passed through
          // DateUtil.setMaxDay; both are formatted by DateUtil.getPostgreDate.
          request += " and p.datedebut >= " + DateUtil.getPostgreDate(criterias.startDate.get.withTimeAtStartOfDay)
        if (criterias.endDate.isDefined)
          request += " and p.datedebut <= " + DateUtil.getPostgreDate(DateUtil.setMaxDay(criterias.endDate.get))

        if (criterias.parameter.isDefined)
          request += " and cha.codeparametre = " + sqlLiteral(criterias.parameter.get)
        else if (criterias.parameters.isDefined && criterias.parameters.get.nonEmpty)
          request += " and cha.codeparametre IN (" + criterias.parameters.get.map(p => sqlLiteral(p)).mkString(",") + ")"

        if (criterias.groupCode.isDefined) {
          request += "and cha.codeparametre in (select codeparamete from analyses_parametres_groupes where coalesce(codeusagegroupe5, codeusagegroupe4, codeusagegroupe3, codeusagegroupe2, codeusagegroupe) = " + criterias.groupCode.get + ")"
        }

        // Unlike searchAnalysis, the analysis's own producer code is not compared here, only the
        // sample's and the operation's.
        if (criterias.producer.isDefined) {
          val producerCode = criterias.producer.get.toString
          request += " and (p.codeproducteurprincipal = " + producerCode + " or qpo.codeproducteur = " + producerCode + ")"
        }
        else if (criterias.producers.isDefined && criterias.producers.get.nonEmpty) {
          val producersCode = criterias.producers.get.mkString(",")
          request += " and (p.codeproducteurprincipal in (" + producersCode + ") or qpo.codeproducteur in (" + producersCode + "))"
        }
        if (criterias.laboratory.isDefined) {
          val laboratoryCode = criterias.laboratory.get.toString
          request += " and (p.codelaboprincipal = " + laboratoryCode + " or cha.codelabo = " + laboratoryCode + ")"
        }
        else if (criterias.laboratories.isDefined && criterias.laboratories.get.nonEmpty) {
          val laboratoriesCode = criterias.laboratories.get.mkString(",")
          request += " and (p.codelaboprincipal in (" + laboratoriesCode + ") or cha.codelabo in (" + laboratoriesCode + "))"
        }

        if (criterias.qualification.isDefined)
          request += " and cha.codequalification = " + sqlLiteral(criterias.qualification.get)

        if (criterias.status.isDefined)
          request += " and cha.statutmesure = " + sqlLiteral(criterias.status.get)

        if (criterias.selectionResults.isDefined) {
          if (criterias.selectionResults.get.isEmpty)
            request += " and cha.codeparametre in ('NULL')"
          else
            request += " and cha.codeparametre in (" + criterias.selectionResults.get.map(p => sqlLiteral(p)).mkString(",") + ")"
        }

        // Here the support matches when either the operation's biological support or the sample's
        // main support equals it, rather than choosing one by nullness.
        if (criterias.support.isDefined)
          request += " and (qpo.supportbiologique=" + sqlLiteral(criterias.support.get) + " or p.codesupportprincipal=" + sqlLiteral(criterias.support.get) + ")"

        // Fraction filtering exists only in this export, not in searchAnalysis.
        if (criterias.fraction.isDefined)
          request += " and cha.codefraction = " + sqlLiteral(criterias.fraction.get)

        if (criterias.unit.isDefined)
          request += " and cha.codeunite = " + sqlLiteral(criterias.unit.get)
        else if(criterias.units.isDefined && criterias.units.get.nonEmpty) {
          val unitsCode: String = criterias.units.get.map(unit => sqlLiteral(unit)).mkString(",")
          request += " and cha.codeunite in (" + unitsCode + ")"
        }

        if (criterias.method.isDefined)
          request += " and qpo.protocolebiologique = " + sqlLiteral(criterias.method.get)

        if (criterias.point.isDefined)
          request += " and qp.identifiant = " + sqlLiteral(criterias.point.get)

        // This condition refers to the lqr alias, which the query defines only through the join
        // added below when the condition text contains " lqr.".
        if (criterias.network.isDefined) {
          request += " and lqr.codereseau = " + sqlLiteral(criterias.network.get)
        }
        if (criterias.quantificationControl.isDefined && criterias.quantificationControl.get)
          request += " and cha.coderemarque not in ('2', '3', '5', '7', '10')"

        // Restricts to operations of the campaign, and to parameters listed for that campaign in
        // campagnes_parametres. The campaign id is appended unquoted.
        if (criterias.campaign.isDefined) {
          request += " and qpo.codecampagne = " + criterias.campaign.get
          request += " and cha.codeparametre in (select cp.codeparametre from campagnes_parametres cp where cp.codecampagne = " + criterias.campaign.get + ")"
        }

        // Adds the station-network join only when some condition uses lqr, which keeps the join
        // out of queries that have no network filter.
        if (request.contains(" lqr."))
          joins += " left join lien_qualito_reseaux lqr on cha.codequalitometre = lqr.codequalitometre"

        // Passes -1 when no threshold is chosen. The thresholds are loaded once and reused for
        // every row of the result.
        val thresholdsClass = thresholdDao.findParameterThresholds(criterias.threshold.getOrElse(-1))

        // SQL '''' is a single quote character, so codebss is exported prefixed with a quote. The
        // null columns fill positions that CsvQualityExportResult.parser reads. The trailing
        // conditions drop analyses with a null or empty parameter code.
        SQL"""
                  select
                    q.codequalitometre,
                    '''' || q.codebss codebss,
                    gettownname(q.codecommune) commune,
                    q.nom,
                    to_char(p.datedebut, 'DD/MM/YYYY HH24:MI:SS') dateprlv,
                    coalesce(qp.nom, 'Eau') lieuprlv,
                    laboInt.nom labo,
                    to_char(cha.dateanalyse, 'DD/MM/YYYY HH24:MI:SS') date_analyse,
                    cha.codeparametre::integer,
                    param.nom,
                    cha.resultat,
                    cha.codeunite,
                    u.nom,
                    qpo.supportbiologique,
                    sup.nom,
                    cha.codefraction,
                    fra.nom,
                    cha.coderemarque,
                    getsandrelabel('ANALYSES.CODEREMARQUE', cha.coderemarque::integer) remarque,
                    null conformite,
                    cha.statutmesure,
                    cha.codequalification,
                    intProd.nom producteur,
                    intPrel.nom preleveur,
                    cha.codelieu,
                    null hydroecoregion,
                    null bassinversant,
                    q.x,
                    q.y,
                    q.typeprojection,
                    cha.limitedetection,
                    cha.limitequantification,
                    null limdetectiondefaut,
                    null limquantifdefaut,
                    SUBSTRING(q.codecommune, 1, 2) departement,
                    null,
                    null
            from chroniques_analyses cha
                     left join (select codequalitometre, codebss, codecommune, nom, x, y, typeprojection from qualitometres) q on q.codequalitometre = cha.codequalitometre
                     left join (select codequalitometre, supportbiologique, codeoperation, codeproducteur, codepreleveur, codepoint, codecampagne, protocolebiologique from qualitometres_points_operations) qpo on qpo.codequalitometre = cha.codequalitometre and qpo.codeoperation = cha.codeoperation
                     left join prelevements p on p.codequalitometre = cha.codequalitometre and p.numprelevement = cha.numprelevement and p.codequalitometre = qpo.codequalitometre
                     left join (select codeintervenant, coalesce(mnemonique, nom) nom from intervenants) laboInt on laboInt.codeintervenant = cha.codelabo
                     left join (select codeintervenant, coalesce(mnemonique, nom) nom from intervenants) intProd on intProd.codeintervenant = qpo.codeproducteur
                     left join (select codeintervenant, coalesce(mnemonique, nom) nom from intervenants) intPrel on intPrel.codeintervenant = qpo.codepreleveur
                     left join (select code, nom from analyses_parametres) param on param.code = cha.codeparametre
                     left join (select code, nom from analyses_unites) u on u.code = cha.codeunite
                     left join (select code, nom from analyses_supports) sup on sup.code = qpo.supportbiologique::varchar
                     left join (select code, nom from analyses_fractions) fra on fra.code = cha.codefraction
                     left join (select codequalitometre, codepoint, nom, identifiant from qualitometres_points) qp on qp.codequalitometre = cha.codequalitometre and qp.codepoint = qpo.codepoint
                     #$joins
            where #$request and cha.codeparametre notnull and cha.codeparametre != ''
               """.as(CsvQualityExportResult.parser *)
          .map(qualityExportResult => {
          (QualityThresholdUtil.getThreshold(thresholdsClass, QualityAnalysis(qualityExportResult.idQualitometre, 0, 0, 0 , None, None, qualityExportResult.codeparametre.map(p => p.toString), qualityExportResult.codeUnite, None, None, None, None, None, None, None, None, None, qualityExportResult.codeFraction)) match {

            // getThreshold is given a QualityAnalysis built only from the row's station, parameter
            // code (as a string), unit and fraction, with other fields zeroed or empty. A class is
            // computed only when a threshold with threshold1 exists and the row has a result. Blue
            // maps to 1 and green to 2; any other color maps to idx plus 2, so idx 1 gives 3.
            case Some(threshold) if threshold.threshold1.isDefined && qualityExportResult.resultat.isDefined => {
              QualityFilterUtil.getAnalysisThresholdValue(qualityExportResult.resultat.get, threshold, None, None, None, None) match {
                case (color, idx, thresholdValue) => (
                  if (color == "blue") Some(1) else if (color == "green") Some(2) else Some(idx + 2),
                  Some(thresholdValue)
                )
              }
            }
            // Rows with no threshold, no threshold1 or no result get class 0 and no threshold
            // value.
            case _ => (Some(0), None)
          }) match {
            case (color, threshold) =>
              // Rebuilds the row with the computed class and threshold value as its last two
              // fields; every other field is copied from the parsed row before toExport converts
              // it.
              CsvQualityExportResult(qualityExportResult.idQualitometre, qualityExportResult.codebss, qualityExportResult.commune, qualityExportResult.nom, qualityExportResult.dateprlv,
                qualityExportResult.lieuprlv, qualityExportResult.labo, qualityExportResult.dateAnalyse, qualityExportResult.codeparametre, qualityExportResult.nomParametre,
                qualityExportResult.resultat, qualityExportResult.codeUnite, qualityExportResult.nomUnite, qualityExportResult.support, qualityExportResult.nomSupport,
                qualityExportResult.codeFraction, qualityExportResult.nomFraction, qualityExportResult.codeRemarque, qualityExportResult.remarque, qualityExportResult.conformite,
                qualityExportResult.statut, qualityExportResult.qualification, qualityExportResult.producteur, qualityExportResult.preleveur, qualityExportResult.codelieu,
                qualityExportResult.hydroecoregion, qualityExportResult.bassinVersant, qualityExportResult.x, qualityExportResult.y, qualityExportResult.projection,
                qualityExportResult.ld, qualityExportResult.lq, qualityExportResult.ldDefaut, qualityExportResult.lqDefaut, qualityExportResult.departement, color, threshold)
          }
        }).map(_.toExport)
      }
    }
  }

}
