package zennera.util

import javax.inject.Inject

import dao.itf.AnalysisDao
import fr.aquasys.daeau.contributor.domain.ContributorALNEBEX
import fr.aquasys.daeau.contributor.itf.ContributorDao
import fr.aquasys.daeau.quality.model.Qualitometer
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.StringUtil
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import zennera.model.ExportZenneraSampleOutput
import zennera.util.XmlBuilder._

import scala.xml.{Node, NodeSeq}

class ZenneraQuality @Inject()(implicit logUtil : LogUtil, analysisDao: AnalysisDao, contributorDao: ContributorDao) extends Producer {

  def getNode_Quality(quali : Qualitometer, samples : Seq[ExportZenneraSampleOutput], siret: String, campaignIds: Option[Seq[Int]]) : Node = {
    <Zennera xmlns="http://xml.sandre.eaufrance.fr/scenario/zennera/2" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
      {getScenarioNode(siret, samples)}
      <Qualite>
        <ConstitutionQualitometre listID="161">1</ConstitutionQualitometre>
        <PointEau>
          <CdNationalPointEau schemeID="PTE">{getCodeByDesignation(quali)}</CdNationalPointEau>
          {if (quali.name.isDefined)
          <LbPointEau>
            {quali.name.get}
          </LbPointEau>}
          <Qualitometre>
            <ConstitutionQualitometre listID="161">1</ConstitutionQualitometre>
          </Qualitometre>
        </PointEau>
        {getNode_Prelevement(samples, quali.code, campaignIds)}
      </Qualite>
    </Zennera>
  }

  def getNode_Prelevement(samples : Seq[ExportZenneraSampleOutput], code: String, campaignIds: Option[Seq[Int]]) : NodeSeq =
    samples.map { sample => <Prelevement Action="A">
      <DateDebPrelevement>{getDate(sample.datedebut)}</DateDebPrelevement>
      <HeureDebPrelevement>{getHour(sample.datedebut)}</HeureDebPrelevement>
      {if (sample.referenceproducteurprincipal.isDefined) <RefPrelevementProducteur>{sample.referenceproducteurprincipal.get}</RefPrelevementProducteur>}
      {if ((sample.siret_producteur.filter(_.nonEmpty) orElse sample.sandre_producteur.filter(_.nonEmpty)).isDefined)
      <Intervenant>
        <CdIntervenant schemeID="INT" schemeAgencyID={if (sample.siret_producteur.exists(_.nonEmpty)) "SIRET" else "SANDRE"}>{sample.siret_producteur.filter(_.nonEmpty).orElse(sample.sandre_producteur).getOrElse("0")}</CdIntervenant>
      </Intervenant>}
      <Support>
        <CdSupport schemeAgencyID="SANDRE" schemeID="SUP">{sample.code_support getOrElse "0"}</CdSupport>
        {if (sample.lbl_support.isDefined) <LbSupport>{sample.lbl_support.getOrElse("Eau")}</LbSupport>}
      </Support>
      {getNode_Analyse(sample, code, campaignIds)}
    </Prelevement>
    }

