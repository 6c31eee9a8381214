package esri.workflow.models.arcade

import javax.inject.Inject

import com.esri.arcgis.arcade.types.ArcadeType
import com.esri.arcgis.arcade.{ArcadeEvaluator, ArcadePortal}
import com.esri.core.geometry.SpatialReference
import esri.workflow.WorkflowConstants
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.exceptions.{ArcadeMissingContextValuesException, ArcadeNoValueException}
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.da.diagram.Diagram
import esri.workflow.models.steps.StepReturnValue
import esri.workflow.models.portal.User
import esri.workflow.utils.LatestJobProgressRecords
import play.api.Logger

import scala.util.Try

/**
  * A helper class for parsing Arcade expressions
  *
  * @param afFactory The [[ArcadeFunctions]] factory.
  */
class ArcadeParser @Inject()(afFactory: ArcadeFactory, arcadePortalFactory: ArcadePortalFactory) {
  private val logger: Logger = Logger(this.getClass)

  /**
    * Parses a token string leaving outputting null if the token value is null and returning the input token if parsing
    * fails.
    *
    * @param ctx The [[RequestContext]].
    * @param user The requesting user.
    * @param job An optional [[DataStoreJob]].
    * @param records An optional collection of [[LatestJobProgressRecords]].
    * @param stepId An options step id.
    * @param diagram An optional [[Diagram]].
    * @param addedContexts Any additional contexts.
    * @param string The string to the parsed for Arcade expressions.
    * @param parseMode The [[ArcadeParseMode]].
    * @return The token output.
    */
  def parseStrict(ctx: RequestContext,
                  user: User,
                  job: Option[DataStoreJob],
                  records: LatestJobProgressRecords = new LatestJobProgressRecords(Seq()),
                  stepId: Option[String] = None,
                  diagram: Option[Diagram] = None,
                  addedContexts: Map[String, Any] = Map.empty)(
                  string: String,
                  parseMode: ArcadeParseMode = ArcadeParseMode.Standard,
                  allowDecrypt: Boolean = false): Option[String] = {

    val tryParsed: Try[String] = Try {
      evaluateAsType(ctx, user, job, records, stepId, diagram, addedContexts, string, classOf[String], parseMode, allowDecrypt)
    }.map { parsed =>
      logger.trace(s"Token parser parsed $string to $parsed")
      parsed
    }.recover {
      // any of these exceptions indicate a null value should be returned rather than the original string
      case e@(_: ArcadeNoValueException | _: ArcadeMissingContextValuesException) =>
        logger.trace(s"Token parser threw exception, returning null", e)
        // recover must yield a String, so null is cast here and only becomes None at the Option
        // wrap below.
        null.asInstanceOf[String]
      case e: Throwable =>
        // Any other failure, such as text that is not a valid expression, passes the input through
        // unchanged rather than failing the caller.
        logger.trace(s"String was not considered a valid token, returning string as-is", e)
        string
    }

    // recover handles every non-fatal failure, so get does not throw here; Option turns the null
    // from the no-value branch into None.
    val parsed: Option[String] = Option(tryParsed.get)
    logger.trace(s"Output of token parser is $parsed")
    parsed
  }

  /**
    * Evaluates an arcade expression.
    *
    * @param ctx The [[RequestContext]].
    * @param user The current logged in user.
    * @param job An option [[DataStoreJob]].
    * @param records A collection [[LatestJobProgressRecords]].
    * @param stepId An optional step id.
    * @param diagram An optional diagram.
    * @param addedContexts Any additional contexts.
    * @param string The text to be parsed for Arcade expressions.
    * @param parseMode The [[ArcadeParseMode]].
    * @param allowDecrpyt Whether or not to allow decryption.
    * @return The evaluated value.
    */
  def evaluate(ctx: RequestContext,
               user: User,
               job: Option[DataStoreJob],
               records: LatestJobProgressRecords = new LatestJobProgressRecords(Seq()),
               stepId: Option[String] = None,
               diagram: Option[Diagram] = None,
               addedContexts: Map[String, Any] = Map.empty,
               string: String,
               parseMode: ArcadeParseMode = ArcadeParseMode.Standard,
               allowDecrpyt: Boolean = false
              ): Any = {
    logger.trace(s"Evaluating arcade expression $string")
    // Unlike parseStrict, failures from building or evaluating propagate to the caller and the raw
    // result is returned untyped.
    val a: ArcadeEvaluator = getArcadeEvaluator(ctx, user, job, records, stepId, diagram, addedContexts, string, parseMode, allowDecrpyt)
    a.evaluate()
  }

