// Stand-in for the maker's private utilities: date helpers.
package fr.aquasys.utils

import org.joda.time.DateTime

object DateUtil {

  def getDate(date: DateTime): String = date.toString("dd/MM/yyyy")

  def getDate(date: Option[DateTime]): String = date.map(getDate).getOrElse("")

  def setMaxDay(date: DateTime): DateTime = date.withTime(23, 59, 59, 999)

  // A quoted SQL timestamp literal.
  def getPostgreDate(date: DateTime): String = "'" + date.toString("yyyy-MM-dd HH:mm:ss.SSS") + "'"

  def formatTimestamp(date: DateTime): String = date.toString("yyyyMMdd_HHmmss")
}
