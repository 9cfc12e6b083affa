/*
 * Holds one pollutant row declared by an establishment linked to a STEP. The parser reads the row
 * by column position with anorm, and toIAVal turns it into one IAVal cell per field, in the order
 * the fields are declared.
 */
package controllers.exportTmp.STEPFlow.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.iaeau.model.IAVal

/**
 * A pollutant declared by an establishment linked to a STEP, read by position.
 */
case class Flow_Declaration_Etablis(stepCode: Option[String], stepName: Option[String], cityCode: Option[String],
                                    city: Option[String], siret: Option[String], establishment: Option[String],
                                    activityCode: Option[String], activity: Option[String], pollutant: Option[String],
                                    quantity: Option[Double], unit: Option[String]) {

  /**
   * Gives 11 cells in field order, so the order here sets the output column order. A missing text
   * becomes "", while quantity is passed on as Option[Double].
   */
  def toIAVal(): List[IAVal] = List(
    new IAVal(stepCode.getOrElse("")), new IAVal(stepName.getOrElse("")), new IAVal(cityCode.getOrElse("")),
    new IAVal(city.getOrElse("")), new IAVal(siret.getOrElse("")), new IAVal(establishment.getOrElse("")),
    new IAVal(activityCode.getOrElse("")), new IAVal(activity.getOrElse("")), new IAVal(pollutant.getOrElse("")),
    new IAVal(quantity), new IAVal(unit.getOrElse("")))
}

object Flow_Declaration_Etablis {
  val parser: RowParser[Flow_Declaration_Etablis] =
    // anorm numbers columns from 1, so column n fills the n-th field. A column whose SQL type does
    // not convert to the declared type makes the parse fail; a SQL null gives None.
    get[Option[String]](1) ~ get[Option[String]](2) ~ get[Option[String]](3) ~ get[Option[String]](4) ~
      get[Option[String]](5) ~ get[Option[String]](6) ~ get[Option[String]](7) ~ get[Option[String]](8) ~
      get[Option[String]](9) ~ get[Option[Double]](10) ~ get[Option[String]](11) map {
      // The ~ pattern binds values in the same order as the get calls, so a column added to the
      // query must be added in both places.
      case stepCode ~ stepName ~ cityCode ~ city ~ siret ~ establishment ~ activityCode ~ activity ~ pollutant ~
        quantity ~ unit =>
        Flow_Declaration_Etablis(stepCode, stepName, cityCode, city, siret, establishment, activityCode, activity,
          pollutant, quantity, unit)
    }
}
