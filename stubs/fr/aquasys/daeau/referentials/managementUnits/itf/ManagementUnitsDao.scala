// Stand-in for the maker's private data library: management units (aep_uge) and their DAO.
package fr.aquasys.daeau.referentials.managementUnits.itf

import anorm.{Macro, RowParser, SqlStringInterpolation}
import com.google.inject.ImplementedBy
import javax.inject.Inject
import play.api.db.Database

case class ManagementUnit(managementCode: Long, name: Option[String])

object ManagementUnit {
  val parser: RowParser[ManagementUnit] = Macro.parser[ManagementUnit]("codeuge", "nom")
}

@ImplementedBy(classOf[AnormManagementUnitsDao])
trait ManagementUnitsDao {
  def getAllManagementUnits: Seq[ManagementUnit]
}

class AnormManagementUnitsDao @Inject()(database: Database) extends ManagementUnitsDao {
  def getAllManagementUnits: Seq[ManagementUnit] = database.withConnection { implicit c =>
    SQL"select codeuge, nom from aep_uge order by codeuge".as(ManagementUnit.parser.*)
  }
}
