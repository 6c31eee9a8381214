/*
 * Runs the define-location step of a workflow job, which fixes a geometry as the job's location
 * and finishes with a padded bounding box as the step output. A StepExecuteMessage takes one of
 * three paths. When the args mark it as Arcade, the expression is evaluated and saved at once.
 * Otherwise the step asks the client to pick or draw the geometry, with the search text resolved
 * through Arcade first if one is given. Saves from either path come back to this actor as a
 * DBResponse, which replies to the original sender.
 */
package esri.workflow.models.steps

import javax.inject.Inject

import akka.pattern.pipe
import esri.workflow.WorkflowConstants
import esri.workflow.actors.{DefineLocationLocationResponse, DefineLocationStepInfoRequiredNotificationMessage}
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{ConfigDB, Database, JobsDB}
import esri.workflow.models.arcade.ArcadeParser
import esri.workflow.models.steps.AllowedAction.{Cancel, ValueSet}
import esri.workflow.utils.FutureHelpers.FutureHelpersImplicits
import esri.workflow.utils.GeomUtils
import play.api.libs.json.Json

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

class DefineLocationStep @Inject()(geomUtils: GeomUtils, db: Database, arcadeParser: ArcadeParser) extends StepActor {
  /**
   * Lazy, so the database handles are read only when a message first needs them.
   */
  private lazy val configDB: ConfigDB = db.configDB
  private lazy val jobsDB: JobsDB = db.jobsDB
  override val logger = play.api.Logger(getClass)

  /**
   * Every Future map, recover and pipeTo in this actor runs on the actor's dispatcher.
   */
  private implicit val executionContext: ExecutionContext = context.dispatcher

