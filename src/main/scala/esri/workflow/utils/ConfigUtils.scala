/*
 * Reads files under conf in the working directory as UTF-8 text, including the extendedProperties
 * subfolder, optionally parsed as a JSON object; a missing file is logged and raises
 * MissingConfigItemException.
 */
package esri.workflow.utils

import java.io.{File, FileInputStream}
import java.nio.charset.StandardCharsets
import java.nio.file.{Path, Paths}

import esri.workflow.exceptions.MissingConfigItemException
import javax.inject.Inject
import play.api.Logger
import play.api.libs.json.{JsObject, Json}

class ConfigUtils @Inject()() {
  private val logger: Logger = Logger(this.getClass)

  def getExtPropertiesConfigFile(fileName: String): String = {
    val path = Paths.get("extendedProperties", fileName).toString
    getConfigFile(path)
  }

  def getExtPropertiesConfigFileAsJson(filename: String): JsObject = {
    // Throws if the text is not valid JSON or its top level is not an object.
    Json.parse(getExtPropertiesConfigFile(filename)).as[JsObject]
  }

  def getConfigFile(fileName: String): String = {
    val appRootPath = new File(".").getCanonicalFile
    val filePath = Paths.get(appRootPath.getPath, "conf", fileName).toString

    if (!new File(filePath).exists()) {
      logger.error(s"Unable to retrieve config file: $filePath")
      throw new MissingConfigItemException("Unable to retrieve the job extended props template")
    }

    val stream = new FileInputStream(filePath)

    // The finally closes the stream even when reading fails.
    try {
      new String(stream.readAllBytes(), StandardCharsets.UTF_8)
    } finally {
      stream.close()
    }
  }

  /**
   * Only builds the path; existence is not checked.
   */
  def getConfigFolder(folderName: String): Path = {
    val appRootPath = new File(".").getCanonicalFile
    Paths.get(appRootPath.getPath, "conf", folderName)
  }
}
