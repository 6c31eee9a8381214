/*
 * Base actor for property-update steps, holding shared data access, the Arcade parser and extended
 * property helpers. getFieldPropertiesInternal pairs configured identifiers with default
 * overrides, and getJobDataStoreItems loads what the property details need. getOverrideValue turns
 * an override into the value to use, evaluating Arcade expressions or validating literal text.
 * Futures built in subclasses run on executionContext, the actor's dispatcher.
 */
package esri.workflow.models.steps

import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{ConfigDB, JobsDB}
import esri.workflow.models.arcade.{ArcadeParseMode, ArcadeParser}
import esri.workflow.models.da._
import esri.workflow.models.da.diagram.DataStoreWorkflowDiagram
import esri.workflow.models.rest._
import esri.workflow.utils.{ExtPropertiesUtils, LatestJobProgressRecords}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

abstract class UpdatePropertiesStepActor(override val jobsDB: JobsDB, val configDB: ConfigDB, val arcadeParser: ArcadeParser, val extPropertiesUtils: ExtPropertiesUtils)
  extends StepActor with StepComments {

  implicit val executionContext: ExecutionContext = context.dispatcher

  /**
   * Returns the override to use, or None so the caller falls back to the stored value. An Arcade
   * result is returned as is, without type validation. Literal text is validated against the
   * extended table definition when one is given, otherwise against the basic job property rules,
   * so a priorityRank override of "high" is discarded.
   */
  protected def getOverrideValue(job: DataStoreJob,
                                 tableDef: Option[DataStoreExtendedPropertyTableDefinition],
                                 propertyName: String,
                                 dataType: DataType,
                                 value: String,
                                 inputType: InputType,
                                 jobProgress: LatestJobProgressRecords,
                                 diagram: DataStoreWorkflowDiagram, stepExecutionInfo: StepExecutionInfo): Option[String] = {
    logger.trace(s"Retrieving override value for property=$propertyName, dataType=$dataType, value=$value")
    if (inputType == InputType.Arcade) parseArcade(job, value, jobProgress, diagram, stepExecutionInfo)
    else {
      logger.trace(s"Validating field: propertyName=${propertyName}, value=$value, dataType=$dataType")
      val isValidForType = if (tableDef.isDefined) {
        Try(extPropertiesUtils.validateField(tableDef.get, propertyName, Some(value))).isSuccess
      } else Try(BasicPropertyValidator.validateJobPropertyValue(propertyName, value)).isSuccess

      if (isValidForType) {
        logger.trace(s"Override value '$value' is valid for property $propertyName, value will be used")
        Some(value)
      } else {
        logger.debug(s"Override value '$value' is invalid for property $propertyName, value discarded")
        None
      }
    }
  }

  def parseArcade(job: DataStoreJob, expression: String, jobProgress: LatestJobProgressRecords,
                  diagram: DataStoreWorkflowDiagram, stepExecutionInfo: StepExecutionInfo): Option[String] = {
    logger.debug(s"Parsing arcade expression $expression")
    // Arcade evaluation gets its own context, built from the org token and item id the same way
    // the step handlers build theirs.
    val ctx: RequestContext = RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId)
    arcadeParser.parseStrict(ctx,
      stepExecutionInfo.orgInfo.user,
      Some(job),
      jobProgress,
      Some(stepExecutionInfo.stepId),
      Some(diagram))(expression, ArcadeParseMode.Standard)
  }

  protected def getFieldPropertiesInternal(fieldProperties: Seq[String],
                                           maybeDefaultValues: Option[Seq[DefaultValueOverride]]): Seq[FieldPropertyInternal] = {
    val defaultValues = maybeDefaultValues.getOrElse(Seq())
    if (defaultValues.isEmpty) {
      logger.trace("No default value overrides found")
      fieldProperties.map(field => {
        FieldPropertyInternal(identifier = field)
      })
    } else {
      if (fieldProperties.size != defaultValues.size) {
        logger.warn("Default values list size does not match field properties list size, will try to do a best match")
      }
      // Overrides match fields by position, not by identifier: with fields a, b, c and two
      // overrides, a and b take the overrides with hasValueOverride set, c gets the plain
      // defaults, and overrides past the last field are ignored.
      fieldProperties.zipWithIndex.map { case (field, index) =>
        if (index < defaultValues.size) {
          val defaultValue = defaultValues(index)
          FieldPropertyInternal(field, defaultValue.inputType, defaultValue.value, defaultValue.visible, hasValueOverride = true)
        } else FieldPropertyInternal(identifier = field)
      }
    }
  }

  protected def getJobDataStoreItems(jobId: String)(implicit ctx: RequestContext):
  Future[(DataStoreJob, DataStoreJobTemplate, LatestJobProgressRecords, DataStoreWorkflowDiagram)] = {
    // The four loads run one after another because the later ones need fields of the job; a
    // failure in any of them fails the whole future.
    for {
      job <- jobsDB.getJob(jobId, ctx)
      jobTemplate <- configDB.getJobTemplate(job.jobTemplateId)
      jobProgress <- jobsDB.getLatestJobProgress(job.jobId)
      diagram <- configDB.getDiagram(job.diagram, job.diagramVersion)
    } yield (job, jobTemplate, jobProgress, diagram)
  }
}
