package zennera.util

import javax.inject.Inject

import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.piezometry.model.{Piezometer, PiezometryEvent}
import fr.aquasys.daeau.station.links.despoliationMode.DespoliationMode
import fr.aquasys.daeau.station.links.functions.StationFunction
import fr.aquasys.daeau.station.links.landmark.Landmark
import fr.aquasys.daeau.station.links.tempRef.StationTempRef
import fr.aquasys.daeau.station.links.usages.Usage
import model.AltimetrySystem
import model.piezometer.MeasurementMode
import org.joda.time.DateTime

import scala.xml.Node

class ZenneraBuilder @Inject()(implicit ZenneraDescription: ZenneraDescription,
                              ZenneraQuantity: ZenneraQuantity) {

  def getZenneraNode (minDate: DateTime,
                     maxDate: DateTime,
                     siret : String,
                     piezometer: Piezometer,
                     landmarks: Seq[Landmark],
                     altimetrySystems: Seq[AltimetrySystem],
                     tempRefs: Seq[StationTempRef],
                     despoliationModes: Seq[DespoliationMode],
                     measureMethods: Seq[MeasurementMode],
                     dailyMeasures: Seq[PiezometerChronicRawMeasure],
                     events: Seq[PiezometryEvent],
                     validators: Map[Int, String],
                     functions: Seq[StationFunction],
                     usages: Seq[Usage],
                     roundValue: Int): Node = {

    <Zennera xmlns="http://xml.sandre.eaufrance.fr/scenario/zennera/2" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="http://xml.sandre.eaufrance.fr/scenario/zennera/2 http://xml.sandre.eaufrance.fr/scenario/zennera/2/sandre_sc_zennera.xsd">
            {XmlBuilder.scenarioNode(minDate, maxDate, siret)}
            {ZenneraDescription.getNode_PointEau(piezometer, landmarks, altimetrySystems,
                tempRefs, despoliationModes, measureMethods, events, functions, usages)}
            {ZenneraQuantity.getNode_Quantite(piezometer, dailyMeasures, landmarks, altimetrySystems,
            validators, roundValue)}
        </Zennera>;
  }
}
