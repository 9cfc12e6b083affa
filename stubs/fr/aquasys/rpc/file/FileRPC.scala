// Stand-in for the maker's client of the file service: the pictures of a station, listed from PICTURES_DIRECTORY.
package fr.aquasys.rpc.file

import java.io.File

import _root_.util.{ExportFileUtils, FolderUtil}
import javax.inject.Inject

// name: the file name without its extension (<code>_<type>_<active>); url: the file's path; updateDate: its
// last modification (milliseconds).
case class Picture(name: String, url: String, updateDate: Long)

class FileRPC @Inject()() {

  // The picture files of PICTURES_DIRECTORY whose name starts with "<code>_" (case ignored).
  def getStationPictures(code: String): Seq[Picture] = {
    val dir = new File(sys.env.getOrElse(ExportFileUtils.dirPicturesEnv, "."))
    if (!dir.isDirectory) Nil
    else FolderUtil.getListOfFilesWithExtensions(dir, ExportFileUtils.picturesExtensions)
      .filter(_.getName.toLowerCase.startsWith(code.toLowerCase + "_"))
      .map(f => Picture(f.getName.substring(0, f.getName.lastIndexOf('.')), f.getAbsolutePath, f.lastModified))
  }
}
