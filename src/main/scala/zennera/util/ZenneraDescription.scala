package zennera.util

import javax.inject.Inject

import fr.aquasys.daeau.piezometry.model.{Piezometer, PiezometryEvent}
import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.station.links.despoliationMode.DespoliationMode
import fr.aquasys.daeau.station.links.functions.StationFunction
import fr.aquasys.daeau.station.links.landmark.Landmark
import fr.aquasys.daeau.station.links.tempRef.StationTempRef
import fr.aquasys.daeau.station.links.usages.Usage
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import model.AltimetrySystem
import model.piezometer.MeasurementMode

import zennera.util.XmlBuilder._

import scala.xml.Node

class ZenneraDescription @Inject() (implicit logUtil: LogUtil, SandreCodeDao: SandreCodeDao) extends Producer {
  def getNode_PointEau(piezo: Piezometer,
                       landmarks: Seq[Landmark],
                       altimetrySystems: Seq[AltimetrySystem],
                       timeReferences: Seq[StationTempRef],
                       despoliationModes: Seq[DespoliationMode],
                       measureMethods: Seq[MeasurementMode],
                       events: Seq[PiezometryEvent],
                       functions: Seq[StationFunction],
                       usages: Seq[Usage]): Node = {
        <PointEau>
            <!-- A: Ajouté, M: Modifié, S: Supprimé-->
            <CdNationalPointEau schemeID="PTE">{getCodeByDesignation(piezo)}</CdNationalPointEau>
            <TypDePointEau listID="188">{piezo.waterSourceType.getOrElse("0")}</TypDePointEau>
            <LbPointEau>{piezo.name.getOrElse("")}</LbPointEau>
            <AltitudePointEau>{piezo.altitude.getOrElse("")}</AltitudePointEau>
            <AdPointEau>{piezo.address.getOrElse("")}</AdPointEau>
            <DateMAJPointEau>{getDate(piezo.updateDate)}</DateMAJPointEau>
            {piezo.fieldMode.map(fm =>
            <ModeGisement listID="81">{fm}</ModeGisement>).getOrElse("")}
            <CoordPointEau>
                <CoordXPointEau>{piezo.x.getOrElse("")}</CoordXPointEau>
                <CoordYPointEau>{piezo.y.getOrElse("")}</CoordYPointEau>
                <ProjCoordPointEau listID="22">{piezo.projection.getOrElse("")}</ProjCoordPointEau>
            </CoordPointEau>
            <EtatPointEau>
                <CdEtatPointEau listID="146">{piezo.stateCode.getOrElse("0")}</CdEtatPointEau>
            </EtatPointEau>
            <NaturePointEau>
                <CdNaturePointEau listID="149">{piezo.nature.getOrElse("")}</CdNaturePointEau>
            </NaturePointEau>
            <Commune>
                <CdCommune>{piezo.townCode.getOrElse("")}</CdCommune>
            </Commune>
            {events.map{e =>
                    <EvenementPointEau>
                        <DateEvenementPointEau>{getDate(Some(e.date.getOrElse(e.startDate.get)))}</DateEvenementPointEau>
                        <DsEvenementPointEau>{e.comment.getOrElse("")}</DsEvenementPointEau>
                    </EvenementPointEau>}}
            {landmarks.map {landmark =>
                <ReperePointEau>
                    <DateDebValiditeReperePointEau>{getDate(landmark.startDate)}</DateDebValiditeReperePointEau>
                    {landmark.endDate.map(d => <DateFinValiditeReperePointEau>{getDate(Some(d))}</DateFinValiditeReperePointEau>).getOrElse("")}
                    <HauteurReperePointEau>{landmark.height.get}</HauteurReperePointEau>
                    {landmark.comment.map(c => <ComReperePointEau>{c}</ComReperePointEau>).getOrElse("")}
                    {altimetrySystems.filter(alt =>
                      (alt.natureCode.get == landmark.altimetrySystemNature.get) &&
                      (getDate(alt.startDate) == getDate(landmark.altimetrySystemDate))
                    ).map { alt =>
                            <RefAltimetriquePointEau>
                                <DateDebValiditeRefAltimetrique>{getDate(alt.startDate)}</DateDebValiditeRefAltimetrique>
                                <NatureRefAltimetrique>
                                    <CdNatureRefAltimetrique listID="171">{alt.natureCode.get}</CdNatureRefAltimetrique>
                                </NatureRefAltimetrique>
                            </RefAltimetriquePointEau>}}
                </ReperePointEau>}}
            {functions.filter(fun => fun.functionCode.isDefined).map {fun =>
                <PeriodeUtilisationPointEau>
                    <DateDebUtilisationPointEau>{getDate(fun.startDate)}</DateDebUtilisationPointEau>
                    {fun.endDate.map {d =>
                    <DateFinUtilisationPointEau>{getDate(Some(d))}</DateFinUtilisationPointEau>}.getOrElse("")}
                    <FctionPointEau><CdFctionPointEau listID="148">{fun.functionCode.get}</CdFctionPointEau></FctionPointEau>
                </PeriodeUtilisationPointEau>}}
            {altimetrySystems.map {alt =>
                <RefAltiPointEau>
                    <NatureRefAltimetrique>
                        <CdNatureRefAltimetrique listID="171">{alt.natureCode.get}</CdNatureRefAltimetrique>
                        {SandreCodeDao.findByCode("SYSTEME_ALTIMETRIQUE.CODENATURE", alt.natureCode.get).map {lib =>
                        <LbNatureRefAltimetrique>{lib.name}</LbNatureRefAltimetrique>}.getOrElse("")}
                    </NatureRefAltimetrique>
                    <DateDebValiditeRefAltimetrique>{getDate(alt.startDate)}</DateDebValiditeRefAltimetrique>
                    {alt.endDate.map(d => <DateFinValiditeRefAltimetrique>{getDate(alt.endDate)}</DateFinValiditeRefAltimetrique>).getOrElse("")}
                    <AltitudeRefAltimetriquePointEau>{alt.altitude.get}</AltitudeRefAltimetriquePointEau>
                    <SystAltimetriqueRefPointEau listID="76">{alt.altimetrySystem.get}</SystAltimetriqueRefPointEau>
                    {alt.productionMode.map {prod => <ModeObtentionAltitude listID="172">{prod}</ModeObtentionAltitude>}.getOrElse("")}
                    {alt.comment.map {com => <ComRefAltimetriquePointEau>{com}</ComRefAltimetriquePointEau>}.getOrElse("")}
                </RefAltiPointEau>}}
            {usages.filter(us => us.usageCode.isDefined).map {us =>
                <PeriodeUtilisationEau>
                    <DateDebUtilisationEau>{getDate(us.startDate)}</DateDebUtilisationEau>
                    {us.endDate.map {d =>
                    <DateFinUtilisationEau>{getDate(Some(d))}</DateFinUtilisationEau>}.getOrElse("")}
                    <UsageEau><CdUsageEau listID="481">{us.usageCode.get}</CdUsageEau></UsageEau>
                </PeriodeUtilisationEau>}}
            <Piezometre>
                <ExpCoteChroniquePiezometre listID="170">2</ExpCoteChroniquePiezometre>
                {piezo.comment.map {c => <ComPiezometre>{c}</ComPiezometre>}.getOrElse("")}
                {timeReferences.map {timeRef =>
                    <PeriodeValiditeRefTemporelle>
                        <DateDebValiditeRefTemporelle>{getDate(timeRef.startDate)}</DateDebValiditeRefTemporelle>
                        {timeRef.endDate.map {d =>
                        <DateFinValiditeRefTemporelle>{getDate(timeRef.endDate)}</DateFinValiditeRefTemporelle>}.getOrElse("")}
                        <RefTemporelle>
                            <CdRefTemporelle listID="187">{timeRef.tempRef.getOrElse(throw new Exception("Référence temporelle incomplète. Veuillez la rensigner correctement dans la description du point."))}</CdRefTemporelle>
                            {SandreCodeDao.findByCode("REF_TEMPORELLES", timeRef.tempRef.get.toInt).map {lib =>
                            <LbRefTemporelle>{lib.name}</LbRefTemporelle>}.getOrElse("")}
                        </RefTemporelle>
                    </PeriodeValiditeRefTemporelle>}}
                {despoliationModes.map {mode =>
                    <ModeDepouillementPiezo>
                        <DateDebUtilisationDepuillement>{getDate(Some(mode.startDate))}</DateDebUtilisationDepuillement>
                        {mode.endDate.map {d =>
                        <DateFinUtilisationDepuillement>{getDate(mode.endDate)}</DateFinUtilisationDepuillement>}.getOrElse("")}
                        <MethodeDepouillement listID="164">{mode.despoliationMode.get}</MethodeDepouillement>
                        {mode.comment.map {com => <ComModeDepouillement>{com}</ComModeDepouillement>}.getOrElse("")}
                    </ModeDepouillementPiezo>}}
                {measureMethods.map {meth =>
                    <ModeMesurePiezo>
                        <DateDebUtilisationModeMesure>{getDate(meth.startDate)}</DateDebUtilisationModeMesure>
                        {meth.endDate.map {d =>
                        <DateFinUtilisationModeMesure>{getDate(meth.endDate)}</DateFinUtilisationModeMesure>}.getOrElse("")}
                        {meth.method.map {m => <MethodeMesure listID="79">{m.toInt}</MethodeMesure>}.getOrElse("")}
                        {meth.periodicity.flatMap {periodicity =>
                          SandreCodeDao.findByCode("MODES_MESURES.PERIODICITE", periodicity).filter(_.name.length == 7).map {p => <PeriodiciteMesure>{p.name}</PeriodiciteMesure>}
                        }.getOrElse("")}
                        {meth.comment.map {com => <ComModeMesurePiezo>{com}</ComModeMesurePiezo>}.getOrElse("")}
                        {meth.precision.map {precision => <PrecisionMesure>{precision}</PrecisionMesure>}.getOrElse("")}
                        {meth.periodicityAcqui.map {acqui => <PeriodiciteAcquisition>{acqui}</PeriodiciteAcquisition>}.getOrElse(<PeriodiciteAcquisition>0</PeriodiciteAcquisition>)}
                    </ModeMesurePiezo>}}
            </Piezometre>
        </PointEau>
  }

  def getCodeByDesignation(piezo: Piezometer) = {
    if(piezo.code.toUpperCase.startsWith("BSS")){
      piezo.code
    } else if(piezo.designation.getOrElse("") != "")
      piezo.code + "/" + piezo.designation.getOrElse("")
    else piezo.code
  }
}
