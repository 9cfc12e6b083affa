/*
 * Handles bassins_versants rows, keyed by codebv. purge, replace and getCountDelete all go through
 * the same list of tables that refer to a watershed. Every id arrives as a Double and is cut to a
 * Long before binding.
 */
package dao

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import dao.itf.WatershedDao
import javax.inject.Inject
import model.Watershed
import play.api.db.Database

/**
 * The watersheds (bassins_versants); the sampling points (agri_prel), piezometers and qualitometers refer to them
 * by codebv.
 */
class AnormWatershedDao @Inject()(database: Database) extends WatershedDao {

  /**
   * Adding a table here extends purge, replace and getCountDelete together. Each table must have a
   * codebv column, since its name goes into the SQL text as is.
   */
  private val referringTables = Seq("agri_prel", "piezometres", "qualitometres")

  /**
   * None both when the watershed is missing and when its name is null.
   */
  override def getName(id: Double): Option[String] = get(id).flatMap(_.name)

  override def get(id: Double): Option[Watershed] = database.withConnection { implicit c =>
    // toLong truncates, so 3.9 looks up watershed 3.
    SQL"select codebv, nom from bassins_versants where codebv = ${id.toLong}".as(Watershed.parser.singleOpt)
  }

  override def getAll(): Seq[Watershed] = database.withConnection { implicit c =>
    SQL"select codebv, nom from bassins_versants order by codebv".as(Watershed.parser.*)
  }

  override def getCount(): Int = database.withConnection { implicit c =>
    SQL"select count(*) from bassins_versants".as(scalar[Int].single)
  }

  override def update(watershed: Watershed): Int = database.withConnection { implicit c =>
    SQL"update bassins_versants set nom = ${watershed.name} where codebv = ${watershed.id}".executeUpdate()
  }

  override def create(watershed: Watershed): Option[Long] = database.withConnection { implicit c =>
    // returning codebv yields the stored key, so the result is Some(id) when the row is written.
    SQL"insert into bassins_versants (codebv, nom) values (${watershed.id}, ${watershed.name}) returning codebv"
      .as(scalar[Long].singleOpt)
  }

  // Deletes the watersheds that nothing refers to.
  override def purge(): Int = database.withConnection { implicit c =>
    // Builds one NOT IN clause per table, joined with "and". For example: codebv not in (select
    // codebv from agri_prel where codebv is not null) and the same for piezometres and
    // qualitometres. The null filter matters, since a null in a NOT IN list would match no row.
    SQL"delete from bassins_versants where #${referringTables.map(t => s"codebv not in (select codebv from $t where codebv is not null)").mkString(" and ")}"
      .executeUpdate()
  }

  // Points what refers to one watershed at another.
  override def replace(code: Double, newCode: Double): Int = database.withTransaction { implicit c =>
    // The three updates run in one transaction and the counts are summed, for example 4 + 1 + 0 =
    // 5. The old watershed row is not deleted.
    referringTables.map(t => SQL"update #$t set codebv = ${newCode.toLong} where codebv = ${code.toLong}".executeUpdate()).sum
  }

  override def delete(code: Double): Int = database.withConnection { implicit c =>
    // Removes the row even if tables still refer to it. getCountDelete tells whether any do.
    SQL"delete from bassins_versants where codebv = ${code.toLong}".executeUpdate()
  }

  // What still refers to the watershed.
  override def getCountDelete(code: Double): Int = database.withConnection { implicit c =>
    // One count query per table, summed, so 0 means no table refers to the watershed.
    referringTables.map(t => SQL"select count(*) from #$t where codebv = ${code.toLong}".as(scalar[Int].single)).sum
  }
}
