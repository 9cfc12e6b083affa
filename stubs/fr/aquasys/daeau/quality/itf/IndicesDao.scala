// Stand-in for the maker's private quality library: the indices of the qualitometers (Anorm over conf/schema.sql).
package fr.aquasys.daeau.quality.itf

import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.domain.input.SearchIndicesInput
import fr.aquasys.daeau.quality.model.Qualitometer
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

// An index result (parameter: its parameter code) at a date.
case class Indice(startDate: Option[DateTime], result: Option[Double], status: Option[String],
                  qualification: Option[String], parameter: Option[String])

object Indice {
  val parser: RowParser[Indice] = Macro.parser[Indice]("datedebut", "resultat", "statut", "qualification", "codeparametre")
}

@ImplementedBy(classOf[AnormIndicesDao])
trait IndicesDao {
  def searchIndices(input: SearchIndicesInput, qualitometers: Seq[Qualitometer]): Seq[Indice]
}

class AnormIndicesDao @Inject()(database: Database) extends IndicesDao {
  def searchIndices(input: SearchIndicesInput, qualitometers: Seq[Qualitometer]): Seq[Indice] =
    if (qualitometers.isEmpty || input.indiceList.exists(_.isEmpty)) Nil
    else database.withConnection { implicit c =>
      val ids = qualitometers.map(_.id.toInt)
      val all = input.indiceList.isEmpty
      val codes = input.indiceList.getOrElse(Seq(""))
      SQL"""select datedebut, resultat, statut, qualification, codeparametre from qualitometres_indices
            where codequalitometre in ($ids) and ($all or codeparametre in ($codes))
            order by datedebut, codeparametre""".as(Indice.parser.*)
    }
}
