/*
 * An actor drives a step that asks a client to run a Pro geoprocessing tool. An execute message
 * first evaluates any Arcade-typed parameters, then replies with an info-required notification
 * carrying the tool details and the resolved values. The client's answer later arrives as
 * StepInfoReceivedMessage and becomes a running, error or finished reply. Every message parses its
 * arguments from JSON again, so no step state is kept between messages.
 */
package esri.workflow.models.steps

import java.time.{Instant, ZoneOffset, ZonedDateTime}
import javax.inject.Inject

import esri.workflow.WorkflowConstants.GPDataTypes
import esri.workflow.actors.{ProGPHandledResponse, ProGPStepInfoRequiredNotificationMessage, PropertyResponseStepInfo}
import esri.workflow.da.Database
import esri.workflow.models.arcade.ArcadeParser
import esri.workflow.models.rest.NameValuePair
import esri.workflow.models.steps.AllowedAction.Cancel
import esri.workflow.models.steps.AllowedAction.ValueSet
import play.api.Logger
import play.api.libs.concurrent.InjectedActorSupport

import scala.concurrent.Future
import scala.util.Try

class ExecuteProGPStep @Inject()(db: Database, arcadeParser: ArcadeParser) extends StepActor with InjectedActorSupport {
  private lazy val jobsDB = db.jobsDB
  private lazy val configDB = db.configDB

  override val logger = Logger(this.getClass)
  private implicit val executionContext = context.dispatcher

  override def stepReceive: Receive = {
    case StepExecuteMessage(stepExecutionInfo, jsonArgs, stepHelp) =>
      // Captured here because sender() must not be read inside the Future callbacks below, which
      // run after this message has been handled.
      val s = sender()
      logger.debug(s"Json args = $jsonArgs")
      val args = parseArgs[ExecuteProGPArgs](jsonArgs)

      // If Arcade evaluation fails, the Future fails and an error reply is sent to the requester.
      parseArcadeParams(stepExecutionInfo, args.parameters) map {
        parsedParams =>
          s ! StepInfoRequiredMessage(stepExecutionInfo,
            ProGPStepInfoRequiredNotificationMessage(jobId = stepExecutionInfo.jobId, stepId = stepExecutionInfo.stepId, msgCode = "StepRunning", allowedActions = ValueSet(Cancel), helpText = stepHelp.helpText, prompt = args.prompt, toolboxType = args.toolboxType, toolbox = args.toolbox, toolName = args.toolName, visible = args.visible, isGPLogAttached = args.isGPLogAttached, gpLogAttachmentFolder = args.gpLogAttachmentFolder, parameters = parsedParams)
          )
      } recover {
        // Any failure, including a failed Arcade parser lookup, gets the same "ProGPFailed" code
        // that a client reporting the tool as unhandled gets.
        case e: Throwable =>
          logger.error(s"Failed to evaluate Pro GP parameters for step ${stepExecutionInfo.stepId} on job ${stepExecutionInfo.jobId}", e)
          s ! StepErrorMessage(stepExecutionInfo, "ProGPFailed")
      }

    case x: GetInfoRequiredMessage =>
      val stepExecutionInfo = x.stepExecutionInfo
      val jsonArgs = x.args
      val stepHelp = x.stepHelp
      val isPartial = x.isPartial
      val s = sender()
      val args = parseArgs[ExecuteProGPArgs](jsonArgs)

      // A partial request sends the notification with no parameters, so no Arcade evaluation
      // happens.
      if (isPartial) {
        s ! StepInfoRequiredMessage(stepExecutionInfo,
          ProGPStepInfoRequiredNotificationMessage(jobId = stepExecutionInfo.jobId, stepId = stepExecutionInfo.stepId, msgCode = "StepRunning", allowedActions = ValueSet(Cancel), helpText = stepHelp.helpText, prompt = args.prompt, toolboxType = args.toolboxType, toolbox = args.toolbox, toolName = args.toolName, visible = args.visible, isGPLogAttached = args.isGPLogAttached, gpLogAttachmentFolder = args.gpLogAttachmentFolder, parameters = Seq())
        )
      } else
        // The original requester is passed as the sender, so the execute branch replies to it
        // rather than to this actor.
        self.tell(StepExecuteMessage(stepExecutionInfo, jsonArgs, stepHelp), s)

    case StepInfoReceivedMessage(stepExecutionInfo, stepResponse, jsonArgs) =>
      val args = parseArgs[ExecuteProGPArgs](jsonArgs)

      logger.trace(s"Got response for Pro GP step ${stepExecutionInfo.stepId} on job ${stepExecutionInfo.jobId}")
      stepResponse match {
        case ProGPHandledResponse(_, _, proGPHandled: Boolean) if proGPHandled =>
          sender() ! StepRunningMessage(stepExecutionInfo = stepExecutionInfo, allowedActions = ValueSet(Cancel))
        case response: ProGPHandledResponse => //assume false
          sender() ! StepErrorMessage(stepExecutionInfo, "ProGPFailed")
        case response: PropertyResponseStepInfo =>
          val outputValues = response.propertyResponses
          // The output is matched on its identifier, ignoring case. For example, stepReturnValue
          // "result" with output RESULT of type GPLong and value "42" gives Some(42L). A missing
          // output logs a warning and falls back to STEP_SUCCESS, and a value that fails to
          // convert falls back without a warning.
          val retVal = args.stepReturnValue.flatMap { r =>
            outputValues.find(_.identifier.equalsIgnoreCase(r)).flatMap { v =>
              convertValue(v.dataType, v.value)
            }.orElse({logger.warn(s"No output parameter found named $r"); None})
          }

          // An output with no data type is reported as "GPString".
          val outputs = outputValues.map(v => DefaultStepOutput(value = v.value, name = Some(v.identifier), dataType = Some(v.dataType.getOrElse("GPString"))))

          logger.debug(s"Received the following step output from Pro GP tool: $outputs")

          // With no outputs, None is sent instead of an empty list.
          val stepOutputs = if (outputs.nonEmpty) Some(StepOutputs(Some(outputs))) else None

          sender() ! StepFinishedMessage(stepExecutionInfo = stepExecutionInfo, returnValue = retVal.getOrElse(StepReturnValue.STEP_SUCCESS), stepOutputs = stepOutputs)
        // Any other response type gets "InvalidResponse" and then throws, which fails the handling
        // of this message.
        case x =>
          logger.trace(s"Received $x instead")
          sender() ! StepErrorMessage(stepExecutionInfo, "InvalidResponse")
          throw new Exception
      }
  }

