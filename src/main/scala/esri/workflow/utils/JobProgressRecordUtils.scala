package esri.workflow.utils

import java.time.ZonedDateTime
import javax.inject.Inject

import esri.workflow.actors.MessageType
import esri.workflow.models.rest.diagram.Step
import esri.workflow.models.rest.{CurrentStep, HoldDetails}
import esri.workflow.models.{JobProgressRecord, StepAction, StoppedStepDetails}
import esri.workflow.models.da.diagram.DiagramUtils._
import esri.workflow.WorkflowConstants._
import esri.workflow.utils.DateHelpers._
import play.api.Logger
import play.api.libs.json.Json

/**
  * Represents a single job's steps by status
  */
case class JobStepsByStatus(jobId: String,
                        runningSteps: Seq[String] = Seq.empty,
                        nonRunningSteps: Seq[String] = Seq.empty)

object JobStepsByStatus

/**
  * Provides a container for the latest job progress records
  */
case class LatestJobProgressRecords(private[utils] val records: Seq[JobProgressRecord]) {
  /**
    * Provides a means of editing a set of progress records
   *
    * @param newProgressRecord the incoming new progress record
    * @return Another [[LatestJobProgressRecords]] object, but with the new record overwriting any old record
    */
  def updateWith(newProgressRecord: JobProgressRecord): LatestJobProgressRecords = {
    // The replaced record moves to the end, and other records keep their order. This overload
    // matches steps with stepIdEquals, while the Seq overload uses exact string equality.
    LatestJobProgressRecords(records.filterNot(pr => stepIdEquals(pr.stepId, newProgressRecord.stepId)) :+ newProgressRecord)
  }
  /**
    * Provides a means of editing a set of progress records
   *
    * @param newProgressRecords a set of incoming new progress records
    * @return Another [[LatestJobProgressRecords]] object, but with the new records overwriting any old records
    */
  def updateWith(newProgressRecords: Seq[JobProgressRecord]): LatestJobProgressRecords = {
    val steps: Set[String] = newProgressRecords.map(_.stepId).toSet
    // All incoming records are appended, so duplicates of one step inside newProgressRecords are
    // all kept.
    LatestJobProgressRecords(records.filterNot(pr => steps.contains(pr.stepId)) ++ newProgressRecords)
  }
  /**
    * Provides a means of editing a set of progress records
   *
    * @param newProgressRecords the incoming new progress records
    * @return Another [[LatestJobProgressRecords]] object, but with the new record overwriting any old record
    */
  def updateWith(newProgressRecords: LatestJobProgressRecords): LatestJobProgressRecords = {
    updateWith(newProgressRecords.records)
  }

  /**
    * Defines the ++ operator, in place of updateWith
    */
  def ++(rhs: LatestJobProgressRecords): LatestJobProgressRecords = {
    updateWith(rhs)
  }

  /**
    * Defines the :+ operator, in place of updateWith
    */
  def :+(rhs: JobProgressRecord): LatestJobProgressRecords = {
    updateWith(rhs)
  }

  /**
    * Returns true if this object contains any job progress records
    */
  def nonEmpty: Boolean = records.nonEmpty

  /**
    * Returns true if this object contains no job progress records
    */
  def isEmpty: Boolean = records.isEmpty

  /**
   * Prints only the record list, without the class name.
   */
  override def toString(): String = records.toString
}

/**
 * Utility functions for working with job progress records
 */
class JobProgressRecordUtils @Inject()(dateTimeFactory: ZonedDateTimeFactory) {
  private val logger: Logger = Logger(this.getClass)

  /**
   * Gets the current details from an entire list of records. The assumption made is that the records are already
   * sorted properly so that only the steps we need are used.
   */
  private def getJobProgressMap(jobProgressRecords: LatestJobProgressRecords) = {
    // groupBy keeps input order within each group, so head is the first stored record for a step,
    // not the newest. A step is dropped when that first record is Completed or Deactivated, even
    // if a later record for it is active.
    jobProgressRecords.records.groupBy(_.stepId).mapValues(_.head).filter(kvp => kvp._2.stepAction != StepAction.Completed && kvp._2.stepAction != StepAction.Deactivated)
  }
  /**
    * Gets the current details for each job
   *
    * @param jobProgressRecords all of the job progress records to operate against
    * @return a [[Map]] of [[LatestJobProgressRecords]], with the key being the job id
    */
  private def getJobProgressByJobId(jobProgressRecords: LatestJobProgressRecords): Map[String,LatestJobProgressRecords] = {
    // Each job's records keep their relative order from the input.
    jobProgressRecords.records.groupBy(_.jobId).mapValues(records => LatestJobProgressRecords(records))
  }

