// Stand-in for the maker's private data library: which measures of a station to read.
package fr.aquasys.daeau.station.domain

import org.joda.time.DateTime

/**
 * Callers build it positionally (26 arguments) or by name. dataType is the measure type read through the
 * measure utilities; typeId the one read by HydroChronicDao.getSmallMeasures. status and qualifications keep
 * the measures whose codes they list; group MAX, SUM or AVERAGE makes one measure a day. displayCote 1 is the
 * NGF level, 2 the depth under the landmark, 3 the depth under the ground.
 * The slots named slotN are passed empty by every caller and read by nobody.
 */
case class MeasuresParams(stationType: String = "",
                          stationId: Int,
                          slot3: Seq[Int] = Nil,
                          dataType: Int = -1,
                          slot5: Option[String] = None,
                          startDate: Option[DateTime] = None,
                          endDate: Option[DateTime] = None,
                          validOnly: Option[Boolean] = None,
                          qualifications: Option[List[Int]] = None,
                          status: Option[List[Int]] = None,
                          group: Option[String] = None,
                          calculationStartDate: Option[DateTime] = None,
                          calculationEndDate: Option[DateTime] = None,
                          slot14: Option[String] = None,
                          slot15: Option[String] = None,
                          slot16: Option[String] = None,
                          slot17: Option[String] = None,
                          slot18: Option[String] = None,
                          slot19: Option[String] = None,
                          slot20: Option[String] = None,
                          slot21: Option[String] = None,
                          slot22: Option[String] = None,
                          displayCote: Option[Int] = None,
                          landmark: Option[Double] = None,
                          groundAlti: Option[Double] = None,
                          slot26: Option[String] = None,
                          typeId: Int = -1)
