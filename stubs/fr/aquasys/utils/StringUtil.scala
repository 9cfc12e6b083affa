// Stand-in for the maker's private utilities: string helpers.
package fr.aquasys.utils

import java.text.Normalizer

object StringUtil {

  def getPath(path: String): String = if (path.isEmpty || path.endsWith("/")) path else path + "/"

  // SQL literals for an IN (...) list.
  def inList(values: Seq[_]): String =
    if (values.isEmpty) "NULL"
    else values.map {
      case n: Number => n.toString
      case v => "'" + v.toString.replace("'", "''") + "'"
    }.mkString(",")

  // "0612345678" gives "06 12 34 56 78"; other numbers stay as they are.
  def formatPhoneNumber(phone: String): String = {
    val digits = phone.filter(_.isDigit)
    if (digits.length == 10) digits.grouped(2).mkString(" ") else phone
  }

  // "12345678901234" gives "123 456 789 01234".
  def formatSiret(siret: String): String = {
    val digits = siret.filter(_.isDigit)
    if (digits.length == 14) digits.take(9).grouped(3).mkString(" ") + " " + digits.drop(9) else siret
  }

  def normalizeString(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "")

  def smallDoubleToString(value: Double): String =
    java.math.BigDecimal.valueOf(value).stripTrailingZeros.toPlainString
}
