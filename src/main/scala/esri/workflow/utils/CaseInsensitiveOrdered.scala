/*
 * Orders strings alphabetically ignoring letter case, so "Apple" and "apple" compare equal.
 */
package esri.workflow.utils

object CaseInsensitiveOrdered extends Ordering[String] {
  def compare(x: String, y: String): Int = x.compareToIgnoreCase(y)
}
