/*
 * Turns one wide database row describing a water-withdrawal point into an export record with
 * matching column headers. The companion parser reads 85 positional columns into InstallationFull.
 * toExportedData turns each field into a text value with a type tag, and getHeaders supplies the
 * labels for those values. The parser positions, the case class fields, the exported entries and
 * the header labels all follow one order, and an export lines up value and title purely by index.
 * Adding, dropping or moving a column therefore means editing all four lists at the same position,
 * or values land under the wrong heading without any error.
 */
package domain.edition.installation

import anorm.{RowParser, SqlParser, ~}
import fr.aquasys.daeau.export.ExportedData

/**
 * One flat record per row, grouped in order: point identity and location, parcel, owner contact,
 * withdrawal context, flows and volumes, works, retention, pump and counter. Every field is
 * optional because each parser column is read as an Option, so a SQL NULL becomes None instead of
 * failing the row. Only coordinates, flows, depths, capacity, margin height and the reading
 * coefficient are Double, and the two volumes are Long. Every date-like field is kept as the raw
 * string the query returned.
 */
case class InstallationFull (
                              pointCode: Option[String],
                              pointUgeName: Option[String],
                              pointUgeId: Option[String],
                              pointSubUgeName: Option[String],
                              pointSubUgeId: Option[String],
                              pointType: Option[String],
                              exploitation: Option[String],
                              interlocutorNumber: Option[String],
                              pointName: Option[String],
                              pointCity: Option[String],
                              pointINSEE: Option[String],
                              pointLocation: Option[String],
                              pointCodeAE: Option[String],
                              pointX: Option[Double],
                              pointY: Option[Double],
                              projection: Option[String],
                              section: Option[String],
                              parcel: Option[String],
                              parcelCode: Option[String],
                              ownerName: Option[String],
                              ownerCity: Option[String],
                              ownerINSEE: Option[String],
                              ownerPostalCode: Option[String],
                              ownerAddress: Option[String],
                              ownerComplAddress: Option[String],
                              ownerMail: Option[String],
                              ownerPhone: Option[String],
                              ownerPhone2: Option[String],
                              ownerMobile: Option[String],
                              ownerFax: Option[String],
                              ownerBirthday: Option[String],
                              prelType: Option[String],
                              prelNature: Option[String],
                              prelWatershed: Option[String],
                              prelAquifer: Option[String],
                              prelEntHydroName: Option[String],
                              prelEntHydroId: Option[String],
                              prelBDCarthageName: Option[String],
                              prelBDCarthageId: Option[String],
                              prelZRE: Option[String],
                              prelMiocene: Option[String],
                              prelDroughtSector: Option[String],
                              reserveFlow: Option[Double],
                              referencialVolume: Option[Long],
                              annualHebdoVolume: Option[Long],
                              PAM: Option[String],
                              PP: Option[String],
                              ouvrDepth: Option[Double],
                              ouvrRealDate: Option[String],
                              ouvrDeclDate: Option[String],
                              ouvrRecNum: Option[String],
                              ouvrRecDate: Option[String],
                              ouvrCimentation: Option[String],
                              ouvrMargBeton: Option[String],
                              ouvrProtecHead: Option[String],
                              ouvrMargHeigth: Option[Double],
                              retId: Option[String],
                              retType: Option[String],
                              retCapacity: Option[Double],
                              retFlow: Option[Double],
                              retReservFlow: Option[Double],
                              retRemplMode: Option[String],
                              retRemplType: Option[String],
                              retRemplPeriod: Option[String],
                              retUsePourcent: Option[String],
                              retShared: Option[String],
                              retComment: Option[String],
                              idPump: Option[String],
                              naturePump: Option[String],
                              categoryPump: Option[String],
                              typePump: Option[String],
                              maxFlowPump: Option[Double],
                              useFlowPump: Option[Double],
                              sharedPump: Option[String],
                              commentPump: Option[String],
                              idCounter: Option[String],
                              codeAECounter: Option[String],
                              typeCounter: Option[String],
                              coeffLectCounter: Option[Double],
                              brandCounter: Option[String],
                              serialNumberCounter: Option[String],
                              dateInstCounter: Option[String],
                              dateRevCounter: Option[String],
                              sharedCounter: Option[String],
                              commentCounter: Option[String]) {

  /**
   * Builds the export cells in exactly the field order, so the entry at position n belongs to the
   * header at position n from getHeaders. Each ExportedData gets the value as an optional string,
   * an optional second string and a type tag of "string", "number" or "date". Absent values stay
   * None and are not replaced here. Whatever the downstream exporter does with None and with the
   * second argument is up to ExportedData, not this method.
   */
  def toExportedData(): Seq[ExportedData] = {
    // Numeric fields are turned into text with toString before export. For example, Some(12.5)
    // gives "12.5", a Long volume of 1500 gives "1500" with no decimal part, and a Double of
    // 12000000.0 gives "1.2E7", because Double.toString switches to exponent form at ten million.
    // Only these numeric entries pass a second string, one of "0.00", "0" or "0.0", chosen per
    // field. Date fields are tagged "date" but are passed through exactly as the query returned
    // them.
    Seq(
      ExportedData(pointCode, None, Some("string")),
      ExportedData(pointUgeName, None, Some("string")),
      ExportedData(pointUgeId, None, Some("string")),
      ExportedData(pointSubUgeName, None, Some("string")),
      ExportedData(pointSubUgeId, None, Some("string")),
      ExportedData(pointType, None, Some("string")),
      ExportedData(exploitation, None, Some("string")),
      ExportedData(interlocutorNumber, None, Some("string")),
      ExportedData(pointName, None, Some("string")),
      ExportedData(pointCity, None, Some("string")),
      ExportedData(pointINSEE, None, Some("string")),
      ExportedData(pointLocation, None, Some("string")),
      ExportedData(pointCodeAE, None, Some("string")),
      ExportedData(pointX.map(_.toString), None, Some("number")),
      ExportedData(pointY.map(_.toString), None, Some("number")),
      ExportedData(projection, None, Some("string")),
      ExportedData(section, None, Some("string")),
      ExportedData(parcel, None, Some("string")),
      ExportedData(parcelCode, None, Some("string")),
      ExportedData(ownerName, None, Some("string")),
      ExportedData(ownerCity, None, Some("string")),
      ExportedData(ownerINSEE, None, Some("string")),
      ExportedData(ownerPostalCode, None, Some("string")),
      ExportedData(ownerAddress, None, Some("string")),
      ExportedData(ownerComplAddress, None, Some("string")),
      ExportedData(ownerMail, None, Some("string")),
      ExportedData(ownerPhone, None, Some("string")),
      ExportedData(ownerPhone2, None, Some("string")),
      ExportedData(ownerMobile, None, Some("string")),
      ExportedData(ownerFax, None, Some("string")),
      ExportedData(ownerBirthday, None, Some("date")),
      ExportedData(prelType, None, Some("string")),
      ExportedData(prelNature, None, Some("string")),
      ExportedData(prelWatershed, None, Some("string")),
      ExportedData(prelAquifer, None, Some("string")),
      ExportedData(prelEntHydroName, None, Some("string")),
      ExportedData(prelEntHydroId, None, Some("string")),
      ExportedData(prelBDCarthageName, None, Some("string")),
      ExportedData(prelBDCarthageId, None, Some("string")),
      ExportedData(prelZRE, None, Some("string")),
      ExportedData(prelMiocene, None, Some("string")),
      ExportedData(prelDroughtSector, None, Some("string")),
      ExportedData(reserveFlow.map(_.toString), Some("0.00"), Some("number")),
      ExportedData(referencialVolume.map(_.toString), Some("0.00"), Some("number")),
      ExportedData(annualHebdoVolume.map(_.toString), Some("0.00"), Some("number")),
      ExportedData(PAM, None, Some("string")),
      ExportedData(PP, None, Some("string")),
      ExportedData(ouvrDepth.map(_.toString), Some("0"), Some("number")),
      ExportedData(ouvrRealDate, None, Some("date")),
      ExportedData(ouvrDeclDate, None, Some("date")),
      ExportedData(ouvrRecNum, None, Some("string")),
      ExportedData(ouvrRecDate, None, Some("date")),
      ExportedData(ouvrCimentation, None, Some("string")),
      ExportedData(ouvrMargBeton, None, Some("string")),
      ExportedData(ouvrProtecHead, None, Some("string")),
      ExportedData(ouvrMargHeigth.map(_.toString), Some("0"), Some("number")),
      ExportedData(retId, None, Some("string")),
      ExportedData(retType, None, Some("string")),
      ExportedData(retCapacity.map(_.toString), Some("0"), Some("number")),
      ExportedData(retFlow.map(_.toString), Some("0.00"), Some("number")),
      ExportedData(retReservFlow.map(_.toString), Some("0.00"), Some("number")),
      ExportedData(retRemplMode, None, Some("string")),
      ExportedData(retRemplType, None, Some("string")),
      ExportedData(retRemplPeriod, None, Some("string")),
      ExportedData(retUsePourcent, None, Some("string")),
      ExportedData(retShared, None, Some("string")),
      ExportedData(retComment, None, Some("string")),
      ExportedData(idPump, None, Some("string")),
      ExportedData(naturePump, None, Some("string")),
      ExportedData(categoryPump, None, Some("string")),
      ExportedData(typePump, None, Some("string")),
      ExportedData(maxFlowPump.map(_.toString), Some("0.00"), Some("number")),
      ExportedData(useFlowPump.map(_.toString), Some("0.00"), Some("number")),
      ExportedData(sharedPump, None, Some("string")),
      ExportedData(commentPump, None, Some("string")),
      ExportedData(idCounter, None, Some("string")),
      ExportedData(codeAECounter, None, Some("string")),
      ExportedData(typeCounter, None, Some("string")),
      ExportedData(coeffLectCounter.map(_.toString), Some("0.0"), Some("number")),
      ExportedData(brandCounter, None, Some("string")),
      ExportedData(serialNumberCounter, None, Some("string")),
      ExportedData(dateInstCounter, None, Some("date")),
      ExportedData(dateRevCounter, None, Some("date")),
      ExportedData(sharedCounter, None, Some("string")),
      ExportedData(commentCounter, None, Some("string"))
    )
  }

}

