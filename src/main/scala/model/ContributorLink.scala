/*
 * Lets StationBookmarkBuilder.addContributors treat piezometer and qualitometer contributor links
 * alike through one trait. Each concrete class adds idStation and has an Anorm parser over the
 * same fifteen column names, bound to its fields by position.
 */
package model

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

/**
 * The link of a station to a contributor (typeintervenant: its role at the station) over a period, with the
 * contributor's name, SIRET, address and phones.
 */
trait ContributorLink {
  /**
   * Each abstract member is implemented by the case class field of the same name. contributorType
   * is the role code that addContributors appends to its keys; codes 1 to 4 also get dedicated
   * keys there.
   */
  def idContributor: Int
  def contributorType: Option[Int]
  def startDate: Option[DateTime]
  def endDate: Option[DateTime]
  def name: Option[String]
  def siret: Option[String]
  def address: Option[String]
  def postalCode: Option[String]
  def cityCode: Option[String]
  def phone: Option[String]
  def phone2: Option[String]
  def mobile: Option[String]
  def fax: Option[String]
  def email: Option[String]
}

/**
 * idStation is not a member of the trait, so code that works through ContributorLink cannot tell
 * which station a link belongs to.
 */
case class PiezometerContributorLink(idStation: Int, idContributor: Int, contributorType: Option[Int],
                                     startDate: Option[DateTime], endDate: Option[DateTime], name: Option[String],
                                     siret: Option[String], address: Option[String], postalCode: Option[String],
                                     cityCode: Option[String], phone: Option[String], phone2: Option[String],
                                     mobile: Option[String], fax: Option[String], email: Option[String]) extends ContributorLink

object PiezometerContributorLink {
  /**
   * Names pair with constructor parameters by position: codestation gives idStation,
   * codeintervenant gives idContributor, typeintervenant gives contributorType, and rue gives
   * address.
   */
  val parser: RowParser[PiezometerContributorLink] = Macro.parser[PiezometerContributorLink](
    "codestation", "codeintervenant", "typeintervenant", "datedebut", "datefin", "nom", "siret",
    "rue", "codepostal", "codecommune", "telephone", "telephone2", "portable", "fax", "email")
}

/**
 * This class has the same fields, columns and order as PiezometerContributorLink; only the type
 * differs.
 */
case class QualitometerContributorLinkOutput(idStation: Int, idContributor: Int, contributorType: Option[Int],
                                             startDate: Option[DateTime], endDate: Option[DateTime], name: Option[String],
                                             siret: Option[String], address: Option[String], postalCode: Option[String],
                                             cityCode: Option[String], phone: Option[String], phone2: Option[String],
                                             mobile: Option[String], fax: Option[String], email: Option[String])
  extends ContributorLink

object QualitometerContributorLinkOutput {
  val parser: RowParser[QualitometerContributorLinkOutput] =
    Macro.parser[QualitometerContributorLinkOutput](
    "codestation", "codeintervenant", "typeintervenant", "datedebut", "datefin", "nom", "siret",
    "rue", "codepostal", "codecommune", "telephone", "telephone2", "portable", "fax", "email")
}
