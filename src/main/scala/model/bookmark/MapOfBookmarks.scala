/*
 * Holds bookmark values in a mutable map keyed by string, which is filled and then read back as
 * text or JSON. init() must run first because it creates the map and records the edition date. The
 * add, addDate and concat overloads store values, with the date overloads formatting to day or
 * day-and-time strings. get and getToJson read entries back and strip any Some(...) wrapper.
 */
package model.bookmark

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsNumber, JsString, JsValue}

import scala.collection.mutable
import scala.util.Try

/**
  * Define a custom Map to store bookmark values
  * Give some methods for instantiation, fill and retrieve values of map
  */
class MapOfBookmarks {

  private val dtfFormat: String = "dd/MM/YYYY"
  private val htfFormat: String = "dd/MM/YYYY HH:mm:ss"
  private val formatter = DateTimeFormat.forPattern(dtfFormat)
  /**
   * Null until init() runs, and every add, concat and get dereferences it.
   */
  var bookmarks: mutable.Map[String, Any] = _

  /**
    * Instantiate a new empty map and add an edition date
    */
  def init(): Unit = {
    bookmarks = mutable.Map[String, Any]()
    // Stores the edition date as a string rather than a DateTime, so a fresh map already holds one
    // key.
    addDate(BookmarksEnum.DATE_EDITION, Some(new DateTime()))
  }

  def add(key: BookmarksEnum.Value, value: Any): Unit = {
    // Null and None are skipped, so any earlier value under the key is kept.
    if(value != null && value != None)
      bookmarks += ((key.toString, value))
  }

  def add(keys: Seq[BookmarksEnum.Value], value: Any): Unit = {
    if(value != null && value != None)
      keys.foreach(key => bookmarks += ((key.toString, value)))
  }

  def addMulti(keys: Seq[String], value: Any): Unit = {
    if(value != null && value != None)
      keys.foreach(key => bookmarks += ((key, value)))
  }

  /**
   * Only null is skipped here; a None argument resolves to the Option overload below.
   */
  def add(key: String, value: Any): Unit = {
    if(value != null)
      bookmarks += ((key, value))
  }

  /**
   * An absent value still writes the key, as an empty string, replacing any earlier value.
   */
  def add(key: String, value: Option[Any]): Unit = {
    bookmarks += ((key, value.getOrElse("")))
  }
  def addDate(key: BookmarksEnum.Value, value: Option[DateTime]): Unit = {
    bookmarks += ((key.toString, value.map(_.toString(dtfFormat)).getOrElse("")))
  }
  def addDateHour(key: BookmarksEnum.Value, value: Option[DateTime]): Unit = {
    bookmarks += ((key.toString, value.map(_.toString(htfFormat)).getOrElse("")))
  }
  def addDate(key: String, value: Option[DateTime]): Unit = {
    bookmarks += ((key, value.map(_.toString(dtfFormat)).getOrElse("")))
  }
  def addDateHour(key: String, value: Option[DateTime]): Unit = {
    bookmarks += ((key, value.map(_.toString(htfFormat)).getOrElse("")))
  }

  def concat(key: BookmarksEnum.Value, value: Any): Unit = {
    if (value != null) {
      // Starts from get's text, so a Some(...) wrapper is already stripped; "a" then "b" gives
      // "a\n\rb".
      val v: StringBuffer = new StringBuffer(get(key.toString))
      if (v.toString != "") v.append("\n\r")
      v.append(value.toString)
      bookmarks += ((key.toString, v))
    }
  }

  def concat(key: BookmarksEnum.Value, value: Option[Any]): Unit = {
    val v: StringBuffer = new StringBuffer(get(key.toString))
    if (v.toString != "") v.append("\n\r")
    v.append(value.map(_.toString).getOrElse(""))
    bookmarks += ((key.toString, v))
  }

  /**
   * A missing key gives ""; a stored Some(12) gives "12".
   */
  def get(key: String): String = {
    if(bookmarks.contains(key)){
      val v = bookmarks(key)
      v match {
        case t: DateTime =>
          formatter.print(t)
        case x =>
          var formattedVal = v.toString
          if(formattedVal.indexOf("Some(") == 0)
            formattedVal = formattedVal.substring(5, formattedVal.length-1)
          formattedVal
      }
    } else ""
  }

  /**
   * An absent key yields JsString(""); numeric types become JsNumber.
   */
  def getToJson(key: String): JsValue = {
    if(bookmarks.contains(key)){
      val v = bookmarks(key)
      val jsonV = v match {
        case t: DateTime =>
          JsString(formatter.print(t))
        case d: Double =>
          JsNumber(d)
        case i: Int =>
          JsNumber(i)
        case f: Float =>
          JsNumber(f.toDouble)
        case x =>
          val str = x.toString
          val newStr = if(str.startsWith("Some(")) str.substring(5, str.length-1) else str
          // Text that parses as a Double becomes a number, unless a leading zero would be lost, so
          // "12.5" gives 12.5 and "007" stays JsString("007"). "" stays JsString("").
          if(Try(newStr.toDouble).toOption.isDefined && !newStr.matches("-?0\\d.*")) JsNumber(newStr.toDouble) else JsString(newStr)
      }
      jsonV
    } else JsString("")
  }
}