/**
 * Holds the row parser and the header list, so both live next to the case class whose field order
 * they must match.
 */
object InstallationFull {

  /**
   * Being implicit, this parser is picked up by any Anorm call in scope that needs a
   * RowParser[InstallationFull]. It fixes the query contract: the SELECT must return at least 85
   * columns in this order, with numbers in the positions read as Double or Long. A NULL in any
   * column yields None. A value that can't be converted to the requested type, or a position the
   * row lacks, makes the row parse fail instead of yielding None.
   */
  implicit val parser: RowParser[InstallationFull] = {
    // Columns are read by position, not by name, so the aliases used in the SQL don't matter, only
    // their order. The positions run from 1 to 85 without gaps, and each index matches the place
    // of its field in the case class. For example, position 14 is pointX, read as Double, and
    // position 44 is referencialVolume, read as Long. Chaining parsers with ~ builds a left-nested
    // result that the map below takes apart in the same order.
    SqlParser.get[Option[String]](1) ~
      SqlParser.get[Option[String]](2) ~
      SqlParser.get[Option[String]](3) ~
      SqlParser.get[Option[String]](4) ~
      SqlParser.get[Option[String]](5) ~
      SqlParser.get[Option[String]](6) ~
      SqlParser.get[Option[String]](7) ~
      SqlParser.get[Option[String]](8) ~
      SqlParser.get[Option[String]](9) ~
      SqlParser.get[Option[String]](10) ~
      SqlParser.get[Option[String]](11) ~
      SqlParser.get[Option[String]](12) ~
      SqlParser.get[Option[String]](13) ~
      SqlParser.get[Option[Double]](14) ~
      SqlParser.get[Option[Double]](15) ~
      SqlParser.get[Option[String]](16) ~
      SqlParser.get[Option[String]](17) ~
      SqlParser.get[Option[String]](18) ~
      SqlParser.get[Option[String]](19) ~
      SqlParser.get[Option[String]](20) ~
      SqlParser.get[Option[String]](21) ~
      SqlParser.get[Option[String]](22) ~
      SqlParser.get[Option[String]](23) ~
      SqlParser.get[Option[String]](24) ~
      SqlParser.get[Option[String]](25) ~
      SqlParser.get[Option[String]](26) ~
      SqlParser.get[Option[String]](27) ~
      SqlParser.get[Option[String]](28) ~
      SqlParser.get[Option[String]](29) ~
      SqlParser.get[Option[String]](30) ~
      SqlParser.get[Option[String]](31) ~
      SqlParser.get[Option[String]](32) ~
      SqlParser.get[Option[String]](33) ~
      SqlParser.get[Option[String]](34) ~
      SqlParser.get[Option[String]](35) ~
      SqlParser.get[Option[String]](36) ~
      SqlParser.get[Option[String]](37) ~
      SqlParser.get[Option[String]](38) ~
      SqlParser.get[Option[String]](39) ~
      SqlParser.get[Option[String]](40) ~
      SqlParser.get[Option[String]](41) ~
      SqlParser.get[Option[String]](42) ~
      SqlParser.get[Option[Double]](43) ~
      SqlParser.get[Option[Long]](44) ~
      SqlParser.get[Option[Long]](45) ~
      SqlParser.get[Option[String]](46) ~
      SqlParser.get[Option[String]](47) ~
      SqlParser.get[Option[Double]](48) ~
      SqlParser.get[Option[String]](49) ~
      SqlParser.get[Option[String]](50) ~
      SqlParser.get[Option[String]](51) ~
      SqlParser.get[Option[String]](52) ~
      SqlParser.get[Option[String]](53) ~
      SqlParser.get[Option[String]](54) ~
      SqlParser.get[Option[String]](55) ~
      SqlParser.get[Option[Double]](56) ~
      SqlParser.get[Option[String]](57) ~
      SqlParser.get[Option[String]](58) ~
      SqlParser.get[Option[Double]](59) ~
      SqlParser.get[Option[Double]](60) ~
      SqlParser.get[Option[Double]](61) ~
      SqlParser.get[Option[String]](62) ~
      SqlParser.get[Option[String]](63) ~
      SqlParser.get[Option[String]](64) ~
      SqlParser.get[Option[String]](65) ~
      SqlParser.get[Option[String]](66) ~
      SqlParser.get[Option[String]](67) ~
      SqlParser.get[Option[String]](68) ~
      SqlParser.get[Option[String]](69) ~
      SqlParser.get[Option[String]](70) ~
      SqlParser.get[Option[String]](71) ~
      SqlParser.get[Option[Double]](72) ~
      SqlParser.get[Option[Double]](73) ~
      SqlParser.get[Option[String]](74) ~
      SqlParser.get[Option[String]](75) ~
      SqlParser.get[Option[String]](76) ~
      SqlParser.get[Option[String]](77) ~
      SqlParser.get[Option[String]](78) ~
      SqlParser.get[Option[Double]](79) ~
      SqlParser.get[Option[String]](80) ~
      SqlParser.get[Option[String]](81) ~
      SqlParser.get[Option[String]](82) ~
      SqlParser.get[Option[String]](83) ~
      SqlParser.get[Option[String]](84) ~
      SqlParser.get[Option[String]](85) map {
      // The pattern binds values by position in the left-nested ~ chain, so its names need not
      // match the field names. For example, ratachPoint fills exploitation and drySiteIdentifier fills
      // prelDroughtSector. Inserting or moving a column means changing the chain, this pattern and the
      // constructor call together, in the same place.
      case codePoint ~ ugePointName ~ ugePointId ~ sugPointName ~ sugPointId ~ typePoint ~ ratachPoint ~
        interlocutorNumberPoint ~ pointName ~ pointCity ~ codeINSEEPoint ~ placePoint ~ codeAEPoint ~
        xPoint ~ yPoint ~ projectionPoint ~ sectionPoint ~ parcelNumberPoint ~ parcelCodePoint ~ ownerName ~
        ownerCity ~ ownerCodeINSEE ~ postalCodeOwner ~ addressOwner ~ additionnalAddressOwner ~ mailOwner ~
        phoneOwner ~ secondPhoneOwner ~ mobileOwner ~ faxOwner ~ dateBirthOwner ~ typePreleve ~ naturePreleve ~
        idBasinWater ~ aquifer ~ hydrogeologicalEntityName ~ hydrogeologicalEntityNumber ~
        bdCarthageUgeName ~ bdCarthageNumber ~ zreIdentifier ~ mioceneIdentifier ~ drySiteIdentifier ~
        reservedFlow ~ volumeReference ~ volumeAnnualHebdomadaire ~ pamId ~ particularPrescription ~ depthOuvr ~ dateRealOuvr ~
        dateDeclOuvr ~ cepisseNumberOuvr ~ cepisseDateOuvr ~ cementingOuvr ~ concreteCoveringOuvr ~ headProtectionOuvr ~
        heightMarginOuvr ~ retentionId ~ typeRetention ~ capacityRetention ~ returnFlowRetention ~ reservedFlowRetention ~
        modeFillingRetention ~ typeFillingRetention ~ periodFillingRetention ~ usePourcentRetention ~ sharedRetention ~
        commentRetention ~ pumpId ~ pumpNature ~ pumpCategory ~ pumpType ~ maxFlowPump ~ useFlowPump ~
        sharePump ~ pumpComment ~ meterId ~ meterAENumber ~ meterType ~ coefficientReadingMeter ~ meterBrand ~
        meterSerialNumber ~ installationDate ~ meterLastRevisionDate ~ meterShare ~ meterComment =>
        // The positional constructor call relies on the pattern variables being listed in exactly
        // the field order. Because every field has an Option type, swapping two neighbours of the
        // same type, such as ownerPhone and ownerPhone2, still compiles while putting the values
        // in the wrong fields. Swaps across types, such as a Double position against a String
        // field, are rejected at compile time.
        InstallationFull(codePoint, ugePointName, ugePointId, sugPointName, sugPointId, typePoint, ratachPoint,
          interlocutorNumberPoint, pointName, pointCity, codeINSEEPoint, placePoint, codeAEPoint,
          xPoint, yPoint, projectionPoint, sectionPoint, parcelNumberPoint, parcelCodePoint, ownerName,
          ownerCity, ownerCodeINSEE, postalCodeOwner, addressOwner, additionnalAddressOwner, mailOwner,
          phoneOwner, secondPhoneOwner, mobileOwner, faxOwner, dateBirthOwner, typePreleve, naturePreleve,
          idBasinWater, aquifer, hydrogeologicalEntityName, hydrogeologicalEntityNumber,
          bdCarthageUgeName, bdCarthageNumber, zreIdentifier, mioceneIdentifier, drySiteIdentifier,
          reservedFlow, volumeReference, volumeAnnualHebdomadaire, pamId, particularPrescription, depthOuvr, dateRealOuvr,
          dateDeclOuvr, cepisseNumberOuvr, cepisseDateOuvr, cementingOuvr, concreteCoveringOuvr, headProtectionOuvr,
          heightMarginOuvr, retentionId, typeRetention, capacityRetention, returnFlowRetention, reservedFlowRetention,
          modeFillingRetention, typeFillingRetention, periodFillingRetention, usePourcentRetention, sharedRetention,
          commentRetention, pumpId, pumpNature, pumpCategory, pumpType, maxFlowPump, useFlowPump,
          sharePump, pumpComment, meterId, meterAENumber, meterType, coefficientReadingMeter, meterBrand,
          meterSerialNumber, installationDate, meterLastRevisionDate, meterShare, meterComment)
    }
  }

