// Stand-in for the maker's calculation service client; the service cannot run here, so it answers a table computed from the inputs.
package fr.aquasys.daeau.iaeau

import fr.aquasys.daeau.iaeau.model.{AquasysData, AquasysDataColumn, IAVal}
import play.api.libs.json._

class IAEauCallUtil {

  // One table per asked output: for each numeric column of each input table, its file, name, row count and sum.
  def callIAEau(modelName: String, input: JsObject, user: String, module: String, jobExecutionId: Option[Long]): Seq[AquasysData] = {
    val columns = Seq("fichier" -> "text", "colonne" -> "text", "lignes" -> "integer", "somme" -> "number").zipWithIndex
      .map { case ((name, format), i) => AquasysDataColumn(i + 1, name, format, None, i + 1) }
    val rows = (input \ "inputs").as[Seq[JsObject]].flatMap { table =>
      val data = (table \ "data").as[Seq[Seq[JsValue]]]
      (table \ "columns").as[Seq[AquasysDataColumn]].filter(c => c.dataFormat == "number" || c.dataFormat == "integer").map { c =>
        val values = data.flatMap(_.lift(c.column - 1)).collect { case JsNumber(n) => n.toDouble }
        List(new IAVal((table \ "fileName").asOpt[String].getOrElse("")), new IAVal(c.name),
          new IAVal(Some(data.size.toDouble)), new IAVal(Some(values.sum)))
      }
    }
    (input \ "outputsToTake").as[Seq[Int]].map(node => AquasysData(node, Some(columns.size), columns, rows, Some(modelName + ".csv")))
  }
}
