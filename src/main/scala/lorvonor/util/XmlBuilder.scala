package lorvonor.util

import fr.aquasys.daeau.quality.chronicAnalysis.QualityAnalysis
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import scala.xml.Node

object XmlBuilder {

  def saveFile(path: String, lorvonorExport: Node) = {
    xml.XML.save(path, lorvonorExport, "UTF-8", true)
  }

  def getLabel(label: Option[Any]): String = {
    label.getOrElse("").toString
  }

  def getDate(date: Option[DateTime]) = date.map(DateTimeFormat.forPattern("YYYY-MM-dd").print(_)).getOrElse("")

  def getHour(date: Option[DateTime]) = date.map(DateTimeFormat.forPattern("HH:mm:ss").print(_)).getOrElse("")

  def getDateWithHour(date: Option[DateTime]) = date.map(DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ss").print(_)).getOrElse("")

  def scenarioNode(startDate: Option[DateTime], endDate: Option[DateTime], siretE: String, siretD: String): Node = {
    <Scenario>
            <CodeScenario>LORVONOR_PHY</CodeScenario>
            <VersionScenario>3.1</VersionScenario>
            <NomScenario>Qualité des eaux superficielles continentales – Données physico-chimiques et microbiologiques</NomScenario>
            <DateCreationFichier>{getDate(Some(new DateTime()))}</DateCreationFichier>
            <DateDebutReference>{getDate(startDate)}</DateDebutReference>
            <DateFinReference>{getDate(endDate)}</DateFinReference>
            <Emetteur>
                <CdIntervenant schemeAgencyID="SIRET" schemeID="INT">{siretE}</CdIntervenant>
            </Emetteur>
            <Destinataire>
                <CdIntervenant schemeAgencyID="SIRET" schemeID="INT">{siretD}</CdIntervenant>
            </Destinataire>
        </Scenario>
  }

  def getAnalyse(ana: QualityAnalysis, siretP: Option[String], siretL: Option[String]): Node = {
    <Analyse>
                        <RefAnaProd>{ana.qualitometer}|{ana.sample}|{ana.id}</RefAnaProd>
                        { if(ana.analysisDate.isDefined)
                        <DateAna>{ana.analysisDate.get.toString.take(10)}</DateAna>
                        <HeureAna>{getHour(ana.analysisDate)}</HeureAna>}<Parametre>
                            {if(ana.parameter.isDefined) <CdParametre schemeID="PAR" schemeAgencyID="SANDRE">{ana.parameter.get}</CdParametre> else <CdParametre schemeID="PAR" schemeAgencyID="SANDRE"/>}
                        </Parametre>
                        <FractionAnalysee>
                            {if(ana.fraction.isDefined) <CdFractionAnalysee schemeID="FAN">{ana.fraction.get}</CdFractionAnalysee> else <CdFractionAnalysee schemeID="FAN">0</CdFractionAnalysee>}
                        </FractionAnalysee>
                        {if(ana.result.isDefined) <RsAna>{ana.result.get}</RsAna> else <RsAna/>}
                        <UniteMesure>
                            {if(ana.unit.isDefined && ana.unit.get.trim.length > 0) <CdUniteMesure schemeID="URF">{ana.unit.get}</CdUniteMesure> else <CdUniteMesure schemeID="URF">0</CdUniteMesure>}
                        </UniteMesure>
                        {if(ana.remark.isDefined) <RqAna listID="155">{ana.remark.get}</RqAna> else {if (ana.result.isDefined) <RqAna listID="155">1</RqAna> else <RqAna listID="155">0</RqAna>}}
                        {if(ana.localization.isDefined) <InsituAna listID="156">{ana.localization.get}</InsituAna> else <InsituAna listID="156">0</InsituAna>}
                        <DifficulteAna listID="43">1</DifficulteAna>
                        {if(ana.qualification.isDefined) <QualAna listID="414">{ana.qualification.get}</QualAna> else <QualAna listID="414">4</QualAna>}
                        {if(ana.status.isDefined) <StatutAna listID="446">{ana.status.get}</StatutAna> else <StatutAna listID="446">1</StatutAna>}
                        {if(ana.accreditation.isDefined) <AccreAna listID="299">{ana.accreditation.get}</AccreAna> else <AccreAna listID="299">0</AccreAna>}
                        {if(ana.method.isDefined) <Methode><CdMethode schemeID="MET">{ana.method.get}</CdMethode></Methode> else <Methode><CdMethode schemeID="MET">0</CdMethode></Methode>}
                        <Producteur>
                            {if(siretP.isDefined) <CdIntervenant schemeAgencyID="SIRET" schemeID="INT">{siretP.get}</CdIntervenant> else if(siretL.isDefined) <CdIntervenant schemeAgencyID="SIRET" schemeID="INT">{siretL.get}</CdIntervenant> else <CdIntervenant schemeAgencyID="SANDRE" schemeID="INT">91</CdIntervenant>}
                        </Producteur>
                        <Laboratoire>
                            {if(siretL.isDefined) <CdIntervenant schemeAgencyID="SIRET" schemeID="INT">{siretL.get}</CdIntervenant> else <CdIntervenant schemeAgencyID="SANDRE" schemeID="INT">91</CdIntervenant>}
                        </Laboratoire>
                    </Analyse>
  }
}
