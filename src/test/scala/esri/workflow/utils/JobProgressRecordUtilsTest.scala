/*
 * Checks getCurrentSteps, which turns a job's latest progress records and the diagram's steps into
 * CurrentStep values. The records arrive wrapped in LatestJobProgressRecords, and held records
 * carry HoldDetails as JSON text. The diagram supplies each step's name and skip flag.
 */
package esri.workflow.utils

import java.time.{ZoneOffset, ZonedDateTime}

import esri.workflow.models.rest.diagram.{Step, StepAction => DiagramStepAction}
import esri.workflow.models.rest.{AssignedType, CurrentStep, HoldDetails}
import esri.workflow.models.{JobProgressRecord, StepAction}
import org.scalatest.funsuite.AnyFunSuite
import play.api.libs.json.Json

class JobProgressRecordUtilsTest extends AnyFunSuite {
  private val now = ZonedDateTime.of(2026, 3, 2, 12, 0, 0, 0, ZoneOffset.UTC)
  private val utils = new JobProgressRecordUtils(new ZonedDateTimeFactory {
    override def now(): ZonedDateTime = JobProgressRecordUtilsTest.this.now
  })

  /**
   * Builds a Held record for job1, assigned to user ann, with the hold details written as JSON
   * text.
   */
  private def held(stepId: String, details: HoldDetails) =
    JobProgressRecord("job1", stepId, Some("ann"), AssignedType.User, now, StepAction.Held, Some(Json.toJson(details).toString))

  /**
   * The diagram knows only s1, so the records for s4 and s5 cover steps it lacks.
   */
  private val steps = Set(Step("s1", "Review", None, None, automatic = false, proceedNext = false, canSkip = true, position = "0,0",
    action = DiagramStepAction("Manual", None)))

  private def currentSteps(records: JobProgressRecord*): Map[String, CurrentStep] =
    // Keys the results by step id, and stepId.get expects every result to carry one.
    utils.getCurrentSteps(LatestJobProgressRecords(records), steps).map(s => s.stepId.get -> s).toMap

  test("a manual hold makes the current step held, with the diagram's name and skip flag") {
    // The name Review and skip flag true come from diagram step s1, while the assignee comes from
    // the record.
    assert(currentSteps(held("s1", HoldDetails(None, manual = Some(true))))("s1") ==
      CurrentStep(Some("s1"), Some("ann"), AssignedType.User, Some("Review"), Some(true), held = Some(true)))
  }

  test("a dependency hold is reported as a dependency; an active step is neither held nor dependent") {
    val steps = currentSteps(held("s4", HoldDetails(None, dependency = Some(true))),
      JobProgressRecord("job1", "s5", None, AssignedType.Group, now, StepAction.Activated))

    assert(steps("s4").dependency.contains(true))
    // s5 has no diagram step, so it gets no name and a skip flag of false. Its held and dependency
    // fields are left at CurrentStep's defaults.
    assert(steps("s5") == CurrentStep(Some("s5"), None, AssignedType.Group, None, Some(false)))
  }
}
