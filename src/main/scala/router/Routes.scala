/*
 * Maps each HTTP method and /workflow path to a controller action with Play's SIRD extractors,
 * grouped by controller into partial functions joined with orElse. Path segments become String
 * arguments. Almost every route reads the token as an optional query parameter and passes it on as
 * an Option[String]. Which action handles a request depends on the group order and on case order
 * within a group, because the first matching case wins.
 */
package router

import esri.workflow.controllers.{AdminController, ApplicationController, ConfigurationController, JobsController, UsersController, WebhookController}
import javax.inject.Inject
import play.api.routing.{Router, SimpleRouter}
import play.api.routing.sird._

/**
 * The Play router (no sbt here, so no routes compiler). Play loads it by name.
 */
class Routes @Inject()(application: ApplicationController, configuration: ConfigurationController, users: UsersController,
                       webhook: WebhookController, jobs: JobsController, admin: AdminController) extends SimpleRouter {
  /**
   * orElse tries the groups left to right, so a request goes to the first group with a matching
   * case. For a request that no case matches, the router is not defined, and Play falls back to
   * its not-found handling.
   */
  override def routes: Router.Routes =
    applicationRoutes orElse configurationRoutes orElse usersRoutes orElse webhookRoutes orElse jobsRoutes orElse adminRoutes

  private def adminRoutes: Router.Routes = {
    // itemName is a required query parameter, so a POST to /workflow/createWorkflowItem without it
    // matches no case in any group. The token stays optional and arrives as None when absent.
    case POST(p"/workflow/createWorkflowItem" ? q"itemName=$itemName" & q_o"token=$token") => admin.createWorkflowItem(itemName, token)
    // $itemId matches exactly one path segment, so /workflow/abc/upgrade binds itemId to abc and
    // never takes in further segments.
    case POST(p"/workflow/$itemId/upgrade" ? q_o"token=$token") => admin.upgradeWorkflowItem(itemId, token)
    case DELETE(p"/workflow/$itemId" ? q_o"token=$token") => admin.deleteWorkflowItem(itemId, token)
  }

  private def applicationRoutes: Router.Routes = {
    // This is the only case in this group with no token pattern, so its query string is not read.
    case GET(p"/workflow/healthCheck") => application.healthCheck
    case GET(p"/workflow/checkStatus" ? q_o"token=$token") => application.checkStatus(token)
    // A plain GET path that the controller answers with the notifications WebSocket, taking the
    // item id and optional token from the URL.
    case GET(p"/workflow/$itemId/notifications" ? q_o"token=$token") => application.notificationWs(itemId, token)
  }

  private def configurationRoutes: Router.Routes = {
    case GET(p"/workflow/$itemId/jobTemplates" ? q_o"token=$token") => configuration.getJobTemplates(itemId, token)
    case POST(p"/workflow/$itemId/jobTemplates" ? q_o"token=$token") => configuration.createJobTemplate(itemId, token)
    // GET, POST .../update and DELETE on one template id are told apart by method and by the extra
    // segment. The controller receives the template id before the item id, the reverse of their
    // order in the path.
    case GET(p"/workflow/$itemId/jobTemplates/$jobTemplateId" ? q_o"token=$token") => configuration.getJobTemplate(jobTemplateId, itemId, token)
    case POST(p"/workflow/$itemId/jobTemplates/$jobTemplateId/update" ? q_o"token=$token") => configuration.updateJobTemplate(jobTemplateId, itemId, token)
    case DELETE(p"/workflow/$itemId/jobTemplates/$jobTemplateId" ? q_o"token=$token") => configuration.deleteJobTemplate(jobTemplateId, itemId, token)
    case POST(p"/workflow/$itemId/jobTemplates/$jobTemplateId/share" ? q_o"token=$token") => configuration.shareJobTemplate(jobTemplateId, itemId, token)
    case GET(p"/workflow/$itemId/jobTemplates/$jobTemplateId/share" ? q_o"token=$token") => configuration.getJobTemplateShareDetails(jobTemplateId, itemId, token)
    case GET(p"/workflow/$itemId/jobTemplates/$jobTemplateId/automations" ? q_o"token=$token") => configuration.getJobTemplateAutomations(jobTemplateId, itemId, token)
    case POST(p"/workflow/$itemId/jobTemplates/$jobTemplateId/automations" ? q_o"token=$token") => configuration.updateJobTemplateAutomations(jobTemplateId, itemId, token)
    // There are three path variables here, and the automation id is passed after the template id
    // and before the item id.
    case GET(p"/workflow/$itemId/jobTemplates/$jobTemplateId/automations/$automationId" ? q_o"token=$token") =>
      configuration.getJobTemplateAutomationDetails(jobTemplateId, automationId, itemId, token)
    case POST(p"/workflow/$itemId/jobTemplates/$jobTemplateId/job" ? q_o"token=$token") => configuration.createJobs(jobTemplateId, itemId, token)
    case GET(p"/workflow/$itemId/tableDefinitions" ? q_o"token=$token") => configuration.getTableDefinitions(itemId, token)

    case GET(p"/workflow/$itemId/diagrams" ? q_o"token=$token") => configuration.getDiagrams(itemId, token)
    case POST(p"/workflow/$itemId/diagrams" ? q_o"token=$token") => configuration.createDiagram(itemId, token)
    case GET(p"/workflow/$itemId/diagrams/$diagramId" ? q_o"token=$token") => configuration.getDiagram(diagramId, itemId, token)
    // diagramVersion arrives as the raw segment text. GET .../diagrams/d1/3 passes d1 and "3", and
    // the one-segment diagram case above cannot match it.
    case GET(p"/workflow/$itemId/diagrams/$diagramId/$diagramVersion" ? q_o"token=$token") => configuration.getDiagramByVersion(diagramId, diagramVersion, itemId, token)
    case POST(p"/workflow/$itemId/diagrams/$diagramId/update" ? q_o"token=$token") => configuration.updateDiagram(diagramId, itemId, token)
    case DELETE(p"/workflow/$itemId/diagrams/$diagramId" ? q_o"token=$token") => configuration.deleteDiagram(diagramId, itemId, token)
    // With one segment after the diagram id, a DELETE removes that version; with none, the case
    // above removes the diagram.
    case DELETE(p"/workflow/$itemId/diagrams/$diagramId/$diagramVersion" ? q_o"token=$token") => configuration.deleteDiagramByVersion(diagramId, diagramVersion, itemId, token)

    case GET(p"/workflow/$itemId/settings" ? q_o"token=$token") => configuration.getSettings(itemId, token)
    case POST(p"/workflow/$itemId/settings" ? q_o"token=$token") => configuration.updateSettings(itemId, token)
    // The setting name comes from the path and is passed after the item id, unlike the id-first
    // order of the other configuration calls.
    case DELETE(p"/workflow/$itemId/settings/$settingToDelete" ? q_o"token=$token") => configuration.deleteSetting(itemId, settingToDelete, token)

    // searchType is an optional filter passed through as Option[String]. Query parameters are
    // looked up by name, so their order does not matter and extra ones are ignored.
    case GET(p"/workflow/$itemId/searches" ? q_o"token=$token" & q_o"searchType=$searchType") => configuration.getSavedSearches(itemId, token, searchType)
    case POST(p"/workflow/$itemId/searches" ? q_o"token=$token") => configuration.createSavedSearch(itemId, token)
    case POST(p"/workflow/$itemId/searches/$searchId/update" ? q_o"token=$token") => configuration.updateSavedSearch(searchId, itemId, token)
    case DELETE(p"/workflow/$itemId/searches/$searchId" ? q_o"token=$token") => configuration.deleteSavedSearch(searchId, itemId, token)
    case POST(p"/workflow/$itemId/searches/$searchId/share" ? q_o"token=$token") => configuration.shareSavedSearch(searchId, itemId, token)
    case GET(p"/workflow/$itemId/searches/$searchId/share" ? q_o"token=$token") => configuration.getSavedSearchShareDetails(searchId, itemId, token)

    // templateType is any single segment and is not checked by the route.
    case GET(p"/workflow/$itemId/templates/$templateType" ? q_o"token=$token") => configuration.getTemplates(templateType, itemId, token)
    case POST(p"/workflow/$itemId/templates/$templateType" ? q_o"token=$token") => configuration.createTemplate(templateType, itemId, token)
    // templateId precedes templateType in the call, though it follows it in the path.
    case GET(p"/workflow/$itemId/templates/$templateType/$templateId" ? q_o"token=$token") => configuration.getTemplate(templateId, templateType, itemId, token)
    case POST(p"/workflow/$itemId/templates/$templateType/$templateId/update" ? q_o"token=$token") => configuration.updateTemplate(templateId, templateType, itemId, token)
    case DELETE(p"/workflow/$itemId/templates/$templateType/$templateId" ? q_o"token=$token") => configuration.deleteTemplate(templateId, templateType, itemId, token)

    // The three lookup cases share one path and differ only by method.
    case GET(p"/workflow/$itemId/lookups/$lookupType" ? q_o"token=$token") => configuration.getLookups(lookupType, itemId, token)
    case POST(p"/workflow/$itemId/lookups/$lookupType" ? q_o"token=$token") => configuration.updateLookup(lookupType, itemId, token)
    case DELETE(p"/workflow/$itemId/lookups/$lookupType" ? q_o"token=$token") => configuration.deleteLookup(lookupType, itemId, token)
  }

  private def usersRoutes: Router.Routes = {
    case GET(p"/workflow/$itemId/users" ? q_o"token=$token") => users.getWorkflowUsers(itemId, token)
    case GET(p"/workflow/$itemId/assignableUsers" ? q_o"token=$token") => users.getAssignableUsers(itemId, token)
    // users/$username is one segment, so GET .../users/alice matches here while GET .../users
    // matches the list case above.
    case GET(p"/workflow/$itemId/users/$username" ? q_o"token=$token") => users.getUser(username, itemId, token)
    case GET(p"/workflow/$itemId/roles" ? q_o"token=$token") => users.getRoles(itemId, token)
    case GET(p"/workflow/$itemId/roles/$roleName" ? q_o"token=$token") => users.getRole(roleName, itemId, token)
    case POST(p"/workflow/$itemId/roles/$roleName" ? q_o"token=$token") => users.updateRole(roleName, itemId, token)
    case DELETE(p"/workflow/$itemId/roles/$roleName" ? q_o"token=$token") => users.deleteRole(roleName, itemId, token)
    case GET(p"/workflow/$itemId/groups" ? q_o"token=$token") => users.getWorkflowGroups(itemId, token)
    case GET(p"/workflow/$itemId/assignableGroups" ? q_o"token=$token") => users.getAssignableGroups(itemId, token)
    case GET(p"/workflow/$itemId/groups/$groupId" ? q_o"token=$token") => users.getGroup(groupId, itemId, token)
    case POST(p"/workflow/$itemId/groups/$groupId" ? q_o"token=$token") => users.updateGroup(groupId, itemId, token)
  }

  private def webhookRoutes: Router.Routes = {
    // The path begins like the template paths, but no configuration case has the
    // webhooks/survey123 segments, so the earlier group cannot take it.
    case POST(p"/workflow/$itemId/jobTemplates/$jobTemplateId/webhooks/survey123" ? q_o"token=$token") => webhook.executeSurvey123Hook(jobTemplateId, itemId, token)
  }

  // The paths of esri.workflow.controllers.ReverseJobsController; assignStep stays last, as its path has the shape of the others.
  private def jobsRoutes: Router.Routes = {
    // These fixed segments are tried before the $jobId cases. GET .../jobs/search therefore
    // reaches getJob with jobId "search", while POST .../jobs/search reaches searchJobs.
    case POST(p"/workflow/$itemId/jobs/statistics" ? q_o"token=$token") => jobs.jobStatistics(itemId, token)
    case POST(p"/workflow/$itemId/jobs/manage" ? q_o"token=$token") => jobs.manageJobs(itemId, token)
    case POST(p"/workflow/$itemId/jobs/search" ? q_o"token=$token") => jobs.searchJobs(itemId, token)
    // extProps and holds arrive as Option[Boolean]. A value that does not parse as a boolean makes
    // this case fail to match.
    case GET(p"/workflow/$itemId/jobs/$jobId" ? q_o"extProps=${bool(extProps)}" & q_o"holds=${bool(holds)}" & q_o"token=$token") =>
      jobs.getJob(jobId, itemId, extProps, holds, token)
    case POST(p"/workflow/$itemId/jobs/$jobId/update" ? q_o"token=$token") => jobs.updateJob(jobId, itemId, token)
    case POST(p"/workflow/$itemId/jobs/$jobId/action" ? q_o"token=$token") => jobs.jobAction(jobId, itemId, token)
    case GET(p"/workflow/$itemId/jobs/$jobId/comments" ? q_o"token=$token") => jobs.getJobComments(jobId, itemId, token)
    case POST(p"/workflow/$itemId/jobs/$jobId/comments" ? q_o"token=$token") => jobs.addJobComment(jobId, itemId, token)
    case GET(p"/workflow/$itemId/jobs/$jobId/history" ? q_o"token=$token") => jobs.getJobHistory(jobId, itemId, token)
    case GET(p"/workflow/$itemId/jobs/$jobId/diagram" ? q_o"token=$token") => jobs.getJobDiagram(jobId, itemId, token)
    case GET(p"/workflow/$itemId/jobs/$jobId/location" ? q_o"token=$token") => jobs.getJobLocation(jobId, itemId, token)
    // GET and PUT on the same location path differ only by method.
    case PUT(p"/workflow/$itemId/jobs/$jobId/location" ? q_o"token=$token") => jobs.setJobLocation(jobId, itemId, token)
    case GET(p"/workflow/$itemId/jobs/$jobId/attachments" ? q_o"token=$token") => jobs.getAttachments(jobId, itemId, token)
    // This case has no token pattern, so it reads nothing from the query string and passes no
    // token argument.
    case POST(p"/workflow/$itemId/jobs/$jobId/attachments") => jobs.addAttachments(jobId, itemId)
    case POST(p"/workflow/$itemId/jobs/$jobId/attachmentslinked" ? q_o"token=$token") => jobs.addAttachmentsLinked(jobId, itemId, token)
    case GET(p"/workflow/$itemId/jobs/$jobId/attachments/$attachmentId" ? q_o"token=$token") => jobs.getAttachment(jobId, attachmentId, itemId, token)
    // Like the upload above, this case passes no token argument, while GET and DELETE of the same
    // attachment id do.
    case POST(p"/workflow/$itemId/jobs/$jobId/attachments/$attachmentId") => jobs.updateAttachments(jobId, attachmentId, itemId)
    case DELETE(p"/workflow/$itemId/jobs/$jobId/attachments/$attachmentId" ? q_o"token=$token") => jobs.deleteAttachment(jobId, attachmentId, itemId, token)
    // Because this case comes last, POST .../jobs/j1/update reaches updateJob, and a step id equal
    // to update, action, comments, attachments or attachmentslinked never gets here.
    case POST(p"/workflow/$itemId/jobs/$jobId/$stepId" ? q_o"token=$token") => jobs.assignStep(jobId, stepId, itemId, token)
  }
}
