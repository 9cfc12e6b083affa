package zennera.util

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import scala.xml.{Node, NodeSeq, XML}

object XmlBuilder {

  def saveFile(path: String, zenneraExport: Node) = XML.save(path, zenneraExport, "UTF-8", true)

  def getLabel(label: Option[Any]): String = label.getOrElse("").toString

  def getDate(date: Option[DateTime]): String = date.map(DateTimeFormat.forPattern("YYYY-MM-dd").print).getOrElse("")
  def getHour(date: Option[DateTime]): String = date.map(DateTimeFormat.forPattern("HH:mm:ss").print).getOrElse("")
  def getDateWithHour(date: Option[DateTime]): String = date.map(DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ss").print).getOrElse("")

  def scenarioNode(startDate: DateTime, endDate: DateTime, siret: String): Node = {

    <Scenario>
            <CodeScenario>Zennera</CodeScenario>
            <VersionScenario>2.0</VersionScenario>
            <NomScenario>Echanges de données quantité et qualité des eaux souterraines</NomScenario>
            <DateCreationFichier>{getDate(Some(new DateTime))}</DateCreationFichier>
            <DateDebutReference>{getDate(Some(startDate))}</DateDebutReference>
            <DateFinReference>{getDate(Some(endDate))}</DateFinReference>
            <Emetteur>
                <CdIntervenant schemeID="INT" schemeAgencyID="SIRET">{siret}</CdIntervenant>
            </Emetteur>
        </Scenario>
  }

  def zenneraNode(scenario: Node, waterPoints: NodeSeq): Node = {
    <Zennera xmlns="http://xml.sandre.eaufrance.fr/scenario/zennera/2" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="http://xml.sandre.eaufrance.fr/scenario/zennera/2 http://xml.sandre.eaufrance.fr/scenario/zennera/2/sandre_sc_zennera.xsd">
            { scenario }
            { waterPoints }
        </Zennera>
  }

}