  private def parseArcade(stepExecutionInfo: StepExecutionInfo, geometryType: GeometryType, arcadeExpression: String): Future[DBResponse] = {
    getArcadeParser(arcadeParser, jobsDB, configDB, stepExecutionInfo) map { parse =>
      // When the parser yields nothing for the expression, the raw expression text is stored as
      // the location.
      val parsedValue = parse(arcadeExpression).getOrElse(arcadeExpression)
      (parse, parsedValue)
    } flatMap { case (parse, parsedValue) =>
      // Try catches an exception thrown while starting the save, and recover turns any failure
      // into false, so the caller always gets a DBResponse rather than a failed future.
      Try(jobsDB.setJobLocation(stepExecutionInfo.jobId, geometryType, Some(parsedValue), RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId))).tryToFuture.recover { case t: Throwable =>
        logger.error("Failed to update job location")
        logger.debug(s"Failed to update job location error: $t")
        false
      } map { success =>
        DBResponse(stepExecutionInfo, Some(parsedValue), success)
      }
    }
  }
  /**
   * Resolves the zoom search text through the job's Arcade parser, keeping the original text
   * wherever parsing yields nothing; with no search text the result is None.
   */
  private def parseSearchText(stepExecutionInfo: StepExecutionInfo, args: DefineLocationStepArgs,
                      stepHelp: StepHelp): Future[Option[String]] = {
    logger.debug(s"Parsing search text: ${args.zoomToSearchText}")

    getArcadeParser(arcadeParser, jobsDB, configDB, stepExecutionInfo) map { parse =>
      val parsedSearchText: Option[String] = args.zoomToSearchText.map(text => parse(text).getOrElse(text))
      (parse, parsedSearchText)
    } map { case (_, parsedSearchText) => parsedSearchText }
  }

  override def stepReceive: PartialFunction[Any, Unit] = {
    case msg: StepExecuteMessage =>
      val stepExecutionInfo = msg.stepExecutionInfo
      val jsonArgs = msg.args
      val stepHelp = msg.stepHelp
      logger.trace(s"Executing define location step w/ args = $jsonArgs")
      val args = parseArgs[DefineLocationStepArgs](jsonArgs)

      // An absent isArcade counts as false, and the Arcade path wins even when search text is also
      // set.
      if (args.isArcade.getOrElse(false)) {
        // Reports the step as running before the asynchronous save, since the finished or error
        // reply only comes later from the DBResponse case.
        sender ! StepRunningMessage(stepExecutionInfo, AllowedAction.ValueSet(), Some(stepExecutionInfo.jobId))
        val arcadeExpression = args.arcadeInput.getOrElse("")
        // The result is piped to self with the current sender as the sender, so the DBResponse
        // handler replies to the original requester.
        parseArcade(stepExecutionInfo, args.geometryType, arcadeExpression).pipeTo(self)(sender)
      }
      else if (args.zoomToSearchText.nonEmpty) {
        // The sender is evaluated here inside receive, not inside the future callback, so the
        // reply still reaches the right actor.
        parseSearchText(stepExecutionInfo, args, stepHelp) map { parsedText =>
          StepInfoRequiredMessage(stepExecutionInfo, DefineLocationStepInfoRequiredNotificationMessage(
            stepExecutionInfo.jobId, stepExecutionInfo.stepId, "StepRunning",
            ValueSet(Cancel), stepHelp.helpText,
            OpenProItem(args.name, args.itemType, repointVersion = false, resetVersion = false, exportToPortal = false), args.geometryType,
            args.userPrompt.getOrElse(""), args.url, args.methodType, parsedText))
        } recover { case t: Throwable =>
          logger.debug(s"Error parsing args $t")
          // A parse failure is sent as a step error instead of leaving the requester without a
          // reply.
          StepErrorMessage(stepExecutionInfo, "ParseArgsError")
        } pipeTo sender
      }
      else {
        val msg = DefineLocationStepInfoRequiredNotificationMessage(
          stepExecutionInfo.jobId, stepExecutionInfo.stepId, "StepRunning",
          ValueSet(Cancel), stepHelp.helpText, OpenProItem(args.name, args.itemType, repointVersion = false, resetVersion = false, exportToPortal = false),
          args.geometryType, args.userPrompt.getOrElse(""), args.url, args.methodType, args.zoomToSearchText)
        sender ! StepInfoRequiredMessage(stepExecutionInfo, msg)
      }
    case GetInfoRequiredMessage(stepExecutionInfo, args, stepHelp, _) =>
      // A request to resend the info prompt simply reruns the execute flow, keeping the original
      // sender.
      self.tell(StepExecuteMessage(stepExecutionInfo, args, stepHelp), sender)

    case StepInfoReceivedMessage(stepExecutionInfo, step, jsonArgs) =>
      logger.trace(s"Got response from step ${stepExecutionInfo.stepId} on job ${stepExecutionInfo.jobId}")
      step match {
        case DefineLocationLocationResponse(_, _, failed, geometryString) =>
          // The client flags a failure when it could not open the item, and nothing is saved in
          // that case.
          if (failed) sender ! StepErrorMessage(stepExecutionInfo, "FailedToOpenItems")
          else {
            val args = parseArgs[DefineLocationStepArgs](jsonArgs)
            logger.debug(s"Saving location for job ${stepExecutionInfo.jobId}, geometryType=${args.geometryType}, geometryString=$geometryString")
            // The geometry the client sent is stored as-is; a None geometry is passed through to
            // the save unchanged.
            val saveResult: Future[Boolean] = jobsDB.setJobLocation(stepExecutionInfo.jobId, args.geometryType, geometryString, RequestContext(stepExecutionInfo.orgInfo.token, stepExecutionInfo.itemId))

            saveResult.recover { case t: Throwable =>
              logger.error("Failed to update job location")
              logger.debug(s"Failed to update job location error: $t")
              false
            }.map(success => DBResponse(stepExecutionInfo, geometryString, success)).pipeTo(self)(sender)
          }
        // Any other response type fails the step.
        case _ => sender ! StepErrorMessage(stepExecutionInfo, "InvalidResponse")
      }

    case DBResponse(stepExecutionInfo, geometryString, success) =>
      logger.trace(s"Saving location for job ${stepExecutionInfo.jobId} response is $success")
      if (success) {
        val locationString: Option[String] = geometryString map { geometry =>
          logger.trace(s"Getting bounding box for job location, job=${stepExecutionInfo.jobId}, geometry=$geometry")
          // Pads the geometry's bounding box by the configured buffer; the SRID comes from the
          // geometry's spatial reference and falls back to the Web Mercator constant when it has
          // none.
          val mapGeometry = geomUtils.readJsonGeometry(geometry)
          val bbox = geomUtils.getBoundingBox(mapGeometry, padding = Some(WorkflowConstants.LOCATION_BOUNDING_BOX_BUFFER_SIZE))
          val srid = Option(mapGeometry.getSpatialReference).map(_.getID).getOrElse(WorkflowConstants.WEB_MERCATOR_WKID)
          // The output is a one-element JSON array holding a single string,
          // "xmin,ymin,xmax,ymax,srid".
          Json.toJson(Seq(s"${bbox.getXMin},${bbox.getYMin},${bbox.getXMax},${bbox.getYMax},$srid")).toString
        }

        // With no geometry the step still finishes, but with no outputs.
        val stepOutputs = locationString.map(loc => StepOutputs(Some(Seq(DefaultStepOutput(Some(loc))))))
        logger.trace("Done calculating bounding box. Sending step finished")
        sender ! StepFinishedMessage(stepExecutionInfo, stepOutputs = stepOutputs)
      }
      else sender ! StepErrorMessage(stepExecutionInfo, "FailedToSaveLocation")
  }

  /**
   * Internal message that carries the save outcome from a future back into the actor.
   */
  case class DBResponse(stepExecutionInfo: StepExecutionInfo, geometry: Option[String], success: Boolean)
}
