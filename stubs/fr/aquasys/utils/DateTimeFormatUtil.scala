// Stand-in for the maker's private utilities: JSON format of Joda dates (epoch milliseconds or ISO text read, milliseconds written).
package fr.aquasys.utils

import org.joda.time.DateTime
import play.api.libs.json._

object DateTimeFormatUtil {

  implicit val datetimeFormat: Format[DateTime] = Format(
    {
      case JsNumber(millis) => JsSuccess(new DateTime(millis.toLong))
      case JsString(text) => scala.util.Try(DateTime.parse(text)).map(JsSuccess(_)).getOrElse(JsError("error.expected.date"))
      case _ => JsError("error.expected.date")
    },
    date => JsNumber(date.getMillis)
  )

  implicit val datetimeFormatOpt: Format[Option[DateTime]] = Format(
    {
      case JsNull => JsSuccess(None)
      case json => datetimeFormat.reads(json).map(Some(_))
    },
    date => date.map(datetimeFormat.writes).getOrElse(JsNull)
  )
}
