/*
 * Builds export rows for installations. One wide query flattens an installation with its owner,
 * withdrawal, structure, reservoir, current pump and counter into a single row of ExportedData per
 * combination. A second query reads the basins of one installation, and a third lists the visits
 * of a campaign as all-string export rows. Each call opens its own connection and only reads.
 */
package dao

import anorm.{RowParser, SqlStringInterpolation, Success}
import dao.itf.InstallationDao
import domain.edition.installation.InstallationFull
import fr.aquasys.daeau.export.ExportedData
import javax.inject.Inject
import model.ExportStepBasins
import play.api.db.Database

/**
 * Reads installation export data straight from SQL. The column order of each query is the cell
 * order of the rows that come out.
 */
class AnormInstallationDao @Inject()(database: Database) extends InstallationDao {

  /**
   * One row per installation and current pump and counter of the point (their situations with no end), in the
   * columns of InstallationFull.getHeaders. Only the first geographic link of the point is read.
   */
  override def getInstallationsDataFull(ids: Seq[Int]): Seq[Seq[ExportedData]] = if (ids.isEmpty) Nil else database.withConnection { implicit c =>
    // An empty id list returns Nil before any query, since expanding it would give "in ()". The
    // left joins on agri_prel, ouvrages, reservoirs and open situations multiply rows. For
    // example, two current pumps, one with three counters and one with none, give four rows. The
    // lateral subquery with limit 1 stops the geographic link from multiplying them too. Counters
    // are found through situations on the pump's id, not the installation's. Booleans become 'Oui'
    // or 'Non', with null giving 'Non'. Dates are formatted DD/MM/YYYY. The select order must stay
    // aligned with InstallationFull's parser and headers.
    SQL"""select ai.identifiant, uge.nom, uge.identifiant, suge.nom, suge.identifiant,
                 getsandrelabel('INSTALLATIONS.TYPE', ai.typeinstallation),
                 (select string_agg(distinct ae.codification, ', ') from agri_exploitations_points_prelevements aepp
                    join agri_exploitations ae on ae.codeexploitation = aepp.codeexploitation
                   where aepp.codeinstallation = ai.codeinstallation),
                 (select string_agg(distinct ic.codification, ', ') from agri_exploitations_points_prelevements aepp
                    join agri_exploitations ae on ae.codeexploitation = aepp.codeexploitation
                    join intervenants_codifications ic on ic.codeintervenant = ae.codegestionnaire and ic.typecodification = 5
                   where aepp.codeinstallation = ai.codeinstallation),
                 ai.nom, com.nom, ai.codecommune, ai.localisation, ap.codesandre, ai.x, ai.y,
                 getsandrelabel('PROJECTION', ai.typeprojection), geo.section, geo.parcelle, concat(geo.section, geo.parcelle),
                 owner.nom, ownercom.nom, owner.codecommune, owner.codepostal, owner.adresse, owner.complementadresse,
                 owner.email, owner.telephone, owner.telephone2, owner.telportable, owner.fax,
                 to_char(owner.datenaissance, 'DD/MM/YYYY'),
                 getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', ap.typeprelevement),
                 case when ap.typeprelevement = 1 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESO', ap.natureprelevement)
                      when ap.typeprelevement = 2 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESU', ap.natureprelevement)
                      else getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT', ap.natureprelevement) end,
                 bv.nom, aq.libelle, eh.nom, eh.code_sandre, getsandrelabel('BDCARTHAGE', ap.bdcarthage),
                 cast(ap.bdcarthage as text),
                 case when ap.zre then 'Oui' else 'Non' end, case when ap.miocene then 'Oui' else 'Non' end,
                 getsandrelabel('PREL_AGRI.SECTEUR_SECHERESSE', ap.secteursecheresse),
                 ap.debitreserve, cast(ap.volumereference as bigint), cast(ap.volumehebdomadaire as bigint),
                 case when apo.perimetre_modernise then 'Oui' else 'Non' end,
                 case when apo.prescriptions_particulieres then 'Oui' else 'Non' end, apo.profondeur,
                 to_char(apo.datereal, 'DD/MM/YYYY'), to_char(apo.datedecl, 'DD/MM/YYYY'), apo.numrecepisse,
                 to_char(apo.daterecepisse, 'DD/MM/YYYY'),
                 case when apo.cimentation then 'Oui' else 'Non' end, case when apo.margellebeton then 'Oui' else 'Non' end,
                 case when apo.teteprotection then 'Oui' else 'Non' end, apo.hauteurmargelle,
                 apr.identifiant, art.nom, apr.capacite, apr.debitreprise, apr.debitreserve,
                 getsandrelabel('PREL_AGRI.MODE_REMPLISSAGE', apr.moderemplissage),
                 getsandrelabel('PREL_AGRI.TYPE_REMPLISSAGE', apr.typeremplissage), apr.perioderemplissage,
                 cast(apr.pourcentageutilisation as text), case when apr.partage then 'Oui' else 'Non' end, apr.commentaire,
                 pump.code, pumptype.nom, getsandrelabel('POMPES.CATEGORIE', mp.categoriepompe),
                 getsandrelabel('POMPES.TYPE', mp.typepompe), mp.debitmaxi, mp.debitfonctionnement,
                 case when pump.partage then 'Oui' else 'Non' end, pump.commentaire,
                 counter.code, codif.referenceinterne, getsandrelabel('COMPTEURS.TYPE', mco.typecompteur), mco.coefflecture,
                 mco.marque, counter.noserie, to_char(mco.datepose, 'DD/MM/YYYY'), to_char(mco.daterevision, 'DD/MM/YYYY'),
                 case when counter.partage then 'Oui' else 'Non' end, counter.commentaire
            from aep_installations ai
                 left join aep_uge uge on uge.codeuge = ai.codeuge
                 left join aep_uge suge on suge.codeuge = ai.codesousuge
                 left join communes com on com.codecommune = ai.codecommune
                 left join lateral (select section, parcelle from lien_installations_info_geo g
                                     where g.codeinstallation = ai.codeinstallation limit 1) geo on true
                 left join contacts owner on owner.codecontact = ai.codeproprietaire
                 left join communes ownercom on ownercom.codecommune = owner.codecommune
                 left join agri_prel ap on ap.codeinstallation = ai.codeinstallation
                 left join bassins_versants bv on bv.codebv = ap.codebv
                 left join aquiferes aq on aq.codeaquifere = ap.codenappeaccompagnement
                 left join entites_hydrogeologiques eh on eh.codeentitehydro = ap.bdlisa
                 left join agri_prel_ouvrages apo on apo.codeinstallation = ai.codeinstallation
                 left join agri_prel_reservoirs apr on apr.codeinstallation = ai.codeinstallation
                 left join agri_retenues_types art on art.id = apr.typereservoir
                 left join mat_divers_situations situ_pompes on situ_pompes.codesite = ai.codeinstallation
                      and situ_pompes.typesite = 7 and situ_pompes.datefinsituation is null
                 left join mat_divers pump on pump.id = situ_pompes.id
                 left join mat_divers_types pumptype on pumptype.id = pump.type
                 left join mat_pompes mp on mp.id = pump.id
                 left join mat_divers_situations situ_compteurs on situ_compteurs.codesite = situ_pompes.id
                      and situ_compteurs.typesite = 8 and situ_compteurs.datefinsituation is null
                 left join mat_divers counter on counter.id = situ_compteurs.id
                 left join mat_comptages mco on mco.codeinstallation = counter.id
                 left join mat_codifications codif on codif.id = counter.id and codif.typesite = 5 and codif.typecodification = 1
                      and codif.datefin is null
           where ai.codeinstallation in ($ids)
           order by ai.identifiant, pump.code, counter.code""".as(InstallationFull.parser.*).map(_.toExportedData())
  }

