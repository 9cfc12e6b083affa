// Stand-in for the maker's private agri library: a usage requested on a sampling point (row of agri_prel_usages_previ).
package fr.aquasys.daeau.agri_mobile.links.declaration.installation.usage

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

case class InstallationUsageProvisional(idProvisionalUsage: Long, idExploitation: Option[Long], idInstallation: Option[Long],
                                        idUsage: Option[Long], requestedYear: Option[Int], area: Option[Double],
                                        requestedVolume: Option[Double], lowWaterVolume: Option[Double],
                                        irrigationMode: Option[Long] = None, comment: Option[String] = None)

object InstallationUsageProvisional {
  implicit val format: Format[InstallationUsageProvisional] = Json.format[InstallationUsageProvisional]

  val parser: RowParser[InstallationUsageProvisional] =
    get[Long]("idusageprevi") ~ get[Option[Long]]("idexploitation") ~ get[Option[Long]]("codeinstallation") ~
      get[Option[Long]]("idusage") ~ get[Option[Int]]("anneedemande") ~ get[Option[Double]]("surface") ~
      get[Option[Double]]("volumedemandeannuel") ~ get[Option[Double]]("volumeetiage") ~ get[Option[Long]]("modeirrigation") ~
      get[Option[String]]("commentaire") map {
      case id ~ idExploitation ~ idInstallation ~ idUsage ~ year ~ area ~ volume ~ lowWater ~ irrigationMode ~ comment =>
        InstallationUsageProvisional(id, idExploitation, idInstallation, idUsage, year, area, volume, lowWater, irrigationMode, comment)
    }
}
