/*
 * Exercises two export routes through request and answer calls on the broker: listing the model
 * files of a station type, and filling a compiled Jasper model into a PDF. Each test creates its
 * models and output files in the configured folders and deletes them in a finally block, so a
 * failed assertion leaves nothing behind. The PDF tests read the result back through
 * EditionFixture to check the filled text.
 */
package controllers

import java.io.File
import java.nio.file.Files

import fr.aquasys.rabbitmq.api.constant.ExportRouting.{GENERATE_MODEL_PDF, GET_MODEL_FILES_BY_TYPE}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json
import support.TestSupport._
import support.{EditionFixture, JasperModels}

class ExportModelControllerTest {

  @Test
  def theModelFilesOfAStationTypeAreTheFilesOfItsFolder(): Unit = {
    app
    val dir = new File(sys.env("MODELS_DIRECTORY"), "QUALITE/BILANS")
    // The last entry is a folder; an answer listing only the two files shows that folders are left
    // out. The "research" type is expected to read QUALITE/BILANS.
    val created = Seq(new File(dir, "r7a.xlsx"), new File(dir, "r7b.docx"), new File(dir, "sub7"))
    dir.mkdirs()
    created.init.foreach(_.createNewFile())
    created.last.mkdir()
    try {
      val answer = Json.parse(call(GET_MODEL_FILES_BY_TYPE, Json.obj("stationType" -> "research").toString))
      assertEquals(Set("r7a.xlsx", "r7b.docx"), answer.as[Set[String]])
      // A message without stationType gets an empty JSON array rather than an error.
      assertEquals(Json.arr(), Json.parse(call(GET_MODEL_FILES_BY_TYPE, "{}")))
    } finally created.foreach(_.delete())
  }

  @Test
  def aBulletinIsFilledFromTheMessagesJsonWithAJasperModelOrTheOneOfItsZip(): Unit = {
    app
    val jasper = new File(EditionFixture.models, "BULLETINS/bulletin.jasper")
    jasper.getParentFile.mkdirs()
    Files.write(jasper.toPath, JasperModels.compile(Seq("title")))
    val out = new File(EditionFixture.editions, "out7.pdf")
    def generate(model: String) = Json.parse(call(GENERATE_MODEL_PDF, Json.obj("pdfJsonString" -> """{"title": "Bulletin de mars"}""",
      "outFile" -> out.getPath, "fileNameJasper" -> model).toString))
    try {
      assertEquals(Json.obj("targetPath" -> out.getPath), generate(jasper.getPath))
      assertFalse(EditionFixture.isOpen(out.getName))
      assertTrue(EditionFixture.pdfText(out).contains("title=Bulletin de mars"))
      out.delete()
      // a model that is not there is taken from MODELS_DIRECTORY/BULLETINS/<name>.zip
      EditionFixture.withModel("BULLETINS", "bulletin7", Seq("title"), "bulletin7.jasper") {
        // /nowhere does not exist, so the filled title can only come from the zipped bulletin7
        // model that withModel sets up with a "title" field.
        assertEquals(Json.obj("targetPath" -> out.getPath), generate("/nowhere/BULLETINS/bulletin7.jasper"))
      }
      assertTrue(EditionFixture.pdfText(out).contains("title=Bulletin de mars"))
    } finally { jasper.delete(); out.delete() }
  }

  // The PDF is written under UPLOAD_DIRECTORY alone; a model outside MODELS_DIRECTORY is taken from its zip there.
  @Test
  def aBulletinIsWrittenUnderTheUploadFolderFromAModelOfTheModelsFolder(): Unit = {
    app
    val dir = Files.createTempDirectory("bulletin8").toFile
    val jasper = new File(dir, "BULLETINS/bulletin8.jasper")
    jasper.getParentFile.mkdirs()
    // This model only knows the field "other". A PDF holding "title=Bulletin de mai" therefore
    // proves that the zipped bulletin8 model was used instead.
    Files.write(jasper.toPath, JasperModels.compile(Seq("other")))
    val (outside, out) = (new File(dir, "out8.pdf"), new File(EditionFixture.editions, "out8.pdf"))
    def generate(to: File) = Json.parse(call(GENERATE_MODEL_PDF, Json.obj("pdfJsonString" -> """{"title": "Bulletin de mai"}""",
      "outFile" -> to.getPath, "fileNameJasper" -> jasper.getPath).toString))
    try EditionFixture.withModel("BULLETINS", "bulletin8", Seq("title"), "bulletin8.jasper") {
      // An output path outside the editions folder is refused: the answer carries error 500 and no
      // file is written. The same model then succeeds below the editions folder.
      assertEquals(500, (generate(outside) \ "error").as[Int])
      assertFalse(outside.exists)
      assertEquals(Json.obj("targetPath" -> out.getPath), generate(out))
      assertTrue(EditionFixture.pdfText(out).contains("title=Bulletin de mai"))
    } finally { Seq(jasper, jasper.getParentFile, outside, dir, out).foreach(_.delete()) }
  }
}
