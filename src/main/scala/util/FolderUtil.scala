/*
 * Lists the regular files of a directory, optionally keeping names that end with a given extension
 * or contain an expression, ignoring case.
 */
package util

import java.io.File

object FolderUtil {
  def getListOfFilesWithExtensions(dir: File, extensions: Seq[String]): Seq[File] = {
    dir.listFiles.filter(_.isFile).toSeq
    .filter { file =>
          // endsWith is case-sensitive, which is why picturesExtensions lists both cases.
          extensions.exists(file.getName.endsWith(_))
        }
  }
  def getListOfFilesWithExpression(listOfFile : Seq[File], expresssion: String): Seq[File] = {
    listOfFile.filter(_.getName.toLowerCase().contains(expresssion.toLowerCase()))
  }
  def getListOfFiles(dir: File): Seq[File] = dir.listFiles.filter(_.isFile).toSeq}
