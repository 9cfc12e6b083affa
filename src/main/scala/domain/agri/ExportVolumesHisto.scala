/*
 * Supports a multi-year volumes export fed by two queries. ExportVolumesHisto rows carry a point's
 * description with its volumes for one year, and ExportConsosHisto rows carry one point's
 * consumption in one year. Both types carry idExploitation, idInstallation and year, the keys for
 * pairing them. ExportVolumesHistoFormatted holds one line per point, repeating the first 24
 * fields of ExportVolumesHisto and taking the per-year cells as a ready-made ExportedData
 * sequence. Its getHeaders builds the matching header row for a year range; the two parsed types
 * have neither headers nor toExportData.
 */
package domain.agri

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.aquasys.daeau.export.ExportedData
import org.joda.time.DateTime

/**
 * One point of an exploitation with its volumes of one request year (year is None when the point has no volume in the
 * years asked): the 29 columns of the volumes query of AgriDao.getExportVolumesHisto.
 */
case class ExportVolumesHisto(idExploitation: Long, codification: Option[String], structureType: Option[String],
                              name: Option[String], siret: Option[String], idInstallation: Long, point: Option[String],
                              pointStartDate: Option[DateTime], pointEndDate: Option[DateTime], sampleType: Option[String],
                              sampleNature: Option[String], municipalityCode: Option[String], municipalityName: Option[String],
                              x: Option[Double], y: Option[Double], projectionType: Option[String],
                              cadastralParcel: Option[String], parcel: Option[String], section: Option[String],
                              watershed: Option[String], idUge: Option[String], nameUge: Option[String],
                              idUnderUge: Option[String], nameUnderUge: Option[String], year: Option[Int],
                              volumeAttributed: Option[Double], volumeAttributedLowWater: Option[Double],
                              volumeAuthorized: Option[Double], volumeAuthorizedLowWater: Option[Double])

/**
 * Holds the positional row parser for the volumes query.
 */
object ExportVolumesHisto {
  // Columns are read by position, in the order of the SQL select list.
  val parser: RowParser[ExportVolumesHisto] = {
    // Columns 1 and 6 are read as plain Long, so a null exploitation or installation id makes the
    // row fail. Columns 8 and 9 are read as DateTime, column 25 as Int, and columns 14, 15 and 26
    // to 29 as Double. Every other column is an optional String.
    get[Long](1) ~ get[Option[String]](2) ~ get[Option[String]](3) ~ get[Option[String]](4) ~ get[Option[String]](5) ~
      get[Long](6) ~ get[Option[String]](7) ~ get[Option[DateTime]](8) ~ get[Option[DateTime]](9) ~
      get[Option[String]](10) ~ get[Option[String]](11) ~ get[Option[String]](12) ~ get[Option[String]](13) ~
      get[Option[Double]](14) ~ get[Option[Double]](15) ~ get[Option[String]](16) ~ get[Option[String]](17) ~
      get[Option[String]](18) ~ get[Option[String]](19) ~ get[Option[String]](20) ~ get[Option[String]](21) ~
      get[Option[String]](22) ~ get[Option[String]](23) ~ get[Option[String]](24) ~ get[Option[Int]](25) ~
      get[Option[Double]](26) ~ get[Option[Double]](27) ~ get[Option[Double]](28) ~ get[Option[Double]](29) map {
      // Binds the names by position over the nested ~ pairs, matching the 29 columns of the select
      // list.
      case idExploitation ~ codification ~ structureType ~ name ~ siret ~ idInstallation ~ point ~ pointStartDate ~
        pointEndDate ~ sampleType ~ sampleNature ~ municipalityCode ~ municipalityName ~ x ~ y ~ projectionType ~
        cadastralParcel ~ parcel ~ section ~ watershed ~ idUge ~ nameUge ~ idUnderUge ~ nameUnderUge ~ year ~
        volumeAttributed ~ volumeAttributedLowWater ~ volumeAuthorized ~ volumeAuthorizedLowWater =>
        // Makes a positional constructor call in case class field order.
        ExportVolumesHisto(idExploitation, codification, structureType, name, siret, idInstallation, point,
          pointStartDate, pointEndDate, sampleType, sampleNature, municipalityCode, municipalityName, x, y,
          projectionType, cadastralParcel, parcel, section, watershed, idUge, nameUge, idUnderUge, nameUnderUge, year,
          volumeAttributed, volumeAttributedLowWater, volumeAuthorized, volumeAuthorizedLowWater)
    }
  }
}

