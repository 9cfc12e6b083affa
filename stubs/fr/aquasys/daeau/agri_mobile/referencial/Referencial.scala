// Stand-in for the maker's private data library: the agricultural referentials (tank types, irrigation modes).
package fr.aquasys.daeau.agri_mobile.referencial

package irrigations.model {

  import anorm.{Macro, RowParser}

  case class TypeIrrigation(id: Long, name: Option[String])

  object TypeIrrigation {
    val parser: RowParser[TypeIrrigation] = Macro.parser[TypeIrrigation]("id", "nom")
  }
}

package tank {

  import anorm.SqlParser.scalar
  import anorm.SqlStringInterpolation
  import com.google.inject.ImplementedBy
  import javax.inject.Inject
  import play.api.db.Database

  @ImplementedBy(classOf[AnormAgriTankDao])
  trait AgriTankDao {
    def getTankTypeName(id: Int): Option[String]
  }

  class AnormAgriTankDao @Inject()(database: Database) extends AgriTankDao {
    def getTankTypeName(id: Int): Option[String] = database.withConnection { implicit c =>
      SQL"select nom from agri_retenues_types where id = $id".as(scalar[String].singleOpt)
    }
  }
}
