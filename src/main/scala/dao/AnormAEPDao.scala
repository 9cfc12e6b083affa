/*
 * A single query lists each row of aep_qualitometres with its qualitometer and its linked
 * production and distribution units, sector and installation. It also joins code labels, commune,
 * contact, water body, network, owner, operator and an operations summary, ordered by production
 * unit name then BSS code. Each lateral subquery yields at most one row.
 */
package dao

import anorm.SqlStringInterpolation
import dao.itf.AEPDao
import javax.inject.Inject
import model.AEPModel
import play.api.db.Database

/**
 * The qualitometers of aep_qualitometres with their AEP units. The owner and the operator are the latest
 * contributors of roles 1 and 2 of the station (stations_intervenants).
 */
class AnormAEPDao @Inject()(database: Database) extends AEPDao {

  /**
   * The inner join drops aep rows with no matching qualitometer; every other lookup is a left join
   * that stays null when nothing matches.
   */
  override def getAEP(): Seq[AEPModel] = database.withConnection { implicit c =>
    // Dates come back as DD/MM/YYYY text and the qualitometer code as text. With several water
    // bodies or networks, the smallest code is kept. Owner and operator take the latest start
    // date, and an undated contributor is picked only when no dated one exists. Operations give
    // their first and last start dates and a count, which is 0 with null dates for a station
    // without any.
    SQL"""select u.nom production_nom, u.identifiant production_identifiant, s.nom secteur_nom, s.code secteur_identifiant,
            i.nom installation_nom, i.identifiant installation_identifiant, d.nom distribution_nom,
            d.identifiant distribution_identifiant, q.codequalitometre::text codequalitometre, q.codebss, q.nom,
            q.nature nature_code, nat.libelle nature_libelle, typ.libelle type_station,
            to_char(q.datecreation, 'DD/MM/YYYY') datecreation, to_char(q.datefermeture, 'DD/MM/YYYY') datefermeture,
            q.x, q.y, q.altitude, q.typeprojection projection_code, proj.libelle projection_nom, q.commentaire commentaires,
            q.localisation, q.prof_debut, q.prof_fin, q.codeetat, q.finalite, q.codecommune, com.nom nom_commune,
            me.libelle masse_eau_nom, me.code masse_eau_code, r.nom reseau_nom, r.codereseau reseau_code,
            q.codecontact contact_code, ct.nom contact_nom, pr.nom proprietaire_nom, pr.codeintervenant proprietaire_code,
            ex.nom exploitant_nom, ex.codeintervenant exploitant_code, ex.numerocontrat numero_contrat,
            to_char(op.debut, 'DD/MM/YYYY') date_debut_operation, to_char(op.fin, 'DD/MM/YYYY') date_fin_operation,
            op.nb count_operation
          from aep_qualitometres a
            join qualitometres q on q.codequalitometre = a.codequalitometre
            left join aep_unites u on u.code = a.codeproduction
            left join aep_secteurs s on s.code = a.codesecteur
            left join aep_installations i on i.codeinstallation = a.codeinstallation
            left join aep_unites d on d.code = a.codedistribution
            left join codes_sandre nat on nat.champ = 'QUALITOMETRES.NATURE' and nat.code = q.nature
            left join codes_sandre typ on typ.champ = 'QUALITOMETRES.TYPE' and typ.code = q.typefr
            left join codes_sandre proj on proj.champ = 'PROJECTION' and proj.code = q.typeprojection
            left join communes com on com.codecommune = q.codecommune
            left join contacts ct on ct.codecontact = q.codecontact
            left join lateral (select m.code, m.libelle from stations_masses_eau l join masses_eau m on m.code = l.codemasseeau
              where l.typestation = 'quality' and l.codestation = q.codequalitometre order by m.code limit 1) me on true
            left join lateral (select rr.codereseau, rr.nom from lien_qualito_reseaux l join reseaux rr on rr.codereseau = l.codereseau
              where l.codequalitometre = q.codequalitometre order by rr.codereseau limit 1) r on true
            left join lateral (select it.codeintervenant, it.nom from stations_intervenants l
              join intervenants it on it.codeintervenant = l.codeintervenant
              where l.typestation = 'quality' and l.codestation = q.codequalitometre and l.typeintervenant = 1
              order by l.datedebut desc nulls last limit 1) pr on true
            left join lateral (select it.codeintervenant, it.nom, l.numerocontrat from stations_intervenants l
              join intervenants it on it.codeintervenant = l.codeintervenant
              where l.typestation = 'quality' and l.codestation = q.codequalitometre and l.typeintervenant = 2
              order by l.datedebut desc nulls last limit 1) ex on true
            left join lateral (select min(datedebut) debut, max(datedebut) fin, count(*) nb from qualitometres_points_operations
              where codequalitometre = q.codequalitometre) op on true
          order by u.nom, q.codebss""".as(AEPModel.parser.*)
  }
}
