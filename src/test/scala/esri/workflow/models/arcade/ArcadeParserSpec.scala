/*
 * Evaluates expressions through an ArcadeParser whose factory hands out small test function
 * classes instead of the project's own. TestArcadeFactory answers job and user requests with
 * TestArcadeFunctions, which checks the caller's username and returns the full name. General
 * requests get TestGeneralFunctions with Greeting. The tests call parseStrict for text results and
 * evaluate for a boolean on an added $retVal context.
 */
package esri.workflow.models.arcade

import java.time.ZonedDateTime

import com.esri.arcgis.arcade.fn.FunctionAnnotations.NewFunctionAPI
import com.esri.core.geometry.SpatialReference
import esri.workflow.da.Database
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.da.DataStoreJob
import esri.workflow.models.da.diagram.Diagram
import esri.workflow.models.portal.{PortalUrlProvider, User}
import esri.workflow.utils.{FeatureServiceUtils, GeomUtils, JobProgressRecordUtils, LatestJobProgressRecords, PriorityUtil}
import org.scalatest.funsuite.AnyFunSuite
import play.api.Configuration

import scala.concurrent.ExecutionContext.Implicits.global

/** Functions registered with the evaluator, as the project's function classes are. */
class TestGeneralFunctions(val config: Configuration) extends ArcadeFunctions {
  /**
   * Lets expressions call this method as Greeting(...), as the first test does.
   */
  @NewFunctionAPI
  def Greeting(name: String): String = s"Hello $name"
}

class TestArcadeFunctions(val config: Configuration, user: User) extends JobArcadeFunctions {
  @NewFunctionAPI
  def CurrentUserName(username: String): String = {
    // A different username fails the expression instead of returning a name.
    ArcadeHelper.assertArcade(user.username == username, "Incorrect username passed to CurrentUserName")
    user.fullName
  }

  /**
   * Ignores the diagram and returns the same instance.
   */
  def withDiagram(d: Diagram): JobArcadeFunctions = this

  def withJobProgressRecords(r: LatestJobProgressRecords): JobArcadeFunctions = this
}

class TestArcadeFactory(val config: Configuration) extends ArcadeFactory {
  /**
   * Left null; none of the test functions reach these.
   */
  def db: Database = null
  def jobProgressRecordUtils: JobProgressRecordUtils = null
  def geomUtils: GeomUtils = null
  def fsUtils: FeatureServiceUtils = null
  def priorityUtil: PriorityUtil = null

  /**
   * Job and user function requests both get TestArcadeFunctions, so CurrentUserName can be called
   * either way.
   */
  def createJobArcadeFunctions(ctx: RequestContext, job: DataStoreJob, user: User, parseMode: ArcadeParseMode,
                               spatialReference: SpatialReference): JobArcadeFunctions = new TestArcadeFunctions(config, user)

  def createUserArcadeFunctions(implicit ctx: RequestContext, user: User, parseMode: ArcadeParseMode): ArcadeFunctions =
    new TestArcadeFunctions(config, user)

  def createGeneralArcadeFunctions(implicit ctx: RequestContext, parseMode: ArcadeParseMode, allowDecrypt: Boolean): ArcadeFunctions =
    new TestGeneralFunctions(config)
}

class ArcadeParserSpec extends AnyFunSuite {

  /**
   * The portal URL feeds PortalUrlProvider, and the timeout bounds each evaluation.
   */
  private val config = Configuration("wmx.portalUrl" -> "https://localhost/portal", "wmx.arcadeExpressionTimeout" -> "5 seconds")
  private val portalFactory = new ArcadePortalFactory(null, new PortalUrlProvider(config, None, global), null, config, global)
  private val parser = new ArcadeParser(new TestArcadeFactory(config), portalFactory)
  private val ctx = RequestContext("token", "item1")
  private val user = User("alice", "Alice Smith")

  /**
   * Its id "job1" is what $job evaluates to.
   */
  private val job = DataStoreJob("job1", "Job 1", "alice", "alice", None, None, ZonedDateTime.now(), None, None, None, None,
    None, 0.0, 1, "diagram1", 1, "Active", "template1", "Template 1")

  test("an expression is evaluated to text") {
    // $currentUser gives the username "alice", while CurrentUserName gives the full name.
    assert(parser.parseStrict(ctx, user, None)("Greeting($currentUser) + ', ' + CurrentUserName('alice')")
      .contains("Hello alice, Alice Smith"))
    assert(parser.parseStrict(ctx, user, Some(job))("'Job ' + $job").contains("Job job1"))
  }

  test("plain text is returned unchanged") {
    val text = "Please review the job's location before 5 pm."
    // Text with no expression in it comes back as it went in.
    assert(parser.parseStrict(ctx, user, None)(text).contains(text))
    // $job is set only when a job is given
    assert(parser.parseStrict(ctx, user, None)("$job").contains("$job"))
  }

  test("a missing context value gives no value") {
    // "bob" is not the current user, so the function fails and parseStrict gives no value.
    assert(parser.parseStrict(ctx, user, None)("CurrentUserName('bob')").isEmpty)
  }

  test("a path expression evaluates to a Boolean") {
    // Added to the evaluation's contexts, so expressions can read $retVal.
    val retVal = Map[String, Any]("$retVal" -> "S000001")
    // The true result shows $stepSuccess matches this value, and the next line shows $stepFailed
    // does not.
    assert(parser.evaluate(ctx, user, Some(job), addedContexts = retVal, string = "$retVal == $stepSuccess") == java.lang.Boolean.TRUE)
    assert(parser.evaluate(ctx, user, Some(job), addedContexts = retVal, string = "$retVal == $stepFailed") == java.lang.Boolean.FALSE)
  }
}
