/*
 * Turns one piezometer, hydrometer or pluviometer chronic measure into an export row of
 * ExportedData cells. The row holds the date with its pattern and a "datehour" type, then the
 * value with a "0.00" format and a "number" type, then a "1" cell only when initialPoint is 1. The
 * three methods differ only in their measure type.
 */
package util

import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicMeasure
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.pluviometry.model.chronic.PluvioChronicMeasure

object ExportUtil {

  def exportMeasurePiezo(measure : PiezometerChronicRawMeasure): Seq[ExportedData] = {
    // A missing value stays None in its cell, and initialPoint of None or Some(0) leaves the row
    // at two cells.
    Seq(ExportedData(Some(measure.date.toString("dd/MM/yyyy HH:mm:ss")), Some("dd/MM/yyyy HH:mm:ss"), Some("datehour"))) ++
    Seq(ExportedData(measure.value.map(_.toString), Some("0.00"), Some("number"))) ++
      ( if (measure.initialPoint.contains(1)) Seq(ExportedData(Some("1")))
      else Seq()
        )
  }
    def exportMeasureHydro(measure : HydroChronicMeasure): Seq[ExportedData] = {
      Seq(ExportedData(Some(measure.date.toString("dd/MM/yyyy HH:mm:ss")), Some("dd/MM/yyyy HH:mm:ss"), Some("datehour"))) ++
      Seq(ExportedData(measure.value.map(_.toString), Some("0.00"), Some("number"))) ++
      ( if (measure.initialPoint.contains(1)) Seq(ExportedData(Some("1")))
      else Seq()
        )
  }
    def exportMeasurePluvio(measure : PluvioChronicMeasure): Seq[ExportedData] = {
      Seq(ExportedData(Some(measure.date.toString("dd/MM/yyyy HH:mm:ss")), Some("dd/MM/yyyy HH:mm:ss"), Some("datehour"))) ++
      Seq(ExportedData(measure.value.map(_.toString), Some("0.00"), Some("number"))) ++
      ( if (measure.initialPoint.contains(1)) Seq(ExportedData(Some("1")))
      else Seq()
        )
  }
}
