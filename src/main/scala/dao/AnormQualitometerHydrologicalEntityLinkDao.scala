/*
 * Reads the links from quality stations to hydrological entities, with each entity's name, for one
 * station or for all.
 */
package dao

import anorm.SqlStringInterpolation
import dao.itf.QualitometerHydrologicalEntityDao
import javax.inject.Inject
import model.QualitometerHydrologicalEntityLink
import play.api.db.Database

class AnormQualitometerHydrologicalEntityLinkDao @Inject()(database: Database) extends QualitometerHydrologicalEntityDao {

  /**
   * The two queries share this text, which #$ pastes in raw. The left join keeps links whose
   * entity is missing, and the name is then null.
   */
  private val select = "select l.codequalitometre, l.codeentite, e.nom, l.pk from lien_qualito_entites_hydrologiques l " +
    "left join entites_hydrologiques e on e.code = l.codeentite"

  override def find(idStation: Double): Seq[QualitometerHydrologicalEntityLink] = database.withConnection { implicit c =>
    // The Double id is cut to an Int before binding.
    SQL"#$select where l.codequalitometre = ${idStation.toInt} order by l.codeentite".as(QualitometerHydrologicalEntityLink.parser.*)
  }

  override def getAll(): Seq[QualitometerHydrologicalEntityLink] = database.withConnection { implicit c =>
    SQL"#$select order by l.codequalitometre, l.codeentite".as(QualitometerHydrologicalEntityLink.parser.*)
  }
}
