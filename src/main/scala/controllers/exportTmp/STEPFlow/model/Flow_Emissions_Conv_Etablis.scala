/*
 * Holds one measured analysis row of an establishment linked to a STEP, read by column position.
 * toIAVal turns the row into 12 IAVal cells in field order, with the parameter code as a number.
 */
package controllers.exportTmp.STEPFlow.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.iaeau.model.IAVal

/**
 * A measured analysis of an establishment linked to a STEP, read by position.
 */
case class Flow_Emissions_Conv_Etablis(stepCode: Option[String], stepName: Option[String], cityCode: Option[String],
                                       city: Option[String], siret: Option[String], establishment: Option[String],
                                       activityCode: Option[String], activity: Option[String], parameterCode: Option[String],
                                       parameterName: Option[String], result: Option[Double], comment: Option[String]) {

  def toIAVal(): List[IAVal] = List(
    new IAVal(stepCode.getOrElse("")), new IAVal(stepName.getOrElse("")), new IAVal(cityCode.getOrElse("")),
    new IAVal(city.getOrElse("")), new IAVal(siret.getOrElse("")), new IAVal(establishment.getOrElse("")),
    new IAVal(activityCode.getOrElse("")), new IAVal(activity.getOrElse("")), new IAVal(parameterCode.map(_.toDouble)),
    new IAVal(parameterName.getOrElse("")), new IAVal(result), new IAVal(comment.getOrElse("")))
}

object Flow_Emissions_Conv_Etablis {
  val parser: RowParser[Flow_Emissions_Conv_Etablis] =
    // Columns 1 to 10 are read as text, column 11 as a Double (the result) and column 12 as text
    // (the comment).
    get[Option[String]](1) ~ get[Option[String]](2) ~ get[Option[String]](3) ~ get[Option[String]](4) ~
      get[Option[String]](5) ~ get[Option[String]](6) ~ get[Option[String]](7) ~ get[Option[String]](8) ~
      get[Option[String]](9) ~ get[Option[String]](10) ~ get[Option[Double]](11) ~ get[Option[String]](12) map {
      // The binding order must match the get calls: parameterCode is column 9 and parameterName is
      // column 10.
      case stepCode ~ stepName ~ cityCode ~ city ~ siret ~ establishment ~ activityCode ~ activity ~ parameterCode ~
        parameterName ~ result ~ comment =>
        Flow_Emissions_Conv_Etablis(stepCode, stepName, cityCode, city, siret, establishment, activityCode, activity,
          parameterCode, parameterName, result, comment)
    }
}