  /**
   * The parser is lazy, so it is only fetched when at least one parameter is Arcade.
   * Future.sequence keeps the input order and fails as a whole if the parser lookup fails. When an
   * expression evaluates to None, its raw text is kept as the value.
   */
  private def parseArcadeParams(stepExecutionInfo: StepExecutionInfo, params: Seq[ProGPParameters]): Future[Seq[NameValuePair]] = {
    lazy val parser = getArcadeParser(arcadeParser, jobsDB, configDB, stepExecutionInfo)

    Future.sequence {
      params map {
        case ProGPParameters(n, v, vt) if vt == InputType.Arcade => parser map { parse => NameValuePair(n, parse(v).getOrElse(v)) };
        case ProGPParameters(n, v, vt) => Future.successful(NameValuePair(n, v))
      }
    }
  }

  /**
   * Both the type and the value must be present. GPDate reads the value as epoch milliseconds in
   * UTC, so "0" gives 1970-01-01T00:00Z. Text that cannot be parsed gives None, and any other type
   * returns the string unchanged.
   */
  def convertValue(dataType: Option[String], value: Option[String]): Option[Any] =
    (dataType, value) match {
      case (Some(d), Some(v)) =>
        if (d == GPDataTypes.GPBoolean) Try(v.toBoolean).toOption
        else if (d == GPDataTypes.GPDouble) Try(v.toDouble).toOption
        else if (d == GPDataTypes.GPLong) Try(v.toLong).toOption
        else if (d == GPDataTypes.GPDate) Try(ZonedDateTime.ofInstant(Instant.ofEpochMilli(v.toLong), ZoneOffset.UTC)).toOption
        else value
      case _ => None
    }
}
