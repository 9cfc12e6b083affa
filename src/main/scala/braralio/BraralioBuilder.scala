package braralio

import fr.aquasys.daeau.referentials.contributor.model.ContributorLight
import fr.aquasys.daeau.station.model.SmallMeasure
import fr.aquasys.daeau.station.links.pointprel.PointPrel
import fr.aquasys.utils.MathUtil
import org.joda.time.DateTime

import scala.annotation.tailrec
import scala.xml.Node

object BraralioBuilder {

  def getBraralioNode(stationCode: String, sender: ContributorLight, measures: List[SmallMeasure],
                          filters: BraralioFilter, points: Seq[PointPrel], typeIdStr: String,
                          senderContactSandre: String): Node = {

    val typeId = if(typeIdStr == "H") 4 else 5

    val nowStr = toIso(new DateTime)

    // Validated measures are exported day by day, from the main point or else from the first secondary point having data
    val validatedNodes = if (filters.validMeasures.contains(true) && measures.nonEmpty) {
      val validMeasures = measures.filter(m => Seq(2, 3, 4).contains(m.status))
      if (validMeasures.nonEmpty) {

        val firstDate = validMeasures.head.date.withTimeAtStartOfDay()
        val lastDate = validMeasures.last.date

        val grouped = validMeasures.groupBy(m => (m.codepoint, m.date.toString("dd/MM/YYYY")))

        val firstPoint = points.find(p => p.typePoint == 1 && p.typeId == typeId)
          .getOrElse(throw new Exception("Point de prélèvement principal introuvable sur la station "+stationCode+". Veuillez corriger la description du point"))
        val secPoints = points.filter(p => p.typePoint == 2 && p.typeId == typeId).sortBy(_.point).map(p => p.point)

        val codeStationToExport = firstPoint.code.take(10)

        val toExport = processValidatedMeasures(
          grouped, firstDate, lastDate, List(), firstPoint.point, secPoints, typeIdStr
        )

        val (validated, preValidated) = toExport.partition(m => m.status == 16)

        Seq(
          measuresNode(validated, isStation = true, codeStationToExport, typeIdStr, nowStr),
          measuresNode(preValidated, isStation = true, codeStationToExport, typeIdStr, nowStr)
        ).flatten

      }
      else { Seq() }
    } else { Seq() }

    val bruteNodes = if (filters.bruteMeasures.contains(true)) {
      val bruteMeasures = measures.map(m => m.copy(value = m.initialValue))
      if (bruteMeasures.nonEmpty) {
        bruteMeasures.groupBy(_.codepoint).flatMap {
          case (codepoint, pointMeasures) =>
            val brutes = processMeasuresForBraralio(pointMeasures, List(), isBrute = true, typeIdStr).map(m => m.copy(status = 4, qualification = 16))
            val sensorCode = points.find(p => p.point == codepoint)
                .getOrElse(throw new Exception("Point Prel not found : " + codepoint + " on station " + stationCode)).code

            if(sensorCode.length != 12){
              throw new Exception("Le code du point du prélèvement (capteur) doit contenir strictement 12 caractères. (code " + sensorCode + ", station " + stationCode + ")")
            }

            Seq(measuresNode(brutes, isStation = false, sensorCode, typeIdStr, nowStr)).flatten

        }.toSeq
      }
      else { Seq() }
    } else { Seq() }

    val correctedNodes = if (filters.bruteMeasures.contains(true)) {
      val correctedMeasures = measures.filter(m => !Seq(2, 3, 4).contains(m.status) && m.value != m.initialValue)
      if (correctedMeasures.nonEmpty) {
        correctedMeasures.groupBy(_.codepoint).flatMap {
          case (codepoint, pointMeasures) =>

            val corrected = processMeasuresForBraralio(pointMeasures, List(), isBrute = false, typeIdStr)
            val sensorCode = points.find(p => p.point == codepoint)
              .getOrElse(throw new Exception("Point Prel not found : " + codepoint + " on station " + stationCode)).code

            if(sensorCode.length != 12){
              throw new Exception("Le code du point du prélèvement (capteur) doit contenir strictement 12 caractères. (code " + sensorCode + ", station " + stationCode + ")")
            }
            Seq(measuresNode(corrected, isStation = false, sensorCode, typeIdStr, nowStr)).flatten

        }.toSeq
      }
      else { Seq() }
    } else {
      Seq()
    }

    <hydrometrie>
            <Scenario>
                <CodeScenario>hydrometrie</CodeScenario>
                <VersionScenario>2</VersionScenario>
                <NomScenario>Echange de données hydrométriques</NomScenario>
                <DateHeureCreationFichier>{nowStr}</DateHeureCreationFichier>
                <Emetteur>
                    {getContributor(sender)}
                    <CdContact schemeAgencyID="SANDRE">{senderContactSandre}</CdContact>
                </Emetteur>
                <Destinataire>
                    <CdIntervenant schemeAgencyID="SANDRE">1537</CdIntervenant>
                </Destinataire>
            </Scenario>
            <Donnees>
                <SeriesObsHydro>
                    {bruteNodes ++ correctedNodes ++ validatedNodes}
                </SeriesObsHydro>
            </Donnees>
        </hydrometrie>
  }

