// Stand-in for the site runtime's com.esri.arcgis.discovery.logging (Logger, LoggerFactory,
// LogCode): a logger that appends coded messages to <logHomeDir>/<name>.log, at the level set by
// "level" in <etcDir>/<name>-logging.properties (WARNING when not set).
package com.esri.arcgis.discovery.logging

import java.io.FileInputStream
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths, StandardOpenOption}
import java.time.Instant
import java.util.Properties

trait LogCode {
  def value(): Int
  def message(): String
}

class Logger private[logging] (name: String, logFile: Path, levelFile: Path) {

  def getLevel: Level = {
    if (Files.isRegularFile(levelFile)) {
      val props = new Properties()
      val in = new FileInputStream(levelFile.toFile)
      try props.load(in) finally in.close()
      Option(props.getProperty("level")).map(l => Level.valueOf(l.trim.toUpperCase)).getOrElse(Level.WARNING)
    } else Level.WARNING
  }

  def log(level: Level, code: LogCode): Unit = {
    if (level != Level.OFF && level.ordinal() <= getLevel.ordinal()) {
      val line = s"${Instant.now()} $level $name ${code.value()} ${code.message()}${System.lineSeparator()}"
      synchronized {
        Files.write(logFile, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
      }
    }
  }
}

object LoggerFactory {
  def getLogger(name: String, logHomeDir: String, etcDir: String, statsDir: String): Logger = {
    val home = Files.createDirectories(Paths.get(logHomeDir))
    new Logger(name, home.resolve(s"$name.log"), Paths.get(etcDir).resolve(s"$name-logging.properties"))
  }
}
