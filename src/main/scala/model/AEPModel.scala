/*
 * Maps one row of the AEP export query into AEPModel. Macro.parser binds each constructor
 * parameter, in declaration order, to the column named at the same position in its list.
 */
package model

import anorm.{Macro, RowParser}

/**
 * A qualitometer of a drinking water (AEP) production: its production unit, sector, installation and
 * distribution unit, its description, water mass, first network, contact, owner and operator (with the
 * operator's contract), and the dates and number of its operations. Dates are text (dd/MM/yyyy).
 */
case class AEPModel(productionName: Option[String], productionId: Option[String], sectorName: Option[String],
                    sectorId: Option[Double], installationName: Option[String], installationId: Option[String],
                    distributionName: Option[String], distributionId: Option[String], codeQualito: String,
                    codeBss: String, name: Option[String], natureCode: Option[Int], natureLabel: Option[String],
                    stationType: Option[String], creation: Option[String], close: Option[String], x: Option[Double],
                    y: Option[Double], altitude: Option[Double], projectionCode: Option[Int],
                    projectionName: Option[String], comment: Option[String], location: Option[String],
                    startDepth: Option[Double], endDepth: Option[Double], stateCode: Option[Int],
                    finality: Option[String], townCode: Option[String], townName: Option[String],
                    waterMassName: Option[String], waterMassCode: Option[String], networkName: Option[String],
                    networkCode: Option[Int], contactCode: Option[Int], contactName: Option[String],
                    ownerName: Option[String], ownerCode: Option[Int], operatorName: Option[String],
                    operatorCode: Option[Int], contactNumber: Option[String], operationStartDate: Option[String],
                    operationEndDate: Option[String], numberOperation: Option[Long])

object AEPModel {
  /**
   * The list must hold exactly one name per field, in the case class order. Swapping two names
   * binds the wrong column without error whenever their types match, for example nature_code and
   * projection_code, which are both Option[Int]. codequalitometre and codebss feed non-optional
   * Strings, so a NULL in either one fails the row. count_operation is read as a Long.
   */
  val parser: RowParser[AEPModel] = Macro.parser[AEPModel]("production_nom", "production_identifiant", "secteur_nom",
    "secteur_identifiant", "installation_nom", "installation_identifiant", "distribution_nom", "distribution_identifiant",
    "codequalitometre", "codebss", "nom", "nature_code", "nature_libelle", "type_station", "datecreation",
    "datefermeture", "x", "y", "altitude", "projection_code", "projection_nom", "commentaires", "localisation",
    "prof_debut", "prof_fin", "codeetat", "finalite", "codecommune", "nom_commune", "masse_eau_nom", "masse_eau_code",
    "reseau_nom", "reseau_code", "contact_code", "contact_nom", "proprietaire_nom", "proprietaire_code",
    "exploitant_nom", "exploitant_code", "numero_contrat", "date_debut_operation", "date_fin_operation",
    "count_operation")
}
