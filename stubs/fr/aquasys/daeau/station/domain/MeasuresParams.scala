// Stand-in for the maker's private data library: which measures of a station to read.
package fr.aquasys.daeau.station.domain

import org.joda.time.DateTime

case class MeasuresParams(stationId: Int, typeId: Int, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None)
