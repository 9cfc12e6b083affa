/*
 * Builds Apache POI cell styles for one workbook and caches them by cell kind, number or date
 * format, and fill color. getStyle turns its arguments into a key and returns the cached style for
 * that key. On a miss it creates the style from wb, sets alignment and data format, has
 * putStyleColor add the fill, and stores the style in the styles map. Every cached style is
 * created by wb.
 */
package util

import java.awt.Color

import org.apache.poi.xssf.usermodel.{DefaultIndexedColorMap, XSSFColor}
import org.apache.poi.ss.usermodel.{CellStyle, HorizontalAlignment, IndexedColors}
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.Workbook

/**
 * styles is the cache read and written by every getStyle call. It starts empty by default, and
 * passing a map in lets several instances share styles.
 */
case class AquasysCellStyle(wb: Workbook, styles: collection.mutable.HashMap[String, CellStyle] = collection.mutable.HashMap()) {

  /**
    * Creates a cell style with format and color if this cell style not exists, otherwise returns this style
    *
    * @param cellType   Type of the cell, if it is a number, date or other
    * @param cellFormat Format of the number or date. Ex.: 0.00 or dd/MM/yyyy
    * @param color      Color of the cell in English. Ex.: yellow, red, green
    * @param rgb        RGB color
    * @return Returns the [[CellStyle]] for this type, format and color
    */
  def getStyle(cellType: String, cellFormat: Option[String], color: Option[String] = None, rgb: Option[(Int, Int, Int)] = None) = {

    // The key suffix uses the Option's text form: color Some("red") with rgb None gives
    // ":redNone", rgb Some((1,2,3)) alone gives ":Some((1,2,3))", and neither gives "". Each
    // color/rgb pair therefore gets its own cached style.
    val colorPattern = color.map(":" + _ + rgb).orElse(rgb.map(r => ":" + rgb)).getOrElse("")

    cellType match {
      case "number" =>
        // The default block is evaluated only on a cache miss; it builds the style, stores it
        // under this same key and returns it. A missing format becomes 0.000, right-aligned.
        styles.getOrElse("number:" + cellFormat.getOrElse("0.000") + colorPattern, {
          val c = wb.createCellStyle
          c.setAlignment(HorizontalAlignment.RIGHT)
          c.setDataFormat(wb.createDataFormat.getFormat(cellFormat.getOrElse("0.000")))
          putStyleColor(c, color, rgb)
          styles.put("number:" + cellFormat.getOrElse("0.000") + colorPattern, c)
          c
        })
      case "date" =>
        // Dates keep the workbook's default alignment; a missing format becomes dd/MM/yyyy.
        styles.getOrElse("date:" + cellFormat.getOrElse("dd/MM/yyyy") + colorPattern, {
          val c = wb.createCellStyle
          c.setDataFormat(wb.createDataFormat.getFormat(cellFormat.getOrElse("dd/MM/yyyy")))
          putStyleColor(c, color, rgb)
          styles.put("date:" + cellFormat.getOrElse("dd/MM/yyyy") + colorPattern, c)
          c
        })
      case "right" =>
        styles.getOrElse("right" + colorPattern, {
          val c = wb.createCellStyle
          c.setAlignment(HorizontalAlignment.RIGHT)
          putStyleColor(c, color, rgb)
          styles.put("right" + colorPattern, c)
          c
        })
      case "datehour" =>
        styles.getOrElse("datehour:" + cellFormat.getOrElse("dd/MM/yyyy HH:mm:ss") + colorPattern, {
          val c = wb.createCellStyle
          c.setDataFormat(wb.createDataFormat.getFormat(cellFormat.getOrElse("dd/MM/yyyy HH:mm:ss")))
          putStyleColor(c, color, rgb)
          styles.put("datehour:" + cellFormat.getOrElse("dd/MM/yyyy HH:mm:ss") + colorPattern, c)
          c
        })
      case "integer" =>
        // cellFormat is ignored here and for "right", so only the color changes the key.
        styles.getOrElse("integer" + colorPattern, {
          val c = wb.createCellStyle
          c.setAlignment(HorizontalAlignment.RIGHT)
          putStyleColor(c, color, rgb)
          styles.put("integer" + colorPattern, c)
          c
        })
      case _ =>
        // Any other kind, such as "text", gets a plain style keyed by its own name plus the color
        // suffix.
        styles.getOrElse(cellType + colorPattern, {
          val c = wb.createCellStyle
          putStyleColor(c, color, rgb)
          styles.put(cellType + colorPattern, c)
          c
        })
    }
  }

  /**
   * Sets a solid fill from the named color and then from rgb. When both are given, the rgb fill is
   * set last and replaces the indexed one. With neither, the style gets no fill.
   */
  private def putStyleColor(style: CellStyle, color: Option[String], rgb: Option[(Int, Int, Int)] = None) = {
    color.foreach({ cl =>
      val index = cl match {
        case "lightyellow" => IndexedColors.GOLD.getIndex
        case "orange" => IndexedColors.ORANGE.getIndex
        case "yellow" => IndexedColors.YELLOW.getIndex
        case "indianred" => IndexedColors.DARK_RED.getIndex
        case "lightgreen" => IndexedColors.LIGHT_GREEN.getIndex
        case "red" => IndexedColors.RED.getIndex
        case "blue" => IndexedColors.LIGHT_BLUE.getIndex
        case "cyan" => IndexedColors.LIGHT_BLUE.getIndex
        case "gray" => IndexedColors.GREY_40_PERCENT.getIndex
        case "black" => IndexedColors.BLACK.getIndex
        case "green" => IndexedColors.GREEN.getIndex
        case "whitesmoke" => IndexedColors.GREY_25_PERCENT.getIndex
        case "lightblue" => IndexedColors.LIGHT_BLUE.getIndex
        case "lightcyan" => IndexedColors.LIGHT_TURQUOISE.getIndex
        case "magenta" => IndexedColors.PINK.getIndex
        case "darkmagenta" => IndexedColors.DARK_RED.getIndex
        case "darkblue" => IndexedColors.BLUE.getIndex
        // The match is case-sensitive, so "Red" or any unlisted name falls to white.
        case _ => IndexedColors.WHITE.getIndex
      }
      style.setFillForegroundColor(index)
      style.setFillPattern(FillPatternType.SOLID_FOREGROUND)
    });
    rgb.foreach({ cl =>
      // java.awt.Color throws IllegalArgumentException for any component outside 0 to 255.
      style.setFillForegroundColor(new XSSFColor(new Color(cl._1, cl._2, cl._3), new DefaultIndexedColorMap()))
      style.setFillPattern(FillPatternType.SOLID_FOREGROUND)
    })
  }
}
