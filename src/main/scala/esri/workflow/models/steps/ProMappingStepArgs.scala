/*
 * Arguments for a Pro mapping step, parsed from the step's JSON configuration.
 */
package esri.workflow.models.steps

import esri.workflow.models.rest.ActiveVersion
import play.api.libs.json.{Format, Json}

/**
 * Json.format reads a missing Option field as None, but zoomToLocation must be present in the
 * JSON. The step never reads activeVersions here and takes them from the job instead.
 */
case class ProMappingStepArgs(projectInfo: Option[ProjectInfo],
                              openProItems: Option[Seq[OpenProItem]],
                              importPortalItems: Option[Seq[ImportPortalItem]],
                              activeVersions: Option[Seq[ActiveVersion]],
                              zoomToLocation: Boolean,
                              errorInspector: Option[Boolean],
                              canComment: Option[Boolean] = None,
                              commentRequired: Option[Boolean] = None)

object ProMappingStepArgs {

  implicit val format: Format[ProMappingStepArgs] = Json.format[ProMappingStepArgs]

}
