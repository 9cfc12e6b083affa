package domain.modelExport

import constants.StationTypeConstants._
import fr.aquasys.daeau.hydrometry.model.HydrologicalStation
import fr.aquasys.daeau.piezometry.model.Piezometer
import fr.aquasys.daeau.pluviometry.model.Pluviometer
import fr.aquasys.daeau.quality.model.Qualitometer

/**
 * A station as the bookmark builders read it: its id, code, name, town, coordinates and type; contact and
 * watershed are the codes of its contact and of its watershed.
 */
case class StationModelExport(id: Double, code: String, name: Option[String], townCode: Option[String],
                              xCoordinate: Option[Double], yCoordinate: Option[Double], stationType: String,
                              contact: Option[Int] = None, watershed: Option[Long] = None)

object StationModelExport {
  def toStationModelExport(p: Piezometer): StationModelExport =
    StationModelExport(p.id, p.code, p.name, p.townCode, p.x, p.y, STATION_TYPE_PIEZOMETER, p.contact, p.watershed)

  def toStationModelExport(q: Qualitometer): StationModelExport =
    StationModelExport(q.id, q.code, q.name, q.townCode, q.x, q.y, STATION_TYPE_QUALITOMETER, q.contact, q.watershed)

  def toStationModelExport(p: Pluviometer): StationModelExport =
    StationModelExport(p.id, p.code.getOrElse(""), p.name, p.townCode, p.x, p.y, STATION_TYPE_PLUVIOMETER)

  def toStationModelExport(h: HydrologicalStation): StationModelExport =
    StationModelExport(h.id, h.code.getOrElse(""), h.name, h.townCode, h.x, h.y, STATION_TYPE_HYDROMETER)
}
