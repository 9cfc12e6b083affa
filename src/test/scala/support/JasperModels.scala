/*
 * Generates a JRXML report with one String field per JSON path, named f0, f1 and so on, and one
 * text line per field printing "path=value". It compiles the report in memory to .jasper bytes and
 * packs compiled models into zip files for the edition tests.
 */
package support

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File, FileOutputStream}
import java.util.zip.{ZipEntry, ZipOutputStream}

import net.sf.jasperreports.engine.JasperCompileManager

/** Small Jasper models made for the tests: one line of text per JSON path of the edition. */
object JasperModels {

  private def jrxml(paths: Seq[String]): String = {
    // The JSON path goes into the field description; the field name only carries its index.
    val fields = paths.zipWithIndex.map { case (path, i) =>
      s"""<field name="f$i" class="java.lang.String"><fieldDescription><![CDATA[$path]]></fieldDescription></field>""" }
    val lines = paths.zipWithIndex.map { case (path, i) =>
      // Each line is 15 points below the previous one, so the third path is drawn at y = 30.
      s"""<textField isBlankWhenNull="true"><reportElement x="0" y="${i * 15}" width="555" height="15"/>
         |<textFieldExpression><![CDATA["$path=" + $$F{f$i}]]></textFieldExpression></textField>""".stripMargin }
    s"""<?xml version="1.0" encoding="UTF-8"?>
       |<jasperReport xmlns="http://jasperreports.sourceforge.net/jasperreports" name="test" pageWidth="595"
       | pageHeight="842" columnWidth="555" leftMargin="20" rightMargin="20" topMargin="20" bottomMargin="20">
       |<parameter name="YEAR" class="java.lang.Object"/>
       |${fields.mkString("\n")}
       |<detail><band height="${paths.size * 15}">${lines.mkString("\n")}</band></detail>
       |</jasperReport>""".stripMargin
  }

  // The compiled model (.jasper) of the given JSON paths.
  def compile(paths: Seq[String]): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    // The bytes are encoded as UTF-8 to match the encoding declared in the XML header.
    JasperCompileManager.compileReportToStream(new ByteArrayInputStream(jrxml(paths).getBytes("UTF-8")), out)
    out.toByteArray
  }

  // A zip holding the given entries (name -> compiled model).
  def zip(file: File, entries: (String, Array[Byte])*): File = {
    // Creates the missing parent folders so a new model folder can receive the zip.
    file.getParentFile.mkdirs()
    val out = new ZipOutputStream(new FileOutputStream(file))
    // Each entry is closed before the next one starts, and the stream is closed even if a write
    // fails.
    try entries.foreach { case (name, bytes) => out.putNextEntry(new ZipEntry(name)); out.write(bytes); out.closeEntry() }
    finally out.close()
    file
  }
}
