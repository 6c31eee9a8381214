/*
 * Concrete ZipHelper for injection; all zipping behaviour comes from the trait.
 */
package esri.workflow.utils

class ZipHelperImpl extends ZipHelper
