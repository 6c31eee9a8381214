package esri.workflow
package actors

import esri.workflow.models.rest.{DataType, DomainType}
import play.api.libs.json.{Format, Json}

object JobPropertyDetails {
  /**
   * Derived by macro. Absent or null Option fields read as None, and None fields are left out on
   * write. DataType and DomainType need their own implicit Formats in scope to compile.
   */
  implicit val format: Format[JobPropertyDetails] = Json.format[JobPropertyDetails]
}

/**
  * Represents a property to bind for a job in a workflow.
  *
  * @param identifier Unique identifier
  * @param alias      Alternative name to refer to the input in the job
  * @param required   Whether the binding is required for the job to run
  * @param value      Constant value to set for the binding
  * @param dataType   Type of data
  * @param domainType Domain information, if any
  * @param order      Ordering to display bindings
  * @param fieldLength Length of the field
  * @param uniqueId   Unique identifier of the property, if provided
  */
case class JobPropertyDetails(identifier: String, alias: String, required: Boolean, value: Option[String], dataType: DataType,
                              domainType: Option[DomainType], order: Int, fieldLength: Option[Int], uniqueId: Option[String] = None)
  extends BasicPropertyDetails
