/*
 * Lists the stations linked to a BSS code and resolves each one's display code and name. It left
 * joins the four station tables, gating each join on the linked station's type.
 */
package dao

import anorm.SqlStringInterpolation
import dao.itf.LinkedStationDao
import javax.inject.Inject
import model.LinkedStation
import play.api.db.Database

/**
 * The stations linked to the station of that BSS code (stations_liees), with the code and name of each.
 */
class AnormLinkedStationDao @Inject()(database: Database) extends LinkedStationDao {

  override def getLinkedStations(codebss: String): Seq[LinkedStation] = database.withConnection { implicit c =>
    // The type test sits inside each join condition, so at most one of the four tables matches a
    // link. coalesce then takes that table's values: codebss for piezometers and quality stations,
    // code for the other two. A link of any other type keeps code and name null.
    SQL"""select l.typestationliee, l.codestationliee, coalesce(p.codebss, q.codebss, h.code, pl.code) code,
            coalesce(p.nom, q.nom, h.nom, pl.nom) nom
          from stations_liees l
            left join piezometres p on l.typestationliee = 'piezometry' and p.codepiezometre = l.codestationliee
            left join qualitometres q on l.typestationliee = 'quality' and q.codequalitometre = l.codestationliee
            left join stations_hydro h on l.typestationliee = 'hydrometry' and h.codestation = l.codestationliee
            left join pluviometres pl on l.typestationliee = 'pluviometry' and pl.codepluviometre = l.codestationliee
          where l.codebss = $codebss order by l.typestationliee, l.codestationliee""".as(LinkedStation.parser.*)
  }
}