  /**
    * Gets the current step IDs from a list of job records, excluding steps that are in completed or deactivated state
    */
  def getCurrentStepIds(jobProgressRecords: LatestJobProgressRecords): Set[String] = {
    getJobProgressMap(jobProgressRecords).keySet
  }

  /**
    * Takes a list of progress records for a set of jobs and returns, by job id, the steps that are running and
    * the steps that are not running
    */
  def getCurrentStepIdsByStatus(jobProgress: LatestJobProgressRecords): Seq[JobStepsByStatus] = {
    logger.trace("Checking job statuses in job progress for running jobs: " + jobProgress)
    // Get the jobs
    val jobProgressByJob = getJobProgressByJobId(jobProgress)
    // Get the current steps
    val jobsByStepStatus = jobProgressByJob.map { case(jobId, jobRecords) =>
      // Split the steps into running and not running
      val (stepsRunning, stepsNotRunning) = getJobProgressMap(jobRecords).partition(y => y._2.stepAction.in(StepAction.AllActive))
      val stepIdsRunning: Seq[String] = stepsRunning.keys.toSeq
      val stepIdsNotRunning: Seq[String] = stepsNotRunning.keys.toSeq

      logger.trace(s"Job $jobId, steps running: ${stepIdsRunning.mkString(", ")}")
      logger.trace(s"Job $jobId, steps not running: ${stepIdsNotRunning.mkString(", ")}")

      JobStepsByStatus(jobId, stepIdsRunning, stepIdsNotRunning)
    }

    jobsByStepStatus.toSeq
  }

  def getCurrentStepRecords(jobProgressRecords: LatestJobProgressRecords): Seq[JobProgressRecord] = {
    getJobProgressMap(jobProgressRecords).values.toSeq
  }

  def getCurrentStepRecord(jobProgressRecords: LatestJobProgressRecords, stepId: String): Option[JobProgressRecord] = {

    logger.trace(s"Getting up-to-date step status for step $stepId from list of latest records")

    val stepProgress: Seq[JobProgressRecord] = jobProgressRecords.records.filter(pr => stepIdEquals(pr.stepId, stepId))

    // Returns the first stored record for the step, including Completed or Deactivated ones, not
    // necessarily the latest by date.
    stepProgress.headOption
  }

  def getCurrentSteps(jobProgressRecords: LatestJobProgressRecords, steps: Set[Step]): Seq[CurrentStep] = {
    getCurrentStepRecords(jobProgressRecords).map(
      x => {
        val stepDetails: Option[Step] = findStep(steps, x.stepId)
        val stepName: Option[String] = stepDetails.map(_.name)
        val skip: Option[Boolean] = stepDetails.map(_.canSkip)
        // The buffered check here can report a hold as released slightly before its scheduled
        // time.
        val (isHeld, hasDep, r) = getHoldInfo(x, bufferHoldTime = true)

        // Steps not found in the diagram get no name and are reported as not skippable.
        CurrentStep(Some(x.stepId), x.stepAssignedTo, x.stepAssignedType, stepName, Some(skip.getOrElse(false)),
          if (isHeld) Some(true) else None,
          r.flatMap(x => x.scheduledRelease),
          if (hasDep) Some(true) else None)
      })
  }

