// Stand-in for the maker's private quality library: the substrate covers and micro-samplings of a hydrobiological operation.
package fr.aquasys.daeau.quality.model.hydrobio

import anorm.{Macro, RowParser}

case class OperationCover(substrateCode: Option[String], shoreCover: Option[Double], channelCover: Option[Double],
                          cover: Option[Double], intermediateCover: Option[Double])

object OperationCover {
  val parser: RowParser[OperationCover] = Macro.parser[OperationCover]("codesubstrat", "recouvrementberge",
    "recouvrementchenal", "recouvrement", "recouvrementintermediaire")
}

case class OperationSample(sampleCode: Option[String], substrateCode: Option[String], speedClass: Option[Double],
                           material: Option[String], phase: Option[Double], waterHeight: Option[Double],
                           sealing: Option[Double], stability: Option[Int], vegetation: Option[String])

object OperationSample {
  val parser: RowParser[OperationSample] = Macro.parser[OperationSample]("codeprelevement", "codesubstrat",
    "classevitesse", "materiel", "phase", "hauteureau", "colmatage", "stabilite", "vegetation")
}
