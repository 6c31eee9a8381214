package esri.workflow.utils

import esri.workflow.exceptions.WorkflowException
import javax.inject.Inject
import play.api.Logger

import scala.annotation.tailrec
import scala.collection.immutable.TreeMap
import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.util.matching.Regex

/**
  * A few string util methods related to WMX
  */
object WMXStringUtils {
  private val GENERAL = "general"

  def stripCurlyBraces(uuid: String): String = if (uuid != null) {
    uuid.replace("{", "").replace("}", "")
  } else {
    // Don't blow up if a null value was passed in, just return it.
    uuid
  }

  /**
   * Only a leading brace is checked, so input already starting with "{" is returned unchanged.
   */
  def wrapCurlyBraces(uuid: String): String = if (uuid != null && !uuid.startsWith("{")) {
    s"{$uuid}"
  } else {
    // Don't blow up if a null value was passed in, just return it.
    uuid
  }

  /**
    * Method to match attachment folder name to argument folderName
    * The condition is that if argument folderName is GENERAL (or empty), then empty attachmentFolder name and
    * the string "general" both count as a match.
    *
    * @param argFolder              The mandatory argument for folder
    * @param attachmentFolder The folder name on the attachment
    * @return whether the attachment folder matches the argument folder
    */
  def matchFolder(argFolder: String, attachmentFolder: Option[String]): Boolean = {
    // The "general" test ignores case, but any other folder must match exactly, case included.
    if (argFolder.toLowerCase == GENERAL || argFolder == "") {
      attachmentFolder.isEmpty || attachmentFolder.exists {f => f.toLowerCase == GENERAL}
    } else {
      attachmentFolder.contains(argFolder)
    }
  }
}

class WMXStringUtils @Inject() (base64IDGenerator: Base64IDGenerator) {
  private val logger: Logger = Logger(this.getClass)

  def uniqueId(): String = {
    base64IDGenerator.getBase64UUID
  }

  def uniqueUUID(): String = {
    s"{${base64IDGenerator.getUUID.toString}}"
  }

  def uniqueTableId: String = uniqueTableIdInternal(0)

  private val MAX_ID_GEN_TRIES = 50

  @tailrec
  private def uniqueTableIdInternal(count: Int): String = {
    val prospectiveId = uniqueId
    // count starts at 0, so ids from counts 0 to 50 are checked and the id generated at count 51
    // is discarded before throwing.
    if (count > MAX_ID_GEN_TRIES) {
      throw new WorkflowException("Unable to generate table id. Please try again in a minute")
    } else if (!prospectiveId.contains("--")) {
      prospectiveId
    } else {
      logger.info("Table id contained invalid characters. Generating new ID")
      uniqueTableIdInternal(count + 1)
    }
  }

  /**
    * Custom split method. This method simply splits the string passed to it on "," but it ignores commas
    * contained in quotes.
    * i.e. the string `Hello,Goodbye,"Hello, again",Goodbye again` becomes
    * `Seq(Hello, Goodbye, Hello, again, Goodbye again)`
    */
  def splitOnComma(i: String, preserveQuotes: Boolean=false): Seq[String] = {
    val ts = new ListBuffer[String]()
    val sb = new mutable.StringBuilder
    var inQuotes = false
    i.foreach {
      case '"' => {
        inQuotes = !inQuotes
        if (preserveQuotes) sb += '"'
      }
      case ',' => {
        if (inQuotes) {
          sb += ','
        } else {
          ts += sb.toString()
          sb.clear()
        }
      }
      case ' ' if sb.isEmpty && !inQuotes =>
      case c => sb += c
    }
    if (sb.nonEmpty) ts += sb.toString()
    ts
  }

  /**
    * Custom split method. This method simply splits the string passed to it on " " but it ignores spaces
    * contained in quotes or parentheses.
    * i.e. the string `Hello Goodbye "Hello again" Goodbye` becomes
    * `Seq(Hello, Goodbye, Hello again, Goodbye)`
    */
  def splitOnWhitespace(i: String): Seq[String] = {
    val ts = new ListBuffer[String]()
    val sb = new mutable.StringBuilder
    var inQuotes = false
    var inParens = false
    i.foreach {
      case ' ' if !inQuotes && !inParens =>
        if (sb.nonEmpty) ts += sb.toString()
        sb.clear()
      case ' ' => sb += ' '
      case '\"' if !inParens =>
        inQuotes = !inQuotes
      case '\"' =>
        sb += '\"'
      case '(' =>
        inParens = true
        sb += '('
      case ')' =>
        inParens = false
        sb += ')'
      case c => sb += c
    }
    if (sb.nonEmpty) ts += sb.toString()
    ts
  }

  private val MAX_TABLE_LEN = 50

  lazy private val r: Regex = "\\{schemaName\\}_([a-zA-Z0-9_]*)".r

  /**
    * A function to replace all instances of {schemaName}_TABLE_NAME to the fully qualified domain name for the schema
    *
    * @param statement The user defined SQL statement to process
    * @return The modified SQL statement
    */
  def replaceSchemaName(statement: String, tableMap: TreeMap[String, String]): String = {

    // The looked-up name is used as a regex replacement, so '$' or '\' in it is treated as a group
    // reference. Unknown names fall back to the bare short name without the {schemaName}_ prefix.
    r.replaceAllIn(statement, m => {
      val shortTableName = m.group(1)
      tableMap.getOrElse(shortTableName, {
        logger.warn(s"Unable to find qualified name for $shortTableName")
        shortTableName
      })
    })
  }

  /**
   * tableName must be shorter than 50 characters, or maxBaseLen goes negative and substring
   * throws. With "JOBS" (4), the schema is cut to 45 characters, giving 50 in total.
   */
  def makeLongTableName(schemaName: String, tableName: String): String = {
    val maxBaseLen = MAX_TABLE_LEN - tableName.length - 1 // account for _
    val shortenedBase = if (schemaName.length > maxBaseLen) {
      schemaName.substring(0, maxBaseLen)
    } else {
      schemaName
    }
    s"${shortenedBase}_$tableName"
  }

  def getItemId(url: String): Option[String] = {
    // Captures everything after "id=" to the end, so "home/item.html?id=abc&x=1" gives "abc&x=1".
    val r: Regex = "(?i)home/item\\.html\\?id=(.*)$".r
    val m = r.findFirstMatchIn(url)
    m map {x => x.group(1)}
  }
}
