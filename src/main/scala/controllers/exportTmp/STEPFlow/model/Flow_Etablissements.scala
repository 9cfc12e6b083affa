/*
 * Holds one establishment row from the STEP basin query, with its category, location, activity,
 * ICPE and discharge flags, coordinates, STEP and basin. toIAVal turns the row into 17 IAVal cells
 * in field order, writing the flags as text and the codes as numbers.
 */
package controllers.exportTmp.STEPFlow.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.iaeau.model.IAVal

/**
 * An establishment linked to a STEP through a basin; the query repeats column names, so the parser
 * reads by position.
 */
case class Flow_Etablissements(category: Option[String], city: Option[String], name: Option[String], siret: Option[String],
                               cityCode: Option[String], activityCode: Option[String], activity: Option[String],
                               dischargeAgreement: Option[Boolean], workforce: Option[String], icpe: Option[Boolean],
                               x: Option[Double], y: Option[Double], stepCode: Option[String], stepName: Option[String],
                               workforceRange: Option[Int], basinCode: Option[Int], basinName: Option[String]) {

  /**
   * Gives 17 cells. The two booleans become "true", "false" or "". x and y stay as Option[Double].
   * workforceRange and basinCode are widened to Double, so Some(2) becomes 2.0. workforce stays as
   * text.
   */
  def toIAVal(): List[IAVal] = List(
    new IAVal(category.getOrElse("")), new IAVal(city.getOrElse("")), new IAVal(name.getOrElse("")),
    new IAVal(siret.getOrElse("")), new IAVal(cityCode.getOrElse("")), new IAVal(activityCode.getOrElse("")),
    new IAVal(activity.getOrElse("")), new IAVal(dischargeAgreement.map(_.toString).getOrElse("")),
    new IAVal(workforce.getOrElse("")), new IAVal(icpe.map(_.toString).getOrElse("")), new IAVal(x), new IAVal(y),
    new IAVal(stepCode.getOrElse("")), new IAVal(stepName.getOrElse("")), new IAVal(workforceRange.map(_.toDouble)),
    new IAVal(basinCode.map(_.toDouble)), new IAVal(basinName.getOrElse("")))
}

object Flow_Etablissements {
  val parser: RowParser[Flow_Etablissements] =
    // Columns 8 and 10 are read as Boolean, 11 and 12 as Double, 15 and 16 as Int, and all the
    // others as text. The positions follow the query's select order, not its column names.
    get[Option[String]](1) ~ get[Option[String]](2) ~ get[Option[String]](3) ~ get[Option[String]](4) ~
      get[Option[String]](5) ~ get[Option[String]](6) ~ get[Option[String]](7) ~ get[Option[Boolean]](8) ~
      get[Option[String]](9) ~ get[Option[Boolean]](10) ~ get[Option[Double]](11) ~ get[Option[Double]](12) ~
      get[Option[String]](13) ~ get[Option[String]](14) ~ get[Option[Int]](15) ~ get[Option[Int]](16) ~
      get[Option[String]](17) map {
      // The values are bound in column order 1 to 17, so this pattern, the get chain and the
      // constructor call must change together.
      case category ~ city ~ name ~ siret ~ cityCode ~ activityCode ~ activity ~ dischargeAgreement ~ workforce ~ icpe ~
        x ~ y ~ stepCode ~ stepName ~ workforceRange ~ basinCode ~ basinName =>
        Flow_Etablissements(category, city, name, siret, cityCode, activityCode, activity, dischargeAgreement, workforce,
          icpe, x, y, stepCode, stepName, workforceRange, basinCode, basinName)
    }
}
