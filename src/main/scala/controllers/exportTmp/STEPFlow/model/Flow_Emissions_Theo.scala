/*
 * Holds one theoretical emission row of an establishment for one parameter, read by column
 * position. toIAVal turns the row into 8 IAVal cells, with the numeric codes passed on as Doubles.
 */
package controllers.exportTmp.STEPFlow.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.iaeau.model.IAVal

/**
 * A theoretical emission of an establishment for one parameter, read by position.
 */
case class Flow_Emissions_Theo(siret: Option[String], workforceRange: Option[Int], category: Option[String],
                               source: Option[String], parameterCode: Option[String], parameterName: Option[String],
                               companyFlow: Option[Double], employeeFlow: Option[Double]) {

  def toIAVal(): List[IAVal] = List(
    new IAVal(siret.getOrElse("")), new IAVal(workforceRange.map(_.toDouble)), new IAVal(category.getOrElse("")),
    new IAVal(source.getOrElse("")), new IAVal(parameterCode.map(_.toDouble)), new IAVal(parameterName.getOrElse("")),
    new IAVal(companyFlow), new IAVal(employeeFlow))
}

object Flow_Emissions_Theo {
  val parser: RowParser[Flow_Emissions_Theo] =
    // Column 2 must convert to Int and columns 7 and 8 to Double; the other columns are read as
    // text.
    get[Option[String]](1) ~ get[Option[Int]](2) ~ get[Option[String]](3) ~ get[Option[String]](4) ~
      get[Option[String]](5) ~ get[Option[String]](6) ~ get[Option[Double]](7) ~ get[Option[Double]](8) map {
      case siret ~ workforceRange ~ category ~ source ~ parameterCode ~ parameterName ~ companyFlow ~ employeeFlow =>
        Flow_Emissions_Theo(siret, workforceRange, category, source, parameterCode, parameterName, companyFlow, employeeFlow)
    }
}