  /**
    * Evaluates an arcade expression giving you best guess as to what value is output for that string.
    *
    * @param ctx The [[RequestContext]].
    * @param user The current [[User]].
    * @param job An option [[DataStoreJob]].
    * @param records A collection [[LatestJobProgressRecords]].
    * @param stepId An optional step id.
    * @param diagram an optional Diagram.
    * @param addedContexts And additional context map.
    * @param string The string to be parsed for arcade expressions.
    * @param resultType A class method specifying the type expected out.
    * @param parseMode The [[ArcadeParseMode]].
    * @param allowDecrypt is use of the Decrypt function allowed.
    * @tparam T The type of the output.
    * @return The class of the resultType
    */
  private def evaluateAsType[T](ctx: RequestContext,
                        user: User,
                        job: Option[DataStoreJob],
                        records: LatestJobProgressRecords = new LatestJobProgressRecords(Seq()),
                        stepId: Option[String] = None,
                        diagram: Option[Diagram] = None,
                        addedContexts: Map[String, Any] = Map.empty,
                        string: String,
                        resultType: Class[T],
                        parseMode: ArcadeParseMode = ArcadeParseMode.Standard,
                        allowDecrypt: Boolean): T = {
    logger.trace(s"Evaluating arcade expression $string as type = $resultType")
    val a: ArcadeEvaluator = getArcadeEvaluator(ctx, user, job, records, stepId, diagram, addedContexts, string, parseMode, allowDecrypt)
    // Asks the evaluator for resultType; parseStrict passes classOf[String].
    a.evaluate(resultType)
  }

  /**
    * Configures and instance of the ArcadeEvaluator ready for use.
    *
    * @param ctx The [[RequestContext]].
    * @param user The current [[User]].
    * @param job An option [[DataStoreJob]].
    * @param records A collection of [[LatestJobProgressRecords]].
    * @param stepId An optional step id.
    * @param diagram An optional Diagram.
    * @param addedContexts Any added contexts.
    * @param string The string o be parsed for arcade expression.
    * @param parseMode The [[ArcadeParseMode]] to be used.
    * @param allowDecrypt Whether to allow decryption or not.
    * @param spatialReference The spatial reference ot be output.
    * @return An instance of [[ArcadeEvaluator]].
    */
  private def getArcadeEvaluator(ctx: RequestContext,
                                 user: User,
                                 job: Option[DataStoreJob],
                                 records: LatestJobProgressRecords = new LatestJobProgressRecords(Seq()),
                                 stepId: Option[String] = None,
                                 diagram: Option[Diagram] = None,
                                 addedContexts: Map[String, Any] = Map.empty,
                                 string: String,
                                 parseMode: ArcadeParseMode = ArcadeParseMode.Standard,
                                 allowDecrypt: Boolean,
                                 spatialReference: SpatialReference = SpatialReference.create(WorkflowConstants.WEB_MERCATOR_WKID)): ArcadeEvaluator = {

    // Starts with the general functions, before the user and job functions are added.
    var parser: ArcadeEvaluator.Builder = ArcadeEvaluator.newBuilder()
      .setScriptSource(string)
      .withInstanceFunctions(afFactory.createGeneralArcadeFunctions(ctx, parseMode, allowDecrypt))

    // configure user specific functions to this parser
    parser = configureUserFunctions(parser, user, ctx, parseMode)

    // if we have a job add the job specific functions to this parser
    if (job.isDefined) {
      // Records, stepId, diagram and addedContexts reach the evaluator only through this call, so
      // without a job they are ignored and $job, $step and $parentJob stay unset.
      parser = configureJobFunctions(parser, job.get, ctx, user, parseMode, spatialReference, records, stepId, diagram, addedContexts)
    }

    // setup the portal
    val portalManager = arcadePortalFactory.createPortalManager()
    // The portal client is built from the request token, so portal lookups use the caller's token.
    portalManager.addPortal(arcadePortalFactory.createClient(ctx.token))
    parser.setPortalManager(portalManager)
    val portal: ArcadePortal = arcadePortalFactory.createCurrentPortal()
    // Set after the job configuration, so it comes after any addedContexts entries.
    parser.setContextVariable("$currentPortal", portal)

    parser.build()
  }

