package esri.workflow.utils

import java.time.{Instant, ZoneOffset, ZonedDateTime}

import esri.workflow.WorkflowConstants.{FeatureLayerProperties, Fields}
import esri.workflow.models.da.JobTemplatesToExtPropsXref
import esri.workflow.models.rest.Hold
import org.scalatest.funsuite.AnyFunSuite
import play.api.libs.json._

class WorkflowCustomNamingSpec extends AnyFunSuite {

  private val setDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(1600000000000L), ZoneOffset.UTC)
  private val hold = Hold("job1", "step1", "hold1", "alice", setDate, releasedBy = Some("bob"))

  test("a hold is stored under snake_case names and read back from them") {
    val feature = Hold.HoldIndexable.json(hold)
    val attributes = (feature \ FeatureLayerProperties.Attributes).as[JsObject]

    assert(attributes.keys == Set("job_id", "step_id", "hold_id", "set_by", "set_date", "released_by"))
    assert(attributes(Fields.jobId) == JsString("job1"))
    assert(attributes("set_date") == JsNumber(1600000000000L))
    assert(Hold.HoldHitReader.read(feature) == hold)
  }

  test("the column names that where clauses use are the names the models write") {
    val xref = JobTemplatesToExtPropsXref("table1", 2, "template1")
    val stored = Json.toJson(xref).as[JsObject]

    assert(stored(Fields.tableId) == JsString("table1"))
    assert(stored(Fields.jobTemplateId) == JsString("template1"))
    assert(stored.validate[JobTemplatesToExtPropsXref].get == xref)
  }
}
