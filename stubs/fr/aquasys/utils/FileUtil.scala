// Stand-in for the maker's private utilities: paths, folders and shell commands.
package fr.aquasys.utils

import java.io.File

import fr.aquasys.rabbitmq.util.LogUtil

import scala.io.Source
import scala.util.{Failure, Success, Try}

object FileUtil {

  // "a//b" and "/a/b/" both give "/a/b/".
  def toPath(path: String): String = ("/" + path + "/").replaceAll("/+", "/")

  def createDir(path: String): Unit = new File(path).mkdirs()

  def rmFiles(path: String): Unit = {
    def rm(file: File): Unit = {
      Option(file.listFiles).foreach(_.foreach(rm))
      file.delete()
    }
    rm(new File(path))
  }

  // Runs the commands one after the other in one shell whose working directory is path, and waits for them.
  def runCMDInScript(path: String, cmds: Seq[String], logUtil: LogUtil = new LogUtil()): Unit =
    Try {
      val process = new ProcessBuilder("bash", "-c", cmds.mkString("\n")).directory(new File(path)).redirectErrorStream(true).start()
      val output = Source.fromInputStream(process.getInputStream).mkString
      (process.waitFor(), output)
    } match {
      case Success((0, _)) =>
      case Success((code, output)) => logUtil.error(s"Commands ${cmds.mkString("; ")} in $path ended with $code: $output")
      case Failure(e) => logUtil.printError(e)
    }

  def sanitizeFileName(name: String): String = name.replaceAll("[^\\w.-]", "_").replaceAll("\\.\\.+", "_")
}
