// Stand-in for the maker's private piezometry library: the events of the piezometers (Anorm over conf/schema.sql).
package fr.aquasys.daeau.piezometry.itf

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.PiezometryEvent
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometryEventDao])
trait PiezometryEventDao {
  def getEvents(id: Int): Seq[PiezometryEvent]
}

class AnormPiezometryEventDao @Inject()(database: Database) extends PiezometryEventDao {
  def getEvents(id: Int): Seq[PiezometryEvent] = database.withConnection { implicit c =>
    SQL"""select date, datedebut, commentaire, exportbanque from piezometres_evenements where codepiezometre = $id
          order by coalesce(date, datedebut)""".as(PiezometryEvent.parser.*)
  }
}