  /**
   * Returns the basins of one installation in id order. An unknown installation gives an empty
   * Seq.
   */
  override def getStepBasins(id: Int): Seq[ExportStepBasins] = database.withConnection { implicit c =>
    // The three columns are read by ExportStepBasins.parser.
    SQL"select idbassin, identifiantbassin, nombassin from inst_step_bassins where codeinstallation = $id order by idbassin"
      .as(ExportStepBasins.parser.*)
  }

  /**
   * The visits of a campaign: campaign, installation code, name and city, visit date, technician and comment.
   */
  override def getHydroObsCampaign(idCampaign: Int): Seq[Seq[ExportedData]] = database.withConnection { implicit c =>
    // The inner joins drop visits whose campaign or installation is gone. The left joins keep
    // visits with no commune or technician, leaving those cells None. Each row reads columns 1 to
    // 7 as Option[String], and each value is wrapped as ExportedData with no second field and the
    // type "string". An empty campaign gives an empty Seq.
    SQL"""select camp.nom, ai.identifiant, ai.nom, com.nom, to_char(cv.datevisite, 'DD/MM/YYYY'), tech.nom, cv.commentaire
            from campagnes_visites cv
                 join campagnes camp on camp.codecampagne = cv.codecampagne
                 join aep_installations ai on ai.codeinstallation = cv.codeinstallation
                 left join communes com on com.codecommune = ai.codecommune
                 left join intervenants tech on tech.codeintervenant = cv.codeintervenant
           where cv.codecampagne = $idCampaign
           order by ai.identifiant""".as(RowParser(row => Success((1 to 7).map(row[Option[String]](_)))).*)
      .map(_.map(value => ExportedData(value, None, Some("string"))))
  }
}
