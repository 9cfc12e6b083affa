// Stand-in for the maker's private quality library: a hydrobiological operation of a station and its taxa list.
package fr.aquasys.daeau.quality.model

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

case class HydrobioOperation(id: Double, dateStart: Option[DateTime], producer: Option[Double], determiner: Option[Double],
                             support: Option[Double], point: Option[Double], length: Option[Double],
                             averageWidth: Option[Double], comment: Option[String], resultComment: Option[String])

object HydrobioOperation {
  val parser: RowParser[HydrobioOperation] = Macro.parser[HydrobioOperation]("codeoperation", "datedebut", "codeproducteur",
    "codedeterminateur", "supportbiologique", "codepoint", "longueur", "largeurmoyenne", "commentaire", "commentaireresultat")
}

// The counts of one taxon: phases A, B, C, C' and the twelve micro-samplings.
case class QualitometerOperationList(taxon: Option[String], enumerationA: Option[Int], enumerationB: Option[Int],
                                     enumerationC: Option[Int], enumerationC2: Option[Int], enumerationP1: Option[Int],
                                     enumerationP2: Option[Int], enumerationP3: Option[Int], enumerationP4: Option[Int],
                                     enumerationP5: Option[Int], enumerationP6: Option[Int], enumerationP7: Option[Int],
                                     enumerationP8: Option[Int], enumerationP9: Option[Int], enumerationP10: Option[Int],
                                     enumerationP11: Option[Int], enumerationP12: Option[Int])

object QualitometerOperationList {
  val parser: RowParser[QualitometerOperationList] = Macro.parser[QualitometerOperationList]("codetaxon",
    "denombrementa", "denombrementb", "denombrementc", "denombrementc2", "denombrementp1", "denombrementp2",
    "denombrementp3", "denombrementp4", "denombrementp5", "denombrementp6", "denombrementp7", "denombrementp8",
    "denombrementp9", "denombrementp10", "denombrementp11", "denombrementp12")
}
