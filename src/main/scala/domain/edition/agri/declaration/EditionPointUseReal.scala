package domain.edition.agri.declaration

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.~
import play.api.libs.json.Format

/**
  * EditionPointUseReal model
  *
  * columns :
  *   - pointCode (N°ouvrage PU initial)
  *   - pointName (Lieu-dit point)
  *   - pointNumOuvrage (N°Ouvrage PU)
  *   - pointCodeCounters (N°Code compteurs)
  *   - pointSerialNumCounters (N°Serie compteurs)
  *   - pointCountersTypes (Types compteurs)
  *   - firstIndex (Index depart (m3))
  *   - lastIndex (Derniers Index releve (m3))
  *   - totalIndexDb (Total Index relevé (m3))
  *   - totalEstimDb (Total Index estimé (m3))
  *   - pointLocalisation (Coordonnees Geographiques - X/Y -)
  *   - pointCity (Commune d'implantation)
  *   - pointCadastre (Ref. Cadastrales)
  *   - pointSituation (Lieu-dit parcelle)
  *   - cultureName (Type de culture)
  *   - groundType (Type de sol)
  *   - groundDepth (Profondeur racinaire (mm))
  *   - groundRequest (Besoin du sol (mm))
  *   - irrigType (Type d'irrigation)
  *   - irrigMode (Mode d'irrigation)
  *   - irrigatedAreaDb (Surface Irriguée (ha))
  *   - nbRotation (Nombre de Rotations (m3))
  *   - volumeAskedDb (Volume Annuel Sollicité (m3))
  *   - volumeLowWaterAskedDb (Volume Etiage Estival Sollicité (m3))
  *   - comment (Observations)
  *   - totalIndex (Total Index relevé (m3))
  *   - totalEstim (Total Index estimé (m3))
  *   - irrigatedArea (Surface Irriguée (ha))
  *   - volumeAsked (Volume Annuel Sollicité (m3))
  *   - volumeLowWaterAsked (Volume Etiage Estival Sollicité (m3))
  *
  */
case class EditionPointUseReal(
                                pointCode: String,
                                pointName: Option[String] = None,
                                pointNumOuvrage: Option[String] = None,
                                pointCodeCounters: Option[String] = None,
                                pointSerialNumCounters: Option[String] = None,
                                pointCountersTypes: Option[String] = None,
                                firstIndex: Option[String] = None,
                                lastIndex: Option[String] = None,
                                totalIndexDb: Option[Double] = None,
                                totalEstimDb: Option[Double] = None,
                                pointLocalisation: Option[String] = None,
                                pointCity: Option[String] = None,
                                pointCadastre: Option[String] = None,
                                pointSituation: Option[String] = None,
                                cultureName: Option[String] = None,
                                groundType: Option[String] = None,
                                groundDepth: Option[String] = None,
                                groundRequest: Option[String] = None,
                                irrigType: Option[String] = None,
                                irrigMode: Option[String] = None,
                                irrigatedAreaDb: Option[Double] = None,
                                nbRotation: Option[Int] = None,
                                volumeAskedDb: Option[Double] = None,
                                volumeLowWaterAskedDb: Option[Double] = None,
                                comment: Option[String] = None,
                                totalIndex: Option[String] = None,
                                totalEstim: Option[String] = None,
                                irrigatedArea: Option[String] = None,
                                volumeAsked: Option[String] = None,
                                volumeLowWaterAsked: Option[String] = None
                              ) {

}

object EditionPointUseReal {

  import anorm.SqlParser.get

  /**
   * Play JSON's macro formats stop at 22 fields, and this class has 30. Jsonx builds the format
   * instead and needs the imported Encoders.encoder in scope.
   */
  implicit val format: Format[EditionPointUseReal] = Jsonx.formatCaseClass[EditionPointUseReal]

  /**
   * Parses one result row. Callers combine it with `.*` or `.single` to read the whole result.
   */
  val parser = {
    // Anorm column indexes are 1-based positions in the SELECT list, so the query must return
    // exactly these 30 columns in constructor order. Column 1 is read as a plain String, so a NULL
    // there fails the row instead of giving None. All other columns map NULL to None.
    get[String](1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) ~
      get[Option[Double]](9) ~
      get[Option[Double]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[String]](13) ~
      get[Option[String]](14) ~
      get[Option[String]](15) ~
      get[Option[String]](16) ~
      get[Option[String]](17) ~
      get[Option[String]](18) ~
      get[Option[String]](19) ~
      get[Option[String]](20) ~
      get[Option[Double]](21) ~
      get[Option[Int]](22) ~
      get[Option[Double]](23) ~
      get[Option[Double]](24) ~
      get[Option[String]](25) ~
      get[Option[String]](26) ~
      get[Option[String]](27) ~
      get[Option[String]](28) ~
      get[Option[String]](29) ~
      get[Option[String]](30) map {
      // A wrong number of `~` parts here will not compile. Two same-typed columns that are swapped
      // still compile and silently land in the wrong fields. Check that index order matches this
      // list.
      case pointCode ~ pointName ~ pointNumOuvrage ~ pointCodeCounters ~ pointSerialNumCounters ~ pointCountersTypes ~ firstIndex ~ lastIndex ~ totalIndexDb ~ totalEstimDb ~ pointLocalisation ~ pointCity ~ pointCadastre ~ pointSituation ~ cultureName ~ groundType ~ groundDepth ~ groundRequest ~ irrigType ~ irrigMode ~ irrigatedAreaDb ~ nbRotation ~ volumeAskedDb ~ volumeLowWaterAskedDb ~ comment ~ totalIndex ~ totalEstim ~ irrigatedArea ~ volumeAsked ~ volumeLowWaterAsked =>
        // Each numeric Db field and its String counterpart come from separate columns:
        // totalIndexDb from 9 and totalIndex from 26, irrigatedAreaDb from 21 and irrigatedArea
        // from 28. Nothing here derives one from the other.
        EditionPointUseReal(pointCode, pointName, pointNumOuvrage, pointCodeCounters, pointSerialNumCounters, pointCountersTypes, firstIndex, lastIndex, totalIndexDb, totalEstimDb, pointLocalisation, pointCity, pointCadastre, pointSituation, cultureName, groundType, groundDepth, groundRequest, irrigType, irrigMode, irrigatedAreaDb, nbRotation, volumeAskedDb, volumeLowWaterAskedDb, comment, totalIndex, totalEstim, irrigatedArea, volumeAsked, volumeLowWaterAsked)
    }
  }

}
