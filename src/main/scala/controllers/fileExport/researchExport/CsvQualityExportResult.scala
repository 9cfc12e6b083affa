/*
 * Turns the rows of a measurement query into export cells. The companion parser reads one row, by
 * position, into a CsvQualityExportResult, and toExport then flattens that record into an ordered
 * Seq of ExportedData, one cell per column. Nothing is shared between rows, so the only order that
 * matters is to parse first and export second. Each cell carries a value and, where one is given,
 * a display pattern and a type hint. The two date columns pass their string through unchanged with
 * the pattern "dd/MM/yyyy HH:mm:ss" attached, while resultat, ld and lq are tagged as numbers with
 * the pattern "0.000". support and projection are truncated by toInt before output, so a support
 * of 3.9 is written as "3" and a projection of 2154.0 as "2154".
 */
package controllers.fileExport.researchExport

import fr.aquasys.daeau.export.ExportedData
import anorm.{RowParser, ~}
import anorm.SqlParser.get

/**
 * One exported row: a sampled measurement with its station, parameter, unit, limits and threshold.
 * All fields except idQualitometre and codebss may be absent.
 */
case class CsvQualityExportResult (
                                    idQualitometre : Double,
                                    codebss : String,
                                    commune : Option[String],
                                    nom : Option[String],
                                    dateprlv : Option[String],
                                    lieuprlv : Option[String],
                                    labo : Option[String],
                                    dateAnalyse : Option[String],
                                    codeparametre : Option[Int],
                                    nomParametre : Option[String],
                                    resultat : Option[Double],
                                    codeUnite : Option[String],
                                    nomUnite : Option[String],
                                    support : Option[Double],
                                    nomSupport : Option[String],
                                    codeFraction : Option[String],
                                    nomFraction : Option[String],
                                    codeRemarque : Option[String],
                                    remarque : Option[String],
                                    conformite : Option[String],
                                    statut : Option[String],
                                    qualification : Option[String],
                                    producteur : Option[String],
                                    preleveur : Option[String],
                                    codelieu : Option[String],
                                    hydroecoregion : Option[String],
                                    bassinVersant : Option[String],
                                    x : Option[Double],
                                    y : Option[Double],
                                    projection : Option[Double],
                                    ld : Option[Double],
                                    lq : Option[Double],
                                    ldDefaut : Option[String],
                                    lqDefaut : Option[String],
                                    departement: Option[String],
                                    classeSeuil: Option[Int],
                                    valeurSeuil: Option[Double]) {

  /**
   * Doubles go through Double.toString. Very small values are therefore written in exponent form,
   * e.g. 0.0001 becomes "1.0E-4".
   */
  def toExport : Seq[ExportedData] = {
    // The column order here is the export layout. idQualitometre is never written, so the output
    // has 36 columns for the 37 fields. Every missing value becomes an empty string rather than
    // None.
    return Seq (
      ExportedData(Some(codebss), None, Some("string")),
      ExportedData(Some(commune.getOrElse(""))),
      ExportedData(Some(nom.getOrElse(""))),
      ExportedData(Some(dateprlv.getOrElse("")), Some("dd/MM/yyyy HH:mm:ss"), Some("date")),
      ExportedData(Some(lieuprlv.getOrElse(""))),
      ExportedData(Some(labo.getOrElse(""))),
      ExportedData(Some(dateAnalyse.getOrElse("")), Some("dd/MM/yyyy HH:mm:ss"), Some("date")),
      ExportedData(Some(codeparametre.map(_.toString).getOrElse("")), None, Some("String")),
      ExportedData(Some(nomParametre.getOrElse(""))),
      ExportedData(Some(resultat.map(_.toString).getOrElse("")),Some("0.000"), Some("number")),
      ExportedData(Some(codeUnite.getOrElse(""))),
      ExportedData(Some(nomUnite.getOrElse(""))),
      ExportedData(Some(support.map(_.toInt.toString).getOrElse(""))),
      ExportedData(Some(nomSupport.getOrElse(""))),
      ExportedData(Some(codeFraction.getOrElse(""))),
      ExportedData(Some(nomFraction.getOrElse(""))),
      ExportedData(Some(codeRemarque.getOrElse(""))),
      ExportedData(Some(remarque.getOrElse(""))),
      ExportedData(Some(conformite.getOrElse(""))),
      ExportedData(Some(statut.getOrElse(""))),
      ExportedData(Some(qualification.getOrElse(""))),
      ExportedData(Some(producteur.getOrElse(""))),
      ExportedData(Some(preleveur.getOrElse(""))),
      ExportedData(Some(codelieu.getOrElse(""))),
      ExportedData(Some(hydroecoregion.getOrElse(""))),
      ExportedData(Some(bassinVersant.getOrElse(""))),
      ExportedData(Some(x.map(_.toString).getOrElse(""))),
      ExportedData(Some(y.map(_.toString).getOrElse(""))),
      ExportedData(Some(projection.map(_.toInt.toString).getOrElse(""))),
      ExportedData(Some(ld.map(_.toString).getOrElse("")),Some("0.000"), Some("number")),
      ExportedData(Some(lq.map(_.toString).getOrElse("")),Some("0.000"), Some("number")),
      ExportedData(Some(ldDefaut.getOrElse(""))),
      ExportedData(Some(lqDefaut.getOrElse(""))),
      ExportedData(Some(departement.getOrElse(""))),
      ExportedData(Some(classeSeuil.getOrElse("").toString),Some("0"), Some("number")),
      ExportedData(Some(valeurSeuil.getOrElse("").toString),Some("0.0"), Some("number"))
    )
  }
}

