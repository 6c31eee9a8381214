/*
 * Strips script content from text for HTML use: safeEncode sanitizes and then escapes entities for
 * output, while safeDecode unescapes entities twice before sanitizing and unescaping once more;
 * blank or null input comes back unchanged.
 */
package esri.workflow.utils.security

import javax.inject.Inject

import com.esri.sds.util.XSSPrevention
import org.apache.commons.lang3.StringUtils
import org.jsoup.nodes.Entities
import org.jsoup.parser.Parser
import play.api.Logger

class SanitizeUtil @Inject()() {

  val logger = Logger(this.getClass)

  def safeEncode(text: String) = {
    if (StringUtils.isBlank(text)) text
    else {
      logger.trace(s"Safe encoding text: $text")
      val sanitizedText = sanitize(text, unescapeAfterSanitize = false)
      val escapedText = Entities.escape(sanitizedText)
      logger.trace(s"Escaped text: $escapedText")
      escapedText.trim
    }
  }

  def safeDecode(text: String) = {
    if (StringUtils.isBlank(text)) text
    else {
      logger.trace(s"Safe decoding text: $text")
      // decode twice
      val tempDecodedText = Parser.unescapeEntities(text, true)
      val decodedText = Parser.unescapeEntities(tempDecodedText, true)
      logger.trace(s"Decoded text: $decodedText")

      sanitize(decodedText, true)
    }
  }

  //sanitize for XSS and then unescape
  private def sanitize(text: String, unescapeAfterSanitize: Boolean = true) = {
    val sanitizedText = XSSPrevention.sanitize(text, true)
    logger.trace(s"Sanitized text: $sanitizedText")

    // safeDecode passes true to get plain text back; safeEncode passes false and escapes the
    // result itself.
    if (unescapeAfterSanitize) {
      val unescapedText = Parser.unescapeEntities(sanitizedText, true).trim
      logger.trace(s"Sanitized unescaped text: $unescapedText")
      unescapedText
    }
    else sanitizedText.trim
  }
}