  /**
   * Supplies the French column titles for an export. They are positionally paired with the output
   * of toExportedData, so the Nth title labels the Nth exported value. The count is 85, the same
   * as the fields. The titles are fixed text and do not depend on any row.
   */
  def getHeaders(): Seq[String] = {
    // Order mirrors the fields one to one. For example, "Rattachement" labels exploitation, "N°
    // Ouvrage AE" labels pointCodeAE, "Secteur sécheresse" labels prelDroughtSector and "N°
    // Compteur AE" labels codeAECounter. Inserting a title without inserting the matching
    // ExportedData entry shifts every later header by one column.
    Seq("Code", "UG", "UG Identifiant",
      "SUG", "SUG Identifiant", "Type", "Rattachement", "N° interlocuteur",
      "Nom du point", "Commune", "Code INSEE", "Localisation", "N° Ouvrage AE",
      "X", "Y", "Projection", "Section", "Numéro Parcelle", "Code parcellaire", "Nom du propriétaire",
      "Commune propriétaire", "Code INSEE propriétaire", "Code postal propriétaire", "Adresse propriétaire",
      "Complément adresse propriétaire", "Email propriétaire", "Téléphone propriétaire", "Second téléphone propriétaire",
      "Portable propriétaire", "Fax propriétaire", "Date de naissance propriétaire", "Type de prélèvement",
      "Nature du prélèvement", "Bassin versant", "Aquifère", "Entité hydrogéologique", "Identifiant entité hydrogéologique",
      "BD CARTHAGE", "Identifiant BD CARTHAGE", "ZRE", "Miocène", "Secteur sécheresse", "Débit réservé",
      "Volume de référence", "Volume Hebdomadaire Annuel", "PAM", "Prescriptions Particulières", "Profondeur ouvrage",
      "Date de réalisation ouvrage", "Date de déclaration ouvrage", "Numéro de récépissé ouvrage", "Date de récépissé ouvrage",
      "Cimentation ouvrage", "Margelle béton ouvrage", "Tête de protection ouvrage", "Hauteur margelle ouvrage",
      "Identifiant retenue", "Type retenue", "Capacité retenue", "Débit de reprise retenue", "Débit réserve retenue",
      "Mode de remplissage retenue", "Type de remplissage retenue", "Période de remplissage retenue",
      "Pourcentage d'utilisation retenue", "Retenue partagée", "Commentaire retenue", "Identifiant pompe",
      "Nature pompe", "Catégorie pompe", "Type pompe", "Débit max pompe", "Débit fonctionnement pompe", "Partage pompe",
      "Commentaire pompe", "Identifiant compteur", "N° Compteur AE", "Type compteur", "Coefficient lecture compteur",
      "Marque compteur", "N° série compteur", "Date d'installation compteur", "Date de révision compteur",
      "Partage compteur", "Commentaire compteur")

  }

}
