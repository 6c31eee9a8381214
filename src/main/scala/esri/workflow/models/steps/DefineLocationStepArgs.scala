/*
 * Holds the define-location step's JSON arguments and the Play JSON format that parseArgs uses to
 * read them.
 */
package esri.workflow.models.steps

import play.api.libs.json._
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx

object DefineLocationStepArgs {
  /**
   * Built with Jsonx so the case class maps field for field to its JSON object.
   */
  implicit val format: Format[DefineLocationStepArgs] = Jsonx.formatCaseClass[DefineLocationStepArgs]
}

case class DefineLocationStepArgs(name: String,
                                  url: Option[String] = None,
                                  itemType: ProItemType,
                                  geometryType: GeometryType,
                                  userPrompt: Option[String],
                                  methodType: MethodType,
                                  isArcade: Option[Boolean],
                                  arcadeInput: Option[String],
                                  zoomToSearchText: Option[String])