  def getNode_Analyse(sample : ExportZenneraSampleOutput, code: String, campaignIds: Option[Seq[Int]]): NodeSeq = {
    val analyses = analysisDao.export_zennera_analyses(sample.numprelevement, code, campaignIds)
    analyses map { ana =>
      <Analyse>
        <NumOrdreAnalyse schemeID="ALZ">{ana.id}</NumOrdreAnalyse>
        <ResultatAnalyse>{if (ana.result.isDefined) StringUtil.smallDoubleToString(ana.result.get) else if(ana.remark.isDefined && ana.remark.get.equalsIgnoreCase("10") && ana.quantitationLimit.isDefined) StringUtil.smallDoubleToString(ana.quantitationLimit.get) else ""}</ResultatAnalyse>
        <CdRemarque listID="155">{ana.remark getOrElse "0"}</CdRemarque>
        <InSituAnalyse listID="156">0</InSituAnalyse>
        <ConformiteAcqAnalyse listID="414">{ana.qualification.get}</ConformiteAcqAnalyse>
        <ResultatRefAnalyse>{if (ana.result.isDefined) StringUtil.smallDoubleToString(ana.result.get) else if(ana.remark.isDefined && ana.remark.get.equalsIgnoreCase("10") && ana.quantitationLimit.isDefined) StringUtil.smallDoubleToString(ana.quantitationLimit.get) else ""}</ResultatRefAnalyse>
        <UniteMesure>
          <CdUniteReference schemeAgencyID="SANDRE" schemeID="URF">{ana.unit.get}</CdUniteReference>
          {if (ana.lbl_unite.isDefined) <LbUniteReference>{ana.lbl_unite.get}</LbUniteReference>}
        </UniteMesure>
        <StatutResAna listID="416">{ana.status.get}</StatutResAna>
        <Parametre>
          <CdParametre schemeAgencyID="SANDRE" schemeID="PAR">{ana.parameter.get}</CdParametre>
          {if (ana.lbl_parametre.isDefined) <NomParametre>{ana.lbl_parametre.get}</NomParametre>}
        </Parametre>
        <FractionAnalysee>
          <CdFractionAnalysee schemeAgencyID="sandre" schemeID="FAN">{ana.fraction.get}</CdFractionAnalysee>
          {if (ana.lbl_fraction.isDefined) <LbFractionAnalysee>{ana.lbl_fraction.get}</LbFractionAnalysee>}
        </FractionAnalysee>
        <MethAna>
          <CdMethode schemeAgencyID="SANDRE" schemeID="MET">{ana.method.getOrElse(0)}</CdMethode>
        </MethAna>
        <MethFrac>
          <CdMethode schemeAgencyID="SANDRE" schemeID="MET">0</CdMethode>
          <NomMethode>Méthode inconnue</NomMethode>
        </MethFrac>
        <IntProdAna>
          {if (ana.siret_producer.isDefined) <CdIntervenant schemeID="INT" schemeAgencyID="SIRET">{ana.siret_producer.get}</CdIntervenant>
          else if (ana.sandre_producer.isDefined) <CdIntervenant schemeID="INT" schemeAgencyID="SANDRE">{ana.sandre_producer.get}</CdIntervenant>
          else <CdIntervenant schemeID="INT" schemeAgencyID="SANDRE">0</CdIntervenant>}
        </IntProdAna>
        <IntLab>
          {if (ana.siret_labo.isDefined) <CdIntervenant schemeID="INT" schemeAgencyID="SIRET">{ana.siret_labo.get}</CdIntervenant>
          else if (ana.sandre_labo.isDefined) <CdIntervenant schemeID="INT" schemeAgencyID="SANDRE">{ana.sandre_labo.get}</CdIntervenant>
          else <CdIntervenant schemeID="INT" schemeAgencyID="SANDRE">0</CdIntervenant>}
          {if (ana.lbl_labo.isDefined) <NomIntervenant>{ana.lbl_labo.get}</NomIntervenant>}
        </IntLab>
      </Analyse>
    }
  }

  private def getScenarioNode(siret: String, samples : Seq[ExportZenneraSampleOutput]): Node = {
    <Scenario>
      <CodeScenario>Zennera</CodeScenario>
      <VersionScenario>2.0</VersionScenario>
      <NomScenario>Echanges de données quantité et qualité des eaux souterraines</NomScenario>
      <DateCreationFichier>{DateTimeFormat.forPattern("YYYY-MM-dd").print(DateTime.now())}</DateCreationFichier>
      <DateDebutReference>{getDate(samples.minBy(_.datedebut.toString).datedebut)}</DateDebutReference>
      <DateFinReference>{getDate(samples.maxBy(_.datedebut.toString).datedebut)}</DateFinReference>
      <Emetteur>
        <CdIntervenant schemeID="INT" schemeAgencyID="SIRET">{siret}</CdIntervenant>
      </Emetteur>
    </Scenario>
  }

  private def getContributorInformation(contributor: ContributorALNEBEX): Option[Node] = {
    contributor.siret match {
      case Some(siret) => Some(<CdIntervenant schemeID="INT" schemeAgencyID="SIRET">{siret}</CdIntervenant>)
      case None => contributor.sandreCode match {
        case Some(sandreCode) => Some(<CdIntervenant schemeID="INT" schemeAgencyID="SANDRE">{sandreCode}</CdIntervenant>)
        case None => None
      }
    }
  }

  def getCodeByDesignation(qualito : Qualitometer) : String = {
    if (qualito.code.toUpperCase.startsWith("BSS"))
      qualito.code
    else {
      if (qualito.designation.getOrElse("") != "") {
        qualito.code + "/" + qualito.designation.getOrElse("")
      } else {
        qualito.code
      }
    }
  }

}
