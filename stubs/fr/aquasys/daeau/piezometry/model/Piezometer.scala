// Stand-in for the maker's private piezometry library: a piezometer (piezometres) and an event on it.
package fr.aquasys.daeau.piezometry.model

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

// code: the BSS code; the other codes are Sandre codes (point type, state, projection, field mode, nature);
// contact: the code of its contact, watershed: of its watershed.
case class Piezometer(id: Int, code: String, name: Option[String], designation: Option[String],
                      waterSourceType: Option[String], stateCode: Option[Int], altitude: Option[Double], x: Option[Double],
                      y: Option[Double], projection: Option[Int], fieldMode: Option[Int], nature: Option[Int],
                      address: Option[String], townCode: Option[String], comment: Option[String], updateDate: Option[DateTime],
                      contact: Option[Int], watershed: Option[Long])

object Piezometer {
  val parser: RowParser[Piezometer] = Macro.parser[Piezometer]("codepiezometre", "codebss", "nom", "designation",
    "typepointeau", "codeetat", "altitude", "x", "y", "typeprojection", "modegisement", "nature", "adresse",
    "codecommune", "commentaire", "datemaj", "codecontact", "codebv")
}

// bankExport "1": the event goes to the national bank.
case class PiezometryEvent(date: Option[DateTime], startDate: Option[DateTime], comment: Option[String], bankExport: Option[String])

object PiezometryEvent {
  val parser: RowParser[PiezometryEvent] = Macro.parser[PiezometryEvent]("date", "datedebut", "commentaire", "exportbanque")
}
