// Stand-in for the maker's private data library: equipment (mat_divers), pumps, counters, chronicles and equipment types.
package fr.aquasys.daeau.materiel

package domain.model {

  import anorm.{Macro, RowParser}
  import org.joda.time.DateTime

  case class MaterielChronicle(idMat: Long, measureType: Int, measureDate: Option[DateTime], value: Option[Double])

  object MaterielChronicle {
    val parser: RowParser[MaterielChronicle] = Macro.parser[MaterielChronicle]("idmateriel", "typemesure", "datemesure", "mesure")
  }

  package variousMateriel {
    case class VariousMateriel(id: Int, code: Option[String], administrator: Option[Int], isShared: Option[Boolean],
                               comment: Option[String], serialNumber: Option[String], materielType: Option[Int])

    object VariousMateriel {
      val parser: RowParser[VariousMateriel] = Macro.parser[VariousMateriel]("id", "code", "codegestionnaire", "partage",
        "commentaire", "noserie", "type")
    }
  }

  package pump {
    case class Pump(id: Int, operatingFlow: Option[Double], maxFlow: Option[Double], pumpType: Option[Int],
                    category: Option[Int], isRented: Option[Boolean])

    object Pump {
      val parser: RowParser[Pump] = Macro.parser[Pump]("id", "debitfonctionnement", "debitmaxi", "typepompe",
        "categoriepompe", "enlocation")
    }
  }

  package counter {
    // A counter's id is the column codeinstallation of mat_comptages.
    case class Counter(id: Int, brand: Option[String], readingCoefficient: Option[Double], counterType: Option[Int],
                       installationDate: Option[DateTime], revisionDate: Option[DateTime])

    object Counter {
      val parser: RowParser[Counter] = Macro.parser[Counter]("codeinstallation", "marque", "coefflecture", "typecompteur",
        "datepose", "daterevision")
    }
  }
}

package itf.variousMateriel {

  import anorm.SqlParser.scalar
  import anorm.SqlStringInterpolation
  import com.google.inject.ImplementedBy
  import javax.inject.Inject
  import play.api.db.Database

  @ImplementedBy(classOf[AnormVariousMaterielTypeDao])
  trait VariousMaterielTypeDao {
    def getName(id: Int): Option[String]
  }

  class AnormVariousMaterielTypeDao @Inject()(database: Database) extends VariousMaterielTypeDao {
    def getName(id: Int): Option[String] = database.withConnection { implicit c =>
      SQL"select nom from mat_divers_types where id = $id".as(scalar[String].singleOpt)
    }
  }
}
