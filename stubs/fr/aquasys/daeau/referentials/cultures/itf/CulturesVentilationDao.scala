// Stand-in for the maker's private referential library: the DAO of the cultures' ventilations (Anorm over conf/schema.sql).
package fr.aquasys.daeau.referentials.cultures.itf

import java.sql.Connection

import anorm.SqlStringInterpolation
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.cultures.model.CultureVentilation

@ImplementedBy(classOf[AnormCulturesVentilationDao])
trait CulturesVentilationDao {
  def getAllWC(implicit c: Connection): Seq[CultureVentilation]
}

class AnormCulturesVentilationDao extends CulturesVentilationDao {
  def getAllWC(implicit c: Connection): Seq[CultureVentilation] =
    SQL"select * from agri_cultures_ventilations order by idculture, mois".as(CultureVentilation.parser.*)
}