  def getContributor(c: ContributorLight): Node = {
    if (c.sandreCode.isDefined) <CdIntervenant schemeAgencyID="SANDRE">{c.sandreCode.get}</CdIntervenant>
    else <CdIntervenant schemeAgencyID="SIRET">{c.siret.getOrElse(throw new Exception("Contributor without sandreCode or siret : " + c.id.get))}</CdIntervenant>
  }

  def toIso(d: DateTime) = d.toString("yyyy-MM-dd'T'HH:mm:ss")

  def measuresNode(measures: Seq[SmallMeasure], isStation: Boolean, code: String, typeIdStr: String, nowStr: String): Option[Node] = {
    if (measures.nonEmpty) {
      Some(<SerieObsHydro>
                    { if (isStation) { <CdStationHydro>{code}</CdStationHydro> } else { <CdCapteur>{code}</CdCapteur> } }
                    <GrdSerieObsHydro>{typeIdStr}</GrdSerieObsHydro>
                    <DtDebSerieObsHydro>{ toIso(measures.head.date) }</DtDebSerieObsHydro>
                    <DtFinSerieObsHydro>{ toIso(measures.last.date) }</DtFinSerieObsHydro>
                    <DtProdSerieObsHydro>{nowStr}</DtProdSerieObsHydro>
                    <ObssHydro>
                        {measures.reverse.map(m => {
                        <ObsHydro>
                            <DtObsHydro>{ toIso(m.date) }</DtObsHydro>
                            <ResObsHydro>{m.value}</ResObsHydro>
                            <QualifObsHydro>{m.qualification}</QualifObsHydro>
                            <MethObsHydro>0</MethObsHydro>
                            {if(m.intialPoint.contains(1)){
                            <ContObsHydro>1</ContObsHydro>
                            }else{
                            <ContObsHydro>0</ContObsHydro>
                            }}
                            <StObsHydro>{m.status}</StObsHydro>
                        </ObsHydro>
                        })}
                    </ObssHydro>
                </SerieObsHydro>)
    } else {
      None
    }
  }

  @tailrec
  private def processMeasuresForBraralio(measures: List[SmallMeasure], built: List[SmallMeasure], isBrute: Boolean, typeIdStr: String): List[SmallMeasure] = measures match {
    case Nil =>
      built.reverse
    case head :: tail =>
      val status = head.status match {
        case 2 => 12
        case 3 => 16
        case 4 => 16
        case _ =>
          if(isBrute) 4 else 8
      }
      val qualification = head.qualification match {
        case 1 =>
          20
        case 2 =>
          12
        case 3 =>
          12
        case _ =>
          16
      }

      val value = if(typeIdStr == "H") {
        //Convert m in mm
        MathUtil.roundAt(3)(head.value * 1000)
      } else {
        // Flow values are divided by 3.6
        MathUtil.roundAt(3)(head.value / 3.6)
      }
      val m = head.copy(status = status, qualification = qualification, value = value)
      processMeasuresForBraralio(tail, m :: built, isBrute, typeIdStr)
  }

  @tailrec
  private def processValidatedMeasures(measures: Map[(Int, String), List[SmallMeasure]], start: DateTime, end: DateTime,
                                       built: List[SmallMeasure], firstPoint: Int, secPoints: Seq[Int], typeIdStr: String): List[SmallMeasure] = {
    if (start.getMillis <= end.getMillis) {
      val foundMeasure = measures.get((firstPoint, start.toString("dd/MM/YYYY")))
        .orElse(secPoints.foldLeft(Option.empty[List[SmallMeasure]])((acc, secPoint) => {
          if (acc.isDefined) acc
          else measures.get((secPoint, start.toString("dd/MM/YYYY")))
        }))

      foundMeasure match {
        case None =>
          processValidatedMeasures(measures, start.plusDays(1), end, built, firstPoint, secPoints, typeIdStr)
        case Some(measuresToExport) =>

          val processed = processMeasuresForBraralio(measuresToExport, List(), isBrute = false, typeIdStr)

          processValidatedMeasures(measures, start.plusDays(1), end, built ++ processed, firstPoint, secPoints, typeIdStr)

      }
    } else {
      built
    }
  }

}
