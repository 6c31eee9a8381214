/*
 * Delegates decryption of an encrypted key string to the static KeyUtil.decryptKey.
 */
package esri.workflow.utils

import com.esri.arcgis.discovery.util.KeyUtil

class WorkflowKeyUtil {
  def decryptKey(encrypted: String): String = KeyUtil.decryptKey(encrypted)
}
