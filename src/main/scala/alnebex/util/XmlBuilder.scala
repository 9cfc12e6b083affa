package alnebex.util

import alnebex.controller.EnvironnementalMeasure
import alnebex.domain.{ALNEBEXData, ALNEBEXParamPlanning}
import fr.aquasys.daeau.campaign.domain.CampaignPlanALNEBEX
import fr.aquasys.daeau.contributor.domain.ContributorALNEBEX
import fr.aquasys.daeau.quality.chronicAnalysis.QualityAnalysis
import fr.aquasys.daeau.quality.domain.QualitometerALNEBEX
import fr.aquasys.daeau.referentials.parameter.itf.ParameterALNEBEX
import fr.aquasys.daeau.referentials.support.itf.SupportALNEBEX
import lorvonor.util.XmlBuilder.{getAnalyse, getDate, getHour, getLabel}
import model.SampleEdilabo
import org.joda.time.DateTime

import scala.xml.{Elem, Node, NodeSeq, Null, Text, TopScope}

/**
 * The ALNEBEX files (a campaign and its planning) and the EDILABO RAI file (the results of analyses), with the
 * date and label helpers and the analysis node of lorvonor.util.XmlBuilder.
 */
object XmlBuilder {

  def getXmlALNEBEX(data: ALNEBEXData): Node = {
    <ALNEBEX>
      {scenarioNode("ALNEBEX", "Demande de prélèvements et d'analyses d'une campagne", data.fileName,
        data.campaign.startDate, data.campaign.endDate, data.sender, data.receiver)}
      <Campagne>
        <CdCampagne>{data.campaign.id}</CdCampagne>
        <LbCampagne>{getLabel(data.campaign.name)}</LbCampagne>
        <TypeDemande>{getLabel(data.campaign.requestType)}</TypeDemande>
        <DateDebutCampagne>{getDate(data.campaign.startDate)}</DateDebutCampagne>
        <DateFinCampagne>{getDate(data.campaign.endDate)}</DateFinCampagne>
        {contentNodes(data.stations, data.parameters, data.supports)}
      </Campagne>
    </ALNEBEX>
  }

  def getXmlALNEBEXPlannification(fileName: String, param: ALNEBEXParamPlanning, requestType: String,
                                  sender: ContributorALNEBEX, receiver: ContributorALNEBEX,
                                  plannings: Seq[CampaignPlanALNEBEX]): Node = {
    <ALNEBEX>
      {scenarioNode("ALNEBEX", "Planification d'une campagne de prélèvements", fileName, param.startDate,
        param.endDate, sender, receiver)}
      <Campagne>
        <CdCampagne>{param.campaignId}</CdCampagne>
        <TypeDemande>{requestType}</TypeDemande>
        <ReferenceDemande>{param.requestName}</ReferenceDemande>
        {plannings.map(planning =>
        <Planification>
          <CdPlanification>{planning.id}</CdPlanification>
          <DateDebutPlanification>{getDate(planning.startDate)}</DateDebutPlanification>
          <DateFinPlanification>{getDate(planning.endDate)}</DateFinPlanification>
          {optionalNode("CommentairePlanification", planning.comment)}
          {contentNodes(planning.stations, planning.parameters, planning.supports)}
        </Planification>)}
      </Campagne>
    </ALNEBEX>
  }

  /**
   * One Prelevement per sample of a station that has analyses, with the environmental measures of its operation and
   * its analyses.
   * An analysis names the sample's producer, or the file's producer when that one has no SIRET.
   */
  def getXmlEDILABORAI(fileName: String, requestName: String, startDate: Option[DateTime], endDate: Option[DateTime],
                       stations: Seq[QualitometerALNEBEX], producer: ContributorALNEBEX, receiver: ContributorALNEBEX,
                       samples: Seq[SampleEdilabo], analyses: Seq[QualityAnalysis],
                       envMeasures: Seq[EnvironnementalMeasure]): Node = {
    val analysesOfSample = analyses.groupBy(a => (a.qualitometer, a.sample))
    <RAI>
      {scenarioNode("EDILABO_RAI", "Résultats d'analyses", fileName, startDate, endDate, producer, receiver)}
      <ReferenceDemande>{requestName}</ReferenceDemande>
      {for {
        station <- stations
        sample <- samples.filter(_.qualitometer == station.id)
        sampleAnalyses <- analysesOfSample.get((sample.qualitometer, sample.id))
      } yield
      <Prelevement>
        <CdPrelevement>{sample.id.toLong}</CdPrelevement>
        <StationPrelevement>{stationCode(station)}</StationPrelevement>
        <DatePrel>{getDate(sample.startDate)}</DatePrel>
        <HeurePrel>{getHour(sample.startHour)}</HeurePrel>
        <Support><CdSupport schemeID="SUP" schemeAgencyID="SANDRE">{getLabel(sample.support)}</CdSupport></Support>
        {optionalNode("RefPrelProd", sample.producerRef) ++ optionalNode("CommentairesPrel", sample.comment) ++
        optionalNode("ProfondeurDebutPrel", sample.startDepth) ++ optionalNode("ProfondeurFinPrel", sample.endDepth) ++
        optionalNode("NiveauPiezoPrel", sample.piezometerLevel) ++
        optionalNode("RepresentativitePrel", sample.representativeness) ++
        optionalNode("ZoneVerticalePrel", sample.zoneverticale) ++ optionalNode("AccreditationPrel", sample.accreditation) ++
        optionalNode("MethodeFractionPrel", sample.codemethodefractionprincipal) ++
        optionalNode("Preleveur", sample.operator)}
        <Producteur>{sample.producerContributor.map(contributorNode).getOrElse(NodeSeq.Empty)}</Producteur>
        <Laboratoire>{sample.labContributor.map(contributorNode).getOrElse(NodeSeq.Empty)}</Laboratoire>
        {envMeasures.filter(m => m.qualitometer == sample.qualitometer && m.operation == sample.operation).map(measure =>
        <MesureEnvironnementale>
          <CdParametreEnv schemeID="PAR" schemeAgencyID="SANDRE">{getLabel(measure.parameter)}</CdParametreEnv>
          <DateParEnv>{getDate(measure.measureDate)}</DateParEnv>
          <HeureParEnv>{getHour(measure.measureDate)}</HeureParEnv>
          <RsParEnv>{getLabel(measure.value)}</RsParEnv>
          {optionalNode("RqParEnv", measure.remark)}
        </MesureEnvironnementale>)}
        {sampleAnalyses.map(analysis =>
          getAnalyse(analysis, sample.producerContributor.flatMap(_.siret).orElse(producer.siret),
            sample.labContributor.flatMap(_.siret)))}
      </Prelevement>}
    </RAI>
  }