/**
 * The consumption of one point of an exploitation in one year.
 */
case class ExportConsosHisto(year: Int, idExploitation: Long, idInstallation: Long, consos: Option[Double])

/**
 * Holds the row parser for the consumption query, which reads four columns by position.
 */
object ExportConsosHisto {
  /**
   * The year and both ids are required, so a null in columns 1 to 3 makes the row fail. Only the
   * consumption in column 4 may be null, which gives None.
   */
  val parser: RowParser[ExportConsosHisto] = get[Int](1) ~ get[Long](2) ~ get[Long](3) ~ get[Option[Double]](4) map {
    case year ~ idExploitation ~ idInstallation ~ consos => ExportConsosHisto(year, idExploitation, idInstallation, consos)
  }
}

/**
 * A row of the volumes history: the 24 columns describing the point, then the cells of each year (five per year).
 */
case class ExportVolumesHistoFormatted(idExploitation: Long, codification: Option[String], structureType: Option[String],
                                       name: Option[String], siret: Option[String], idInstallation: Long,
                                       point: Option[String], pointStartDate: Option[DateTime],
                                       pointEndDate: Option[DateTime], sampleType: Option[String],
                                       sampleNature: Option[String], municipalityCode: Option[String],
                                       municipalityName: Option[String], x: Option[Double], y: Option[Double],
                                       projectionType: Option[String], cadastralParcel: Option[String],
                                       parcel: Option[String], section: Option[String], watershed: Option[String],
                                       idUge: Option[String], nameUge: Option[String], idUnderUge: Option[String],
                                       nameUnderUge: Option[String], yearsData: Seq[ExportedData]) {

  /**
   * Emits the 24 point cells, then appends yearsData unchanged. Both ids are always present, as
   * Some of their decimal text, and the two point dates are formatted dd/MM/yyyy. The result has
   * 24 + yearsData.size cells. These line up with getHeaders(startYear, endYear) only if yearsData
   * holds five cells per year of the range, in header order.
   */
  def toExportData: Seq[ExportedData] = Seq(
    ExportedData(Some(idExploitation.toString)),
    ExportedData(codification),
    ExportedData(structureType),
    ExportedData(name),
    ExportedData(siret),
    ExportedData(Some(idInstallation.toString)),
    ExportedData(point),
    ExportedData(pointStartDate.map(_.toString("dd/MM/yyyy"))),
    ExportedData(pointEndDate.map(_.toString("dd/MM/yyyy"))),
    ExportedData(sampleType),
    ExportedData(sampleNature),
    ExportedData(municipalityCode),
    ExportedData(municipalityName),
    ExportedData(x.map(_.toString)),
    ExportedData(y.map(_.toString)),
    ExportedData(projectionType),
    ExportedData(cadastralParcel),
    ExportedData(parcel),
    ExportedData(section),
    ExportedData(watershed),
    ExportedData(idUge),
    ExportedData(nameUge),
    ExportedData(idUnderUge),
    ExportedData(nameUnderUge)
  ) ++ yearsData
}

/**
 * The header count is 24 plus five per year. A range of three years, startYear to startYear + 2,
 * gives 24 + 15 = 39 titles, and startYear equal to endYear gives 29. If startYear is greater than
 * endYear the range is empty and only the 24 point titles remain.
 */
object ExportVolumesHistoFormatted {

  // The 24 point columns, then for each year from startYear to endYear the five columns in the order of the cells.
  def getHeaders(startYear: Int, endYear: Int): Seq[String] = Seq("ID_Exploitation", "ID_Usager", "Type_Usager",
    "Nom_Usager", "SIRET", "ID_Installation", "ID_Point_Prélèvement", "Date_Début_Point", "Date_Fin_Point",
    "Type_Prélèvement", "Nature_Prélèvement", "Code_INSEE_Commune", "NOM_Commune", "X", "Y", "Type de projection",
    "Code_Parcelle", "Parcelle", "Section", "BV", "ID_UG", "Libellé_UG", "ID_SUG", "Libellé_SUG") ++
    (startYear to endYear).flatMap(year => Seq(s"Volume_Consommé_$year", s"Volume_Attribué_$year",
      s"Volume_Attribué_Étiage_$year", s"Volume_Autorisé_$year", s"Volume_Autorisé_Étiage_$year"))
}
