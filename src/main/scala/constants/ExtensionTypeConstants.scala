package constants

/**
 * Extensions of the Word and Excel models (text after the last dot, compared case-sensitively), and the suffix
 * of a result file named after its model.
 */
object ExtensionTypeConstants {
  val EXTENSION_TYPE_WORD = "docx"
  val EXTENSION_TYPE_WORD_MODEL = "dotx"
  val EXTENSION_TYPE_EXCEL_XLS = "xls"
  val EXTENSION_TYPE_EXCEL_XLSX = "xlsx"
  val EXTENSION_TYPE_EXCEL_XLSM = "xlsm"
  val EXPORTED_POSTFIX = "_export"
}