/**
 * Holds the row parser that builds the case class, and a parsed record becomes export cells only
 * through toExport. The threshold columns are read here as Option[Int] and Option[Double]. In
 * toExport they go through getOrElse("").toString, so None becomes "" while Some(2) becomes "2"
 * and Some(0.5) becomes "0.5". Those two cells are tagged as numbers with the patterns "0" and
 * "0.0", so an empty threshold still goes out as a number-typed cell holding an empty string.
 */
object CsvQualityExportResult {
  /**
   * Built by chaining 37 get combinators with ~, which nests their results left to right into one
   * value that the pattern below takes apart. Each get both fetches and converts its column. A
   * value that cannot be converted to the requested type therefore makes the whole row fail rather
   * than giving None: for example, text in column 9, which is read as Option[Int]. support and
   * projection, in columns 14 and 30, are read as Option[Double] even though toExport prints them
   * as integers, so a NULL in either becomes None and is written as an empty cell.
   */
  val parser: RowParser[CsvQualityExportResult] = {
      // Anorm column indices are 1-based and positional, so the SELECT feeding this parser must
      // list its 37 columns in exactly this order. Columns 1 and 2 are read as non-optional, so a
      // NULL there fails the whole row instead of giving None.
      get[Double](1) ~
      get[String](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) ~
      get[Option[Int]](9) ~
      get[Option[String]](10) ~
      get[Option[Double]](11) ~
      get[Option[String]](12) ~
      get[Option[String]](13) ~
      get[Option[Double]](14) ~
      get[Option[String]](15) ~
      get[Option[String]](16) ~
      get[Option[String]](17) ~
      get[Option[String]](18) ~
      get[Option[String]](19) ~
      get[Option[String]](20) ~
      get[Option[String]](21) ~
      get[Option[String]](22) ~
      get[Option[String]](23) ~
      get[Option[String]](24) ~
      get[Option[String]](25) ~
      get[Option[String]](26) ~
      get[Option[String]](27) ~
      get[Option[Double]](28) ~
      get[Option[Double]](29) ~
      get[Option[Double]](30) ~
      get[Option[Double]](31) ~
      get[Option[Double]](32) ~
      get[Option[String]](33) ~
      get[Option[String]](34) ~
      get[Option[String]](35) ~
      get[Option[Int]](36) ~
      get[Option[Double]](37) map {
      // The pattern binds by position, not by name. Each binding must stay in the same slot as its
      // get above and the constructor argument it is passed to.
      case idQualitometre ~ codebss ~ commune ~ nom ~ dateprlv ~ lieuprlv ~ labo ~ dateAnalyse ~ codeparametre ~ nomParametre ~ resultat ~ codeUnite ~ nomUnite ~ support ~ nomSupport ~ codeFraction ~ nomFraction ~ codeRemarque ~ remarque ~ conformite ~ statut ~ qualification ~ producteur ~ preleveur ~ codelieu ~ hydroecoregion ~ bassinVersant ~ x ~ y ~ projection ~ ld ~ lq ~ ldDefaut ~ lqDefaut ~ departement ~ classeSeuil ~ valeurSeuil => CsvQualityExportResult(idQualitometre, codebss, commune, nom, dateprlv, lieuprlv, labo, dateAnalyse, codeparametre, nomParametre, resultat, codeUnite, nomUnite, support, nomSupport, codeFraction, nomFraction, codeRemarque, remarque, conformite, statut, qualification, producteur, preleveur, codelieu, hydroecoregion, bassinVersant, x, y, projection, ld, lq, ldDefaut, lqDefaut, departement, classeSeuil, valeurSeuil)
    }
  }
}