  /**
    * Configures the parser with job specific context and functions.
    *
    * @param inParser The [[ArcadeEvaluator.Builder]].
    * @param job The current [[DataStoreJob]].
    * @param ctx The current [[RequestContext]].
    * @param user The current [[User]].
    * @param parseMode The current [[ArcadeParseMode]].
    * @param spatialReference The requested spatial reference.
    * @param records a [[LatestJobProgressRecords]] collection.
    * @param stepId An option step id value.
    * @param diagram The option [[Diagram]].
    * @param addedContexts Any addition context.
    * @return An updated [[ArcadeEvaluator.Builder]].
    */
  private def configureJobFunctions(inParser: ArcadeEvaluator.Builder,
                                    job: DataStoreJob,
                                    ctx: RequestContext,
                                    user: User,
                                    parseMode: ArcadeParseMode,
                                    spatialReference: SpatialReference,
                                    records: LatestJobProgressRecords,
                                    stepId: Option[String],
                                    diagram: Option[Diagram],
                                    addedContexts: Map[String, Any]): ArcadeEvaluator.Builder = {

    // The records and diagram variants are assigned back to af; both must be applied before af is
    // registered at the end of this method.
    var af: JobArcadeFunctions = afFactory.createJobArcadeFunctions(ctx, job, user, parseMode, spatialReference)

    var parser = inParser
    parser.setContextVariable("$stepFailed", ArcadeType.normalize(StepReturnValue.STEP_FAILED))
    parser.setContextVariable("$stepSuccess", ArcadeType.normalize(StepReturnValue.STEP_SUCCESS))
    parser.setContextVariable("$job", ArcadeType.normalize(job.jobId))

    // $parentJob is only defined when the job has a parent.
    job.parentJob.foreach(parentJobId => parser.setContextVariable("$parentJob", ArcadeType.normalize(parentJobId)))

    // No caller in this class passes spatialReference, so this is always the WEB_MERCATOR_WKID
    // default.
    parser.setSpatialReference(spatialReference)

    // The default records collection is empty, so progress records are attached only when the
    // caller supplies some.
    if (records.nonEmpty) {
      af = af.withJobProgressRecords(records)
    }

    if (stepId.isDefined) {
      // $step is only defined when a step id is given.
      parser = parser.setContextVariable("$step", ArcadeType.normalize(stepId.get))
    }

    if (diagram.isDefined) {
      af = af.withDiagram(diagram.get)
    }

    // add any additional context
    addedContexts.foreach(x => parser = parser.setContextVariable(x._1, ArcadeType.normalize(x._2)))

    // Job functions are registered after the general and user functions added by
    // getArcadeEvaluator.
    parser.withInstanceFunctions(af)
  }

  /**
    * Configures the parser with user specific context and functions.
    *
    * @param inParser The [[ArcadeEvaluator.Builder]].
    * @param user The current [[User]].
    * @param ctx The current [[RequestContext]].
    * @param parseMode The current [[ArcadeParseMode]].
    * @return An updated [[ArcadeEvaluator.Builder]].
    */
  private def configureUserFunctions(inParser: ArcadeEvaluator.Builder,
                                     user: User,
                                     ctx: RequestContext,
                                     parseMode: ArcadeParseMode): ArcadeEvaluator.Builder = {

    // These context functions are specific to users and are added to ever instance of the expression parser
    val af: ArcadeFunctions = afFactory.createUserArcadeFunctions(ctx, user, parseMode)

    // Set for every evaluator, with or without a job.
    inParser.setContextVariable("$currentUser", ArcadeType.normalize(user.username))
      .withInstanceFunctions(af)
  }
}
