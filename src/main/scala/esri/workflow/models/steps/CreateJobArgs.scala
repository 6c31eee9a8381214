/*
 * Holds the settings for a job-creating step, with a case-class JSON format derived for reading
 * and writing.
 */
package esri.workflow.models.steps

import play.api.libs.json.Format

case class CreateJobArgs(jobTemplateId:String,createChild:Boolean,createDependency:Boolean)

object CreateJobArgs {
  import ai.x.play.json.Jsonx
  import ai.x.play.json.Encoders._
  implicit val format: Format[CreateJobArgs] = Jsonx.formatCaseClass[CreateJobArgs]
}
