package support

import java.math.BigInteger

import org.apache.poi.xwpf.usermodel.XWPFDocument

/** Word models made for the tests. */
object WordModels {

  // A document of one paragraph per key, each holding an empty bookmark of that name.
  def withBookmarks(keys: Seq[String]): XWPFDocument = {
    val doc = new XWPFDocument()
    keys.zipWithIndex.foreach { case (key, i) =>
      val p = doc.createParagraph().getCTP
      val start = p.addNewBookmarkStart()
      start.setName(key)
      start.setId(BigInteger.valueOf(i))
      p.addNewBookmarkEnd().setId(BigInteger.valueOf(i))
    }
    doc
  }
}
