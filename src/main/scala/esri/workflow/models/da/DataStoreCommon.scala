/*
 * Declares the stored job fields that DataStoreJob and DataStoreJobBasic share, so code can read
 * either one through a single type. Optional dates and text are Options, and closed and
 * hasLocation are Short values.
 */
package esri.workflow.models.da

import java.time.ZonedDateTime

trait DataStoreCommon {
  def jobId: String

  def jobName: String

  def ownedBy: String

  def createdBy: String

  def notes: Option[String]

  def description: Option[String]

  def createdDate: ZonedDateTime

  def startDate: Option[ZonedDateTime]

  def startedDate: Option[ZonedDateTime]

  def dueDate: Option[ZonedDateTime]

  def endDate: Option[ZonedDateTime]

  def parentJob: Option[String]

  def percentComplete: Double

  def priorityRank: Int

  def diagram: String

  def diagramVersion: Int

  def jobStatus: String

  def jobTemplateId: String

  def jobTemplateName: String

  def hasLocation: Option[Short]

  def closed: Short
}
