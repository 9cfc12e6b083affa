/*
 * Formats optional values for French display text, always returning Some and using an empty string
 * or "Non" when the value is absent.
 */
package util

object StringUtil {
  def getThousandFormat(value: Option[Double]): Option[String] = {
    Some(
      value match {
        // Truncates to Int and groups with the default locale's separator; zero and None both give
        // "".
        case Some(c) if c != 0 && c != 0.0 => "%,d".format(c.toInt)
        case _ => ""
      })
  }

  def getBooleanYN(bool: Option[Boolean]): Option[String] = {
    Some(
      bool match {
        // None counts as false, giving "Non".
        case Some(c) if c => "Oui"
        case _ => "Non"
      })
  }

  def formatThousandNullableDouble(value: Option[Double], withDecimal: Boolean = false, separator: String = ",",
                                   nbDecimals: Int = 2): Option[String] = {
    Some(
      value match {
        case Some(c) if c != 0 && c != 0.0 =>
          // valueOf goes through the double's shortest text, so 12.345 stays "12.345" and a whole
          // 5.0 becomes "5.0".
          val string_value = java.math.BigDecimal.valueOf(c).toPlainString
          val index_of_decimal = string_value.indexOf(".")
          val dec_value = string_value.substring(index_of_decimal + 1)
          val int_value = c.toInt

          // 1234567 gives "1 234 567", with spaces inserted every three digits from the right and
          // the sign in front (-0.5 gives "-0").
          val formatted_int = (if (c < 0) "-" else "") + int_value.abs.toString.reverse.grouped(3).toList.mkString(" ").reverse
          // With withDecimal set, 5.0 keeps its "0" decimal and gives "5,0".
          if (!withDecimal || index_of_decimal == -1) {
            formatted_int
          }
          else {
            // The decimals come from the plain (never scientific) text and are truncated, not
            // rounded. 12.345 with nbDecimals 2 gives "12,34".
            val decimalPart = if (dec_value.length < nbDecimals) dec_value else dec_value.substring(0, nbDecimals)
            formatted_int + separator + decimalPart
          }
        // Zero gives "0" here, unlike getThousandFormat.
        case Some(c) if c == 0 || c == 0.0 => "0"
        case _ => ""
      })
  }

  /**
   * Numbers outside 1 to 12 give "".
   */
  def getMonth(month: Int): String = {
    month match {
      case 1 =>
        "Janvier"
      case 2 =>
        "Février"
      case 3 =>
        "Mars"
      case 4 =>
        "Avril"
      case 5 =>
        "Mai"
      case 6 =>
        "Juin"
      case 7 =>
        "Juillet"
      case 8 =>
        "Août"
      case 9 =>
        "Septembre"
      case 10 =>
        "Octobre"
      case 11 =>
        "Novembre"
      case 12 =>
        "Décembre"
      case _ =>
        ""
    }
  }

}
