// Stand-in for the maker's private quality library: a sampling operation of a quality station with its analyses.
package fr.aquasys.daeau.quality.operation

import org.joda.time.DateTime

case class Operation(id: Double, date: DateTime, producer: Option[Double])

case class PrettyAnalysis(labo: Option[Double], analysisDate: Option[DateTime], parameter: Option[String],
                          unit: Option[String], fraction: Option[String], remark: Option[String], status: Option[String],
                          qualification: Option[String], localization: Option[String], result: Option[Double],
                          ld: Option[Double], lq: Option[Double], threshold1: Option[Double], threshold2: Option[Double],
                          threshold3: Option[Double], threshold4: Option[Double], support: Option[Double])

case class PrettyOperation(operation: Operation, pointCode: Option[String], pointName: Option[String],
                           anaList: Seq[PrettyAnalysis])
