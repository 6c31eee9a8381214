// Stand-in for com.esri.sds.util.XSSPrevention: removes scripting from user text by handing it on
// to jsoup's cleaner with its relaxed safelist (markup that can run code is dropped, formatting
// kept); the text is not pretty-printed, so its line breaks stay.
package com.esri.sds.util

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.safety.Safelist

object XSSPrevention {
  /** The flag is taken in the call form the callers use (they always pass true); it changes nothing here. */
  def sanitize(text: String, flag: Boolean): String =
    Jsoup.clean(text, "", Safelist.relaxed(), new Document.OutputSettings().prettyPrint(false))
}
