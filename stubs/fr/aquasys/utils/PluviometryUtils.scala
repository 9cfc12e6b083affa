// Stand-in for the maker's private utilities: the measures of a pluviometer as the exports show them.
package fr.aquasys.utils

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.daeau.pluviometry.model.chronic.PluvioChronicMeasure
import fr.aquasys.daeau.station.domain.MeasuresParams
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.daeau.station.model.ChronicMeasure

object PluviometryUtils {

  // The measures of the data type between the dates, kept and grouped as ChronicMeasure.select says.
  def getPluvioMeasures(params: MeasuresParams, pluvioChronicDao: PluvioChronicDao, sieauParametersDao: SieauParametersDao,
                        dataTypeDao: DataTypeDao): Seq[PluvioChronicMeasure] =
    ChronicMeasure.select(pluvioChronicDao.getMeasures(params), params)
}