  /**
    * Gets the IDs of the jobs in the given records that have no running steps
    */
  def getJobsNotRunning(jobProgress: LatestJobProgressRecords): Seq[String] = {
    logger.trace("Checking job statuses in job progress for running jobs: " + jobProgress)
    // Get the jobs
    val jobProgressByJob = getJobProgressByJobId(jobProgress)
    val foundJobs = jobProgressByJob.keySet
    logger.trace("Found jobs in job progress: " + foundJobs.mkString(", "))

    val jobsInProgress = jobProgressByJob
      // Keep only the steps that are still running
      .map(y => y._1 -> getCurrentStepRecords(y._2).filter(z => z.stepAction.in(StepAction.AllActive)))
      // Filter out jobs that have no running steps
      .filter(_._2.nonEmpty)
      // Get only the job IDs
      .keySet

    logger.trace("Found running jobs: " + jobsInProgress.mkString(", "))

    // A job is reported as not running when none of its current steps is active. This includes
    // jobs whose steps are all Completed or Deactivated.
    val results = foundJobs.diff(jobsInProgress).toSeq

    logger.trace("Returning found jobs that are not running: " + results.mkString(", "))

    results
  }

  /**
    * Returns a list of the latest progress records for a given step ID. Generally, there should only be one,
    * but this accounts for any bugs where there might be more than one.
   *
    * @return a Seq of JobProgressRecords
    */
  def getLatestRecordsByStepId(jobProgress: LatestJobProgressRecords, stepId: String): Seq[JobProgressRecord] = {
    jobProgress.records.filter(x => stepIdEquals(x.stepId, stepId))
  }

  /**
    * Returns a list of the progress records for a given step ID. Generally, there should only be one,
    * but this accounts for any bugs where there might be more than one.
   *
    * @return a Seq of JobProgressRecords, ordered by date created
    */
  def getRecordsByStepId(jobProgress: Seq[JobProgressRecord], stepId: String): Seq[JobProgressRecord] = {
    // Sorting is by createdDate ascending, so the last element is the newest.
    jobProgress.filter(x => stepIdEquals(x.stepId, stepId)).sortBy(_.createdDate)
  }

  /**
    * Given from and to mappings, returns a time interval. If the value is still
    * going on, returns None.
   *
    * @return a Tuple of Options for the start date (from), end date (to), and duration
    */
  def stepActionToStepStoppedDuration(jobProgress: Seq[JobProgressRecord], from: StepAction, to: MessageType): (Option[ZonedDateTime], Option[ZonedDateTime], Option[Long]) = {
    // we might have multiple from's. just take the last one
    val maybeLatestFromRecord: Option[JobProgressRecord] = jobProgress.filter(_.stepAction == from).lastOption
    // Looks for the first Stopped record created strictly after the latest 'from' record whose
    // detailType matches 'to'. A record with an equal timestamp does not count. Scanning follows
    // input order, so pass records sorted by createdDate, e.g. via getRecordsByStepId.
    val maybeLatestToRecord: Option[JobProgressRecord] = maybeLatestFromRecord.flatMap(latestFromRecord => jobProgress.find(p => {
      // get the next message type/state after 'from', making sure it's the right type
      if (p.stepAction == StepAction.Stopped && p.createdDate.compareTo(latestFromRecord.createdDate) > 0) {
        // before we can compare the details, we need to parse the json for it
        p.stepDetails.exists(s => Json.parse(s).validate[StoppedStepDetails].map(x => x.detailType == to).getOrElse(false))
      } else {
        false
      }
    }))

    (maybeLatestFromRecord, maybeLatestToRecord) match {
      case (Some(latestFromRecord), Some(latestToRecord)) =>
        val startDate: ZonedDateTime = latestFromRecord.createdDate
        val endDate: ZonedDateTime = latestToRecord.createdDate

        // The duration is in milliseconds. For example, a start of 10:00:00.000 and an end of
        // 10:00:05.500 give 5500.
        val duration = endDate.toInstant.toEpochMilli - startDate.toInstant.toEpochMilli

        (Some(startDate), Some(endDate), Some(duration))
      case (Some(latestFromRecord), None) =>
        // Still going on
        logger.debug(s"Could not calculate start date, end date, or duration: Job - ${latestFromRecord.jobId} ; Step - ${latestFromRecord.stepId}")
        (None, None, None)
      // (None, Some) cannot occur because the 'to' record is only searched for when a 'from'
      // record exists.
      case (None, None) =>
        logger.debug(s"Could not calculate start date, end date, or duration: No job identifiers")
        (None, None, None)
    }
  }

