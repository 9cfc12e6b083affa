package zennera.util

import javax.inject.Inject

import fr.aquasys.daeau.piezometry.model.Piezometer
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.station.links.landmark.Landmark
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{MathUtil, PiezometryUtils}
import model.AltimetrySystem

import scala.xml.{Node, NodeSeq}

class ZenneraQuantity @Inject()(implicit logUtil: LogUtil) extends Producer {
  def getNode_Quantite(piezo: Piezometer, measures: Seq[PiezometerChronicRawMeasure],
                       landmarks: Seq[Landmark], altis: Seq[AltimetrySystem],
                       validators: Map[Int, String], roundValue: Int): Node = {
    <Quantite>
            <ExpCoteChroniquePiezometre listID="170">2</ExpCoteChroniquePiezometre>
            <PointEau>
                <CdNationalPointEau schemeID="PTE">{getCodeByDesignation(piezo)}</CdNationalPointEau>
                <LbPointEau>{piezo.name.getOrElse("")}</LbPointEau>
            </PointEau>
            {getNode_ChroniquePiezometrique(measures, landmarks, altis, validators, roundValue)}
        </Quantite>
  }

  def getNode_ChroniquePiezometrique(measures: Seq[PiezometerChronicRawMeasure], landmarks: Seq[Landmark],
                                     altis: Seq[AltimetrySystem], validators: Map[Int, String],
                                     roundValue: Int): NodeSeq = {
    measures.sortBy(_.date.getMillis).map { measure =>
      val (landmark, refAlti) = PiezometryUtils.getMeasureLandmarkAndRefAlti(measure, landmarks, altis).get
      <ChroniquePiezometrique Action="A">
                <DateMesure>{XmlBuilder.getDate(Some(measure.date))}</DateMesure>
                <HeureMesure>{XmlBuilder.getHour(Some(measure.date))}</HeureMesure>
                <ValeurMesure>{MathUtil.roundAt(roundValue,
          refAlti.altitude.get + landmark.height.get - PiezometryUtils.getNGF(measure))}</ValeurMesure>
                <CdContinuiteMesure listID="72">{measure.initialPoint.getOrElse("2")}</CdContinuiteMesure>
                <ModeObtentionMesure listID="180">{measure.measureMode.getOrElse("0")}</ModeObtentionMesure>
                <ConformiteAcqMesure listID="414">{measure.qualification.getOrElse("4")}</ConformiteAcqMesure>
                <StatutAcqMesure listID="415">{measure.status.getOrElse("1")}</StatutAcqMesure>
                <NatureMesure listID="604">{measure.nature.getOrElse("0")}</NatureMesure>
            {measure.validator.flatMap(v => validators.get(v))
        .map { validator =>
          // codes longer than 10 characters are sent as SIRET, shorter ones as SANDRE codes
          if (validator.length > 10) {
            <Intervenant>
                                <CdIntervenant schemeAgencyID="SIRET">{validator}</CdIntervenant>
                            </Intervenant>
          } else {
            <Intervenant>
                                <CdIntervenant schemeAgencyID="SANDRE">{validator}</CdIntervenant>
                            </Intervenant>
          }
        }.getOrElse("")}
            </ChroniquePiezometrique>
    }
  }

  def getCodeByDesignation(piezo: Piezometer): String = {
    if(piezo.code.toUpperCase.startsWith("BSS")) piezo.code
    else if (piezo.designation.getOrElse("") != "") piezo.code + "/" + piezo.designation.getOrElse("")
    else piezo.code
  }
}
