// Stand-in for the maker's private utilities: the measures of a piezometer as the exports show them.
package fr.aquasys.utils

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.station.domain.MeasuresParams
import fr.aquasys.daeau.station.model.ChronicMeasure

object PiezometryUtils {

  /**
   * The measures of the data type between the dates, kept and grouped as ChronicMeasure.select says (a day's
   * MAX is its highest level). With displayCote 2 (3) the value shown is the depth under the landmark (the
   * ground) when it is given, the NGF level otherwise.
   */
  def getPiezoMeasures(params: MeasuresParams, piezometerMeasureDao: PiezometerMeasureDao,
                       sieauParametersDao: SieauParametersDao): Seq[PiezometerChronicRawMeasure] = {
    val reference = params.displayCote match {
      case Some(2) => params.landmark
      case Some(3) => params.groundAlti
      case _ => None
    }
    ChronicMeasure.select(piezometerMeasureDao.getPiezometerBruteMeasures(params.stationId, params.startDate,
      params.endDate, params.dataType), params)
      .map(m => m.copy(value = m.ngf.map(ngf => reference.map(_ - ngf).getOrElse(ngf))))
  }
}
