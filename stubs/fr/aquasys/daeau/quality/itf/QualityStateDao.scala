// Stand-in for the maker's private quality library: the states of the qualitometers (Anorm over conf/schema.sql).
package fr.aquasys.daeau.quality.itf

import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

// A state of a qualitometer from a date: its kind (stateId, stateName), its value (a class, Sandre ETATS.VALEURS).
case class QualityState(stateId: Int, stateName: Option[String], startDate: Option[DateTime], value: Option[Double],
                        comment: Option[String])

object QualityState {
  val parser: RowParser[QualityState] = Macro.parser[QualityState]("codeetat", "nom", "datedebut", "valeur", "commentaire")
}

@ImplementedBy(classOf[AnormQualityStateDao])
trait QualityStateDao {
  def getQualitometerStates(id: Double): Seq[QualityState]
}

class AnormQualityStateDao @Inject()(database: Database) extends QualityStateDao {
  def getQualitometerStates(id: Double): Seq[QualityState] = database.withConnection { implicit c =>
    SQL"""select s.codeetat, e.nom, s.datedebut, s.valeur, s.commentaire from qualitometres_etats s
          left join qualite_etats e on e.codeetat = s.codeetat where s.codequalitometre = ${id.toInt}
          order by s.datedebut, s.codeetat""".as(QualityState.parser.*)
  }
}