  private def scenarioNode(code: String, name: String, fileName: String, startDate: Option[DateTime],
                           endDate: Option[DateTime], sender: ContributorALNEBEX, receiver: ContributorALNEBEX): Node = {
    <Scenario>
      <CodeScenario>{code}</CodeScenario>
      <VersionScenario>1.0</VersionScenario>
      <NomScenario>{name}</NomScenario>
      <NomFichier>{fileName}</NomFichier>
      <DateCreationFichier>{getDate(Some(new DateTime))}</DateCreationFichier>
      <DateDebutReference>{getDate(startDate)}</DateDebutReference>
      <DateFinReference>{getDate(endDate)}</DateFinReference>
      <Emetteur>{contributorNode(sender)}</Emetteur>
      <Destinataire>{contributorNode(receiver)}</Destinataire>
    </Scenario>
  }

  // The contributor's SIRET, or else its SANDRE code.
  private def contributorNode(contributor: ContributorALNEBEX): NodeSeq = (contributor.siret, contributor.sandreCode) match {
    case (Some(siret), _) => <CdIntervenant schemeID="INT" schemeAgencyID="SIRET">{siret}</CdIntervenant>
    case (None, Some(sandreCode)) => <CdIntervenant schemeID="INT" schemeAgencyID="SANDRE">{sandreCode}</CdIntervenant>
    case _ => NodeSeq.Empty
  }

  // The station's code, with the agency of its codification when it has one.
  private def stationCode(station: QualitometerALNEBEX): Node =
    <CdStationPrelevement schemeAgencyID={station.codification.map(c => Text(c.toString))}>{getLabel(station.code)}</CdStationPrelevement>

  private def contentNodes(stations: Seq[QualitometerALNEBEX], parameters: Seq[ParameterALNEBEX],
                           supports: Seq[SupportALNEBEX]): NodeSeq = {
    stations.map(station =>
      <StationPrelevement>
        {stationCode(station)}
        <LbStationPrelevement>{getLabel(station.name)}</LbStationPrelevement>
        {optionalNode("DesignationStationPrelevement", station.designation) ++
        optionalNode("LocalisationStationPrelevement", station.location)}
        <Commune>
          <CdCommune>{getLabel(station.cityCode)}</CdCommune>
          <LbCommune>{getLabel(station.cityName)}</LbCommune>
        </Commune>
        {optionalNode("CoordXStationPrelevement", station.x) ++ optionalNode("CoordYStationPrelevement", station.y) ++
        optionalNode("ProjStationPrelevement", station.projection)}
      </StationPrelevement>) ++
    parameters.map(parameter =>
      <Parametre>
        <CdParametre schemeID="PAR" schemeAgencyID="SANDRE">{parameter.parameterCode}</CdParametre>
        <NomParametre>{getLabel(parameter.name)}</NomParametre>
      </Parametre>) ++
    supports.map(support =>
      <Support>
        <CdSupport schemeID="SUP" schemeAgencyID="SANDRE">{support.code}</CdSupport>
        <LbSupport>{getLabel(support.name)}</LbSupport>
      </Support>)
  }

  private def optionalNode(label: String, value: Option[Any]): NodeSeq =
    value.map(v => Elem(null, label, Null, TopScope, true, Text(v.toString))).getOrElse(NodeSeq.Empty)
}