  /**
    * Determines if a scheduled hold should be still in effect based on whether or not it's still in the future or whether
    * there's a manual release
   *
    * @param stepDetails       json containing the step details
    * @param bufferHoldTime    whether or not to add a buffer to the hold time
    * @return true if the hold is valid and shoud be kept, false or otherwise
    */
  def isScheduledHoldValid(stepDetails: Option[String], bufferHoldTime: Boolean): Boolean = {
    val details: Option[HoldDetails] = stepDetails.flatMap(s => Json.parse(s).asOpt[HoldDetails])

    isScheduledHoldValidInternal(details, bufferHoldTime)
  }

  /**
   * Returns the latest record in the collection
   * @return Some(JobProgressRecord) if the collection is not empty; otherwise, None
   */
  def getLatestRecord(jobProgress: LatestJobProgressRecords): Option[JobProgressRecord] = {
    if (jobProgress.records.isEmpty) {
      None
    } else {
      // When several records share the latest createdDate, maxBy returns the first of them.
      Some(jobProgress.records.maxBy(_.createdDate))
    }
  }

  private def isScheduledHoldValidInternal(maybeDetails: Option[HoldDetails], bufferHoldTime: Boolean) = {
    val result = maybeDetails match {
      // A manual hold stays valid regardless of any scheduled release time.
      case Some(details) if details.manual.getOrElse(false) =>
        // manual release
        true
      case Some(details) if details.scheduledRelease.nonEmpty =>
        // Add a cushion for when the actor checks for the release. It's possible that it might try to release on the
        // last millisecond, so a minimum lead time is used
        details.scheduledRelease.exists(r => {
          // Subtracting the buffer ends the hold early. With a 30-second buffer, a release at
          // 12:00:00 stops counting as held from 11:59:30 onward.
          val scheduledReleaseTime: ZonedDateTime = if (bufferHoldTime) {
            r.minusSeconds(HOLD_BUFFER_SECONDS.toLong)
          } else {
            r
          }

          // A release time equal to now counts as already released.
          scheduledReleaseTime.compareTo(dateTimeFactory.now()) > 0
        })
      // None covers absent step details or JSON that does not match HoldDetails. Malformed JSON
      // text throws from Json.parse instead of reaching this case.
      case None =>
        // some bad info caused this hold. To be safe, just return that the hold was valid so we don't continue and cause a problem
        true
      // Details with neither a manual flag nor a scheduled release make the hold invalid.
      case _ =>
        false
    }
    logger.trace(s"Validity of scheduled hold ${maybeDetails}: " + result)
    result
  }

  def getHoldInfo(r: JobProgressRecord, bufferHoldTime: Boolean): (Boolean, Boolean, Option[HoldDetails]) = {
    // Non-Held records are reported as not held without parsing their details.
    if (r.stepAction == StepAction.Held) {
      val details: Option[HoldDetails] = r.stepDetails.flatMap(s => Json.parse(s).asOpt[HoldDetails])
      // A missing dependency flag counts as no dependency.
      val hasDependencies = details.flatMap(_.dependency).getOrElse(false)

      val isHeld: Boolean = isScheduledHoldValidInternal(details, bufferHoldTime)

      (isHeld, hasDependencies, details)
    } else {
      (false, false, None)
    }
  }

  def getHoldInfo(records: LatestJobProgressRecords): Seq[(Boolean, Boolean, Option[HoldDetails])] = {
    // Unlike getCurrentSteps, no buffer is applied, so holds last until the exact release time.
    records.records.map(r => getHoldInfo(r, bufferHoldTime = false))
  }

  def getErrorSteps(records: LatestJobProgressRecords): Seq[(String, StoppedStepDetails)] = {
    records.records.filter(_.stepAction == StepAction.Stopped).flatMap(record => {
      val stepId = record.stepId
      // Only Stopped records with StepError details are returned. Records with absent or
      // non-matching details are skipped, but malformed JSON throws.
      record.stepDetails.flatMap(s => Json.parse(s).asOpt[StoppedStepDetails]).filter(x => x.detailType == MessageType.StepError).map(details => {
        stepId -> details
      })
    })
  }
}
