// Stand-in for the maker's private utilities: the measures of a hydrometric station as the exports show them.
package fr.aquasys.utils

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.hydrometry.chronic.{HydroChronicDao, HydroChronicMeasure}
import fr.aquasys.daeau.station.domain.MeasuresParams
import fr.aquasys.daeau.station.model.ChronicMeasure

object HydrometryUtils {

  // The measures of the data type between the dates, kept and grouped as ChronicMeasure.select says.
  def getHydroMeasures(params: MeasuresParams, hydroChronicDao: HydroChronicDao,
                       sieauParametersDao: SieauParametersDao): Seq[HydroChronicMeasure] =
    ChronicMeasure.select(hydroChronicDao.getSmallMeasures(params.copy(typeId = params.dataType)).map(m =>
      HydroChronicMeasure(m.date, Some(m.value), Some(m.status), Some(m.qualification), m.intialPoint)), params)
}
