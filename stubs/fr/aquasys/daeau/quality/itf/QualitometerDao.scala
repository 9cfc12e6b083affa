// Stand-in for the maker's private quality library: the quality stations (Anorm over conf/schema.sql).
package fr.aquasys.daeau.quality.itf

import anorm.{SqlParser, SqlStringInterpolation, ~}
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.domain.{QualitometerWithLinks, StationNetworkLink}
import fr.aquasys.daeau.quality.model.{Qualitometer, QualitometerLight}
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormQualitometerDao])
trait QualitometerDao {
  def getWithLinks(id: Int): Option[QualitometerWithLinks]
  def get(id: Int): Option[Qualitometer]
  // The qualitometer of that BSS code.
  def get(code: String): Option[Qualitometer]
  def getCodesFromCity(townCode: String): Seq[QualitometerLight]
}

class AnormQualitometerDao @Inject()(database: Database) extends QualitometerDao {

  def getWithLinks(id: Int): Option[QualitometerWithLinks] = database.withConnection { implicit c =>
    SQL"select * from qualitometres where codequalitometre = $id".as(QualitometerWithLinks.parser.singleOpt).map { q =>
      val networks = SQL"select codereseau from lien_qualito_reseaux where codequalitometre = $id order by codereseau"
        .as(SqlParser.double("codereseau").*)
      q.copy(link_networks = Some(networks.map(n => StationNetworkLink(Some(n)))))
    }
  }

  def get(id: Int): Option[Qualitometer] = database.withConnection { implicit c =>
    SQL"select * from qualitometres where codequalitometre = $id".as(Qualitometer.parser.singleOpt)
  }

  def get(code: String): Option[Qualitometer] = database.withConnection { implicit c =>
    SQL"select * from qualitometres where codebss = $code order by codequalitometre limit 1".as(Qualitometer.parser.singleOpt)
  }

  def getCodesFromCity(townCode: String): Seq[QualitometerLight] = database.withConnection { implicit c =>
    SQL"select codequalitometre, codebss from qualitometres where codecommune = $townCode order by codequalitometre"
      .as((SqlParser.double("codequalitometre") ~ SqlParser.str("codebss")).map { case id ~ code => QualitometerLight(id, code) }.*)
  }
}
