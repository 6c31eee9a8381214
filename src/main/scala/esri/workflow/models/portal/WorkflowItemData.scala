package esri.workflow.models.portal

import play.api.libs.json.{Format, Json}

/**
 * Item registration information
 * @param groupId - identifier of the group
 * @param workflowSchema - workflow item information
 * @param workflowLocations - optional workflow locations item information
 */
case class WorkflowItemData(groupId: String,
                            workflowSchema: ItemData,
                            workflowLocations: Option[ItemData])

object WorkflowItemData {
  /**
   * A missing workflowLocations reads as None, and None is left out when writing. ItemData must
   * have its own implicit Format in scope.
   */
  implicit val format: Format[WorkflowItemData] = Json.format[WorkflowItemData]
}
