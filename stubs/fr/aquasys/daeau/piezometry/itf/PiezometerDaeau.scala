// Stand-in for the maker's private piezometry library: the piezometers (Anorm over conf/schema.sql).
package fr.aquasys.daeau.piezometry.itf

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.Piezometer
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerDaeau])
trait PiezometerDaeau {
  // The piezometers of the ids, or all of them.
  def getAll(ids: Option[Seq[Int]]): Seq[Piezometer]
  def getCodesFromCity(townCode: String): Seq[Piezometer]

  def find(id: Int): Option[Piezometer]

  // The piezometer of that BSS code.
  def find(code: String): Option[Piezometer]
}

class AnormPiezometerDaeau @Inject()(database: Database) extends PiezometerDaeau {

  def getAll(ids: Option[Seq[Int]]): Seq[Piezometer] = database.withConnection { implicit c =>
    ids match {
      case Some(Nil) => Nil
      case Some(list) => SQL"select * from piezometres where codepiezometre in ($list) order by codepiezometre".as(Piezometer.parser.*)
      case None => SQL"select * from piezometres order by codepiezometre".as(Piezometer.parser.*)
    }
  }

  def getCodesFromCity(townCode: String): Seq[Piezometer] = database.withConnection { implicit c =>
    SQL"select * from piezometres where codecommune = $townCode order by codepiezometre".as(Piezometer.parser.*)
  }

  def find(id: Int): Option[Piezometer] = database.withConnection { implicit c =>
    SQL"select * from piezometres where codepiezometre = $id".as(Piezometer.parser.singleOpt)
  }

  def find(code: String): Option[Piezometer] = database.withConnection { implicit c =>
    SQL"select * from piezometres where codebss = $code order by codepiezometre limit 1".as(Piezometer.parser.singleOpt)
  }
}
