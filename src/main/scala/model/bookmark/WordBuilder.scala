/*
 * Produces a Word document from a template by filling its bookmarks from a MapOfBookmarks.
 * buildDocument retypes the template package as a document, saves it to a temporary file and
 * reopens it as an XWPFDocument. It then collects bookmark names from body and table-cell
 * paragraphs and inserts the mapped value at each one. The result is written to the output file
 * and also returned as bytes, and the temporary file is deleted. A PHOTO_CARTE bookmark gets an
 * inline picture, read from the file path held in its value, instead of text.
 */
package model.bookmark

import _root_.util.ExportFileUtils
import java.io._
import java.util
import javax.imageio.ImageIO

import org.apache.poi.openxml4j.opc.OPCPackage
import org.apache.poi.xwpf.extractor.XWPFWordExtractor
import org.apache.poi.xwpf.usermodel.{Document, XWPFDocument, XWPFParagraph}
import org.apache.xmlbeans.XmlToken
import org.joda.time.format.DateTimeFormat.forPattern
import play.api.Environment

import scala.collection.mutable.ListBuffer

class WordBuilder {
  private val formatter = forPattern("dd/MM/yyyy")
  private val yearFormatter = forPattern("yyyy")

  def buildDocument(mapOfBookmarks : MapOfBookmarks, model: String, outputFilename: String, stationType: String)(implicit environment: Environment): Array[Byte] = {
    // An empty array is returned when either the model file or the result file cannot be resolved.
    ExportFileUtils.getModelFile(model, stationType) match {
      case Some(modelFile) =>
        var pkg = OPCPackage.open(modelFile)
        // Swapping the main part's content type from template to document makes the saved copy
        // open as a regular document.
        pkg.replaceContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.template.main+xml",
          "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml")
        ExportFileUtils.getResultFile(outputFilename) match {
          case Some(outputFile) =>
            val outputTmp = ExportFileUtils.createTmpFile(outputFilename)
            println(outputTmp)
            // The retyped package is saved to the temporary file and closed; the XWPFDocument
            // below is built from that reopened copy.
            val fos = new FileOutputStream(outputTmp)
            pkg.save(fos)
            fos.close()
            pkg.close()
            pkg = OPCPackage.open(outputTmp)
            val docx = new XWPFDocument(pkg)
            val extr = new XWPFWordExtractor(docx)
            val bookmarks = getBookmarkNames(docx)
            // A name listed twice causes a second insertAtBookmark pass for that name.
            bookmarks.foreach(b => insertAtBookmark(docx, b, mapOfBookmarks.get(b)))
            val bos = new ByteArrayOutputStream()
            // The same document is written twice, to the output file and to the in-memory buffer
            // whose bytes are returned.
            val fos2 = new FileOutputStream(outputFile)
            docx.write(fos2)
            docx.write(bos)
            fos2.close()
            bos.close()
            pkg.close()
            println("Deleting " + outputTmp)
            outputTmp.delete()
            bos.toByteArray
          case _ => Array[Byte]()
        }
      case _ => Array[Byte]()
    }
  }

  /**
   * Returns the body paragraphs first, then the paragraphs of each cell of each top-level table in
   * row and cell order; tables nested inside cells are not visited.
   */
  private def collectParagraphs(docx: XWPFDocument): util.List[XWPFParagraph] = {
    val paragraphs: util.List[XWPFParagraph] = new util.ArrayList[XWPFParagraph]()
    paragraphs.addAll(docx.getParagraphs)

    var i = 0
    println("Scanning " + docx.getTables.size + " tables")
    while (i < docx.getTables.size) {
      val table = docx.getTables.get(i)
      var j = 0
      println("Table " + (i + 1) + " Scanning " + table.getRows.size + " rows")
      while (j < table.getRows.size) {
        val row = table.getRows.get(j)
        var k = 0
        while (k < row.getTableCells.size) {
          val cell = row.getTableCells.get(k)
          paragraphs.addAll(cell.getParagraphs)
          k += 1
        }
        j += 1
      }
      i += 1
    }
    println("Paragraphs=" + paragraphs.size)
    paragraphs
  }

  /**
   * This function finds all the bookmarks in a document and returns the names in a sequence.
   */
  def getBookmarkNames(docx : XWPFDocument): Seq[String] = {
    var i = 1
    val bookmarkNames = new ListBuffer[String]()

    var paraIter = collectParagraphs(docx).iterator()
    while (paraIter.hasNext) {
      val para: XWPFParagraph = paraIter.next()
      // Only bookmark starts are read, so each name comes from the paragraph where its bookmark
      // begins; a paragraph with two starts yields two names.
      val bookmarkList = para.getCTP.getBookmarkStartList
      println("Paragraph: " + bookmarkList.size)

      var bookmarkIter = bookmarkList.iterator()
      while (bookmarkIter.hasNext) {
        val bookmark = bookmarkIter.next()
        println("Adding " + bookmark.getName)
        bookmarkNames += bookmark.getName
      }
    }
    println("Nb signets=" + bookmarkNames.length)
    bookmarkNames.toSeq
  }

  /**
   * Insert text at the bookmark.
   * bookmarkName - name of the bookmark to be replaced.
   * bookmarkValue - text to insert at the bookmark.
   */
  private def insertAtBookmark(docx : XWPFDocument, bookmarkName: String, bookmarkValue: String): Unit = {
    // Body paragraphs.
    procParaList(docx.getParagraphs, bookmarkName, bookmarkValue)

    // Tables.
    var tableIter = docx.getTables.iterator()
    while (tableIter.hasNext) {
      val table = tableIter.next()
      val rowIter = table.getRows.iterator()
      while (rowIter.hasNext) {
        val row = rowIter.next()
        val cellIter = row.getTableCells.iterator()
        while (cellIter.hasNext) {
          val cell = cellIter.next()
          procParaList(cell.getParagraphs, bookmarkName, bookmarkValue)
        }
      }
    }
  }
  /**
   * On a name match, appends a run holding the value. It then removes the non-run nodes that
   * follow the bookmark start, up to the first run or bookmark end, and moves the new run in front
   * of the node where the scan stopped.
   */
  private def procParaList( paraList : util.List[XWPFParagraph],  bookmarkName : String,  bookmarkValue : String ): Unit = {
    val paraIter = paraList.iterator()
    while (paraIter.hasNext) {
      val para = paraIter.next()
      val bookmarkList = para.getCTP.getBookmarkStartList

      var bookmarkIter = bookmarkList.iterator()
      while (bookmarkIter.hasNext) {
        val bookmark = bookmarkIter.next()
        val name = bookmark.getName
        if (name == bookmarkName) {
          // createRun appends at the paragraph's end; the insertBefore below relocates the run's
          // node next to the bookmark.
          val run = para.createRun()
          // The PHOTO_CARTE run gets empty text because the picture is added separately below.
          if(bookmarkName.compareTo("PHOTO_CARTE") == 0){
            println("Printing picture " + bookmarkValue)
            run.setText("")
          }
          else{
            run.setText(bookmarkValue)
          }

          // Now replace all runs in between.
          var nextNode = bookmark.getDomNode.getNextSibling
          if(nextNode.getNodeName != null) {
            println("Replace " + nextNode.getNodeName)
            var stop = false
            // After each removal the bookmark's next sibling is read again, which is the node that
            // followed the removed one. An existing run ends the loop and is kept.
            while (!stop && !nextNode.getNodeName.contains("bookmarkEnd")) {
              nextNode.getNodeName match {
                case "r" =>
                  stop = true
                case _ =>
                  para.getCTP.getDomNode.removeChild(nextNode)
                  nextNode = bookmark.getDomNode.getNextSibling
              }
            }

            // The new run lands right after the bookmark start and before the stopping node.
            para.getCTP.getDomNode.insertBefore(run.getCTR.getDomNode, nextNode);
          }

          // For PHOTO_CARTE, a non-empty value is a file path. Its bytes are added as GIF picture
          // data, and its pixel size is read through ImageIO to size the drawing.
          if(bookmarkName.compareTo("PHOTO_CARTE") == 0){
            if (bookmarkValue != ""){
              val is = new FileInputStream(bookmarkValue)
              val pictId = para.getDocument.addPictureData(is, Document.PICTURE_TYPE_GIF)
              is.close() ;
              val photo = ImageIO.read(new File(bookmarkValue))
              println("width=" + photo.getWidth)
              println("height=" + photo.getHeight)
              // Each pixel becomes 6300 EMU, so 200 px gives 1,260,000. createPicture appends its
              // own run, so the picture sits at the paragraph's end rather than at the text run.
              createPicture(para, pictId, para.getDocument.getNextPicNameNumber(Document.PICTURE_TYPE_GIF), photo.getWidth * 6300, photo.getHeight * 6300)
            }
          }
        }
      }
    }
  }
  /**
   * Appends a new run with an inline drawing that shows the picture data under relationship id
   * blipId, sized width by height in EMU. The id serves as both the picture id and the drawing id.
   */
  def createPicture(para : XWPFParagraph, blipId : String, id : Int, width : Int, height : Int): Unit = {
    println("Adding picture " + blipId)
    val inlineShape = para.createRun().getCTR().addNewDrawing().addNewInline()
    val picXml = new StringBuffer()
    picXml.append("<a:graphic xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">" )
    picXml.append("   <a:graphicData uri=\"http://schemas.openxmlformats.org/drawingml/2006/picture\">" )
    picXml.append("      <pic:pic xmlns:pic=\"http://schemas.openxmlformats.org/drawingml/2006/picture\">" )
    picXml.append("         <pic:nvPicPr>" )
    picXml.append("            <pic:cNvPr id=\"" + id + "\" name=\"Generated\"/>" )
    picXml.append("            <pic:cNvPicPr/>" )
    picXml.append("         </pic:nvPicPr>" )
    picXml.append("         <pic:blipFill>" )
    picXml.append("            <a:blip r:embed=\"" + blipId + "\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"/>" )
    picXml.append("            <a:stretch>" )
    picXml.append("               <a:fillRect/>" )
    picXml.append("            </a:stretch>" )
    picXml.append("         </pic:blipFill>" )
    picXml.append("         <pic:spPr>" )
    picXml.append("            <a:xfrm>" )
    picXml.append("               <a:off x=\"0\" y=\"0\"/>" )
    picXml.append("               <a:ext cx=\"" + width + "\" cy=\"" + height + "\"/>" )
    picXml.append("            </a:xfrm>" )
    picXml.append("            <a:prstGeom prst=\"rect\">" )
    picXml.append("               <a:avLst/>" )
    picXml.append("            </a:prstGeom>" )
    picXml.append("         </pic:spPr>" )
    picXml.append("      </pic:pic>" )
    picXml.append("   </a:graphicData>" )
    picXml.append("</a:graphic>" )

    var xmlToken: org.apache.xmlbeans.XmlObject = null;
    try {
      xmlToken = XmlToken.Factory.parse(picXml.toString());
    }
    catch{
      case xe: org.apache.xmlbeans.XmlException => xe.printStackTrace()
    }
    inlineShape.set(xmlToken);

    // Zero distances leave no spacing between the inline picture and surrounding text.
    inlineShape.setDistT(0);
    inlineShape.setDistB(0);
    inlineShape.setDistL(0);
    inlineShape.setDistR(0);

    // The extent repeats the a:ext size so the inline frame matches the picture.
    val extent = inlineShape.addNewExtent();
    extent.setCx(width);
    extent.setCy(height);

    val docPr = inlineShape.addNewDocPr();
    docPr.setId(id);
    docPr.setName("Picture " + id);
    docPr.setDescr("Generated");
  }

}
