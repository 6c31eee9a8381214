package esri.workflow.actors

import java.util.{Locale, ResourceBundle}

import esri.workflow.models.rest.{PortalType, RelationshipType}
import esri.workflow.models.steps._
import play.api.libs.json.{Format, Json}

import scala.util.Try

/**
  * Represents a notification that the specified step requires more information, specifically
  * that a Survey123 step is awaiting input from the user.
  *
  */
case class Survey123StepInfoRequiredNotificationMessage(override val jobId: String,
                                                        override val stepId: String,
                                                        override val msgCode: String,
                                                        override val msg: String,
                                                        override val allowedActions: AllowedAction.AllowedActions,
                                                        override val helpText: Option[String],
                                                        surveyId: String,
                                                        name: String,
                                                        portalType: PortalType,
                                                        portalUrl: Option[String],
                                                        surveyMode: SurveyMode,
                                                        surveyRecordType: SurveyRecordType,
                                                        relationshipType: RelationshipType,
                                                        globalId: Option[String]
                                     ) extends StepInfoRequiredMessage {

  /**
    * Clones this instance with the given help link.
    *
    * @param newHelpText The web address to help text for this message.
    * @return Returns a clone of this instance with the given help link.
    */
  override def withHelpText(newHelpText: Option[String]): StepInfoRequiredMessage =
    // Only helpText changes; msg keeps the text resolved when the instance was built and is not
    // looked up again from msgCode. The original instance is left unchanged.
    copy(helpText = newHelpText)

}

/**
  * Factory for creating instances of a [[Survey123StepInfoRequiredNotificationMessage]].
  */
object Survey123StepInfoRequiredNotificationMessage {

  /* Messages are always read from the en-US bundle. */
  lazy private val bundle = ResourceBundle.getBundle("esri.workflow.i18n.StepProgressMessages",
    new Locale("en", "US"))

  /**
    * Initializes a new instance of a [[Survey123StepInfoRequiredNotificationMessage]].
    *
    * @param jobId            An identifier of the job that the [[Step]] that is providing this message is a part of.
    * @param stepId           An identifier of the [[Step]] that is providing this message.
    * @param msgCode          The key of the message in the message bundle; used as the message if not found.
    * @param allowedActions   The list of actions which the user is allowed to take on the [[Workflow]].
    * @param helpText         Any additional help information in the form of a web address that gives helpful
    *                         instructions to the user that can help them resolve the issue.
    * @param surveyId         An identifier of the survey that is used to drive this step.
    * @param name             A name of the survey.
    * @param portalType       The type of the portal.
    * @param portalUrl        The portal's root url.
    * @param surveyMode       The survey mode to use.
    * @param surveyRecordType What kind of survey record the global id represents.
    * @param relationshipType How the survey record is related to the workflow.
    * @param globalId         An optional global id value of the record from the remote service.
    * @return Returns a newly constructed instance.
    * @see [[esri/workflow/i18n/StepProgressMessages.properties]]
    */
  def apply(jobId: String,
            stepId: String,
            msgCode: String,
            allowedActions: AllowedAction.AllowedActions = AllowedAction.ValueSet(),
            helpText: Option[String],
            surveyId: String,
            name: String,
            portalType: PortalType,
            portalUrl: Option[String],
            surveyMode: SurveyMode,
            surveyRecordType: SurveyRecordType,
            relationshipType: RelationshipType,
            globalId: Option[String]): Survey123StepInfoRequiredNotificationMessage = {
    /* Get the message from the bundle, falling back to the code itself. */
    val msg = Try(bundle.getString(msgCode)).getOrElse(msgCode)
    /* Construct the instance. */
    new Survey123StepInfoRequiredNotificationMessage(jobId, stepId, msgCode, msg, allowedActions, helpText, surveyId, name,
      portalType, portalUrl, surveyMode, surveyRecordType, relationshipType, globalId)
  }

  /**
    * Serializer for converting to/from JSON.
    */
  implicit val format: Format[Survey123StepInfoRequiredNotificationMessage] =
    // The macro reads and writes every constructor field, msg included, so a deserialized message
    // keeps its msg exactly as written in the JSON. The bundle lookup and the default
    // allowedActions in apply are not used when reading. Implicit formats for AllowedActions,
    // PortalType, SurveyMode, SurveyRecordType and RelationshipType must be in scope here, or this
    // line does not compile.
    Json.format[Survey123StepInfoRequiredNotificationMessage]

}
