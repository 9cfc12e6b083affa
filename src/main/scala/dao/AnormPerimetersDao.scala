package dao

import anorm._
import dao.itf.PerimetersDao
import domain.perimeters.{Perimeter, PerimeterParcel, PerimetersFolder}
import javax.inject.Inject
import play.api.db.Database

/**
 * The Database is injected implicitly, and each method opens one connection for its single query
 * and releases it when the block ends.
 */
class AnormPerimetersDao @Inject()(implicit database: Database) extends PerimetersDao {

  /**
    * Get perimeters folders information by their id
    * @param folderId the perimeter folder id
    * @return perimeters folder data as a PerimetersFolder object
    */
  override def getFolderById(folderId: Int)
  : PerimetersFolder = {
    database.withConnection { implicit c =>
      // single needs exactly one row, so a folder id with no row or several rows throws rather
      // than giving an empty folder. Coalesce turns NULL into '' so the parser always reads
      // strings.
      SQL"""
                SELECT
                    coalesce(acd.nomcaptage, '') nomDossier,
                    coalesce(acd.libellecommune, '') DenominationCommune
                FROM aep_captages_dossiers acd
            WHERE acd.iddossier = $folderId
        """.as(PerimetersFolder.parser.single)
    }
  }

  /**
    * Get a perimeter by its id
    * @param folderId the perimeters folder id
    * @param perimeterId the perimeter id
    * @return Some(Perimeter), the corresponding Perimeter, None otherwise
    */
  override def getPerimeterById(folderId: Int,
                                perimeterId: Int)
  : Option[Perimeter] = {
    database.withConnection { implicit c =>
      // The left join keeps a perimeter that has no parcels, and its total then comes back as ''.
      // For example, parcels of 120 and 80 in one perimeter give totalsurface "200". With
      // singleOpt, no row gives None.
      SQL"""select
                 coalesce(acdp.nomperimetre, '') nomperimetre,
                 coalesce(cast(parcelsSurfaces.totalsurface as varchar), '') totalsurface
             from aep_captages_dossiers_perimetres acdp
             left join (select sum(acdpa.surface) totalsurface, acdpa.iddossier, acdpa.idperimetre
                        from aep_captages_dossiers_parcelles acdpa
                        group by acdpa.iddossier, acdpa.idperimetre
                        ) parcelsSurfaces on parcelsSurfaces.iddossier = acdp.iddossier and parcelsSurfaces.idperimetre = acdp.idperimetre
             where acdp.iddossier = $folderId and acdp.idperimetre = $perimeterId
             group by acdp.nomperimetre, parcelsSurfaces.totalsurface;""".as(Perimeter.parser.singleOpt)
    }
  }

  /**
    * Get all the parcels and their information within a perimeters folder
    * and optionally a given perimeter
    * @param folderId the perimeters folder id
    * @param perimeterId the perimeter id (optional)
    * @return a Sequence of PerimeterParcel objects
    */
  override def getFolderStateParcels(folderId: Int,
                                     perimeterId: Option[Int] = None)
  : Seq[PerimeterParcel] = {
    database.withConnection { implicit c =>
      // With no perimeter id this fragment is empty, so only the folder filter applies and parcels
      // of every perimeter are returned.
      val request : String = {
        if (perimeterId.isDefined) {
          "and acdp.idperimetre = " + perimeterId.get
        } else { "" }
      }

      // The #$ interpolation splices request in as SQL text, while $folderId is bound. Distinct
      // drops identical rows that the left joins can repeat.
      SQL"""select distinct coalesce(comm.nom, '') commune,
                coalesce(acdp.codecommune, '') codecommune,
                coalesce(acdpe.nomperimetre, '') perimetre,
                coalesce(acdp.section, '') section,
                coalesce(acdp.parcelle, '') numero,
                coalesce(acdp.subdivision, '') subdi,
                coalesce(acdp.adresse, '') lieudit,
                coalesce(cast(acdp.surface as varchar), '') surface,
                coalesce(acdp.classeterre, '') ct,
                coalesce(cast(acdpe.typeperimetre as varchar), '') typeperimetre,
                coalesce(cast(acdpg.comptecommunal as varchar), '') comptepropriete
            FROM aep_captages_dossiers_parcelles acdp
                     LEFT JOIN communes comm ON comm.codecommune = acdp.codecommune
                     LEFT JOIN aep_captages_dossiers_perimetres acdpe ON acdpe.iddossier = acdp.iddossier AND acdpe.idperimetre = acdp.idperimetre
                     left join aep_captages_dossiers_proprio_group acdpg on acdpg.idgroupe = acdp.idgroupe and acdpg.codecommune = acdp.codecommune
            WHERE acdp.iddossier = $folderId #$request
            order by perimetre, section, numero;""".as(PerimeterParcel.parser.*)
    }
  }
}
