/*
 * Builds the JavaScript reverse routes for the job endpoints under workflow/{itemId}/jobs. Each
 * method returns a JavaScriptReverseRoute that pairs a controller action name with the source of a
 * JavaScript function, and that function builds the HTTP method and URL for the action. On the
 * Scala side, the route prefix, the separator from _defaultPrefix, and the JavaScript unbind
 * snippets of Play's PathBindable and QueryStringBindable instances are spliced into that source.
 * The generated function then only calls those snippets with its arguments. Path values go through
 * encodeURIComponent, and query values go as a list to _qS. The methods share no state except the
 * by-name prefix, so they can be called in any order.
 */
import play.api.mvc.{ QueryStringBindable, PathBindable }
import play.api.routing.JavaScriptReverseRoute

package esri.workflow.controllers.javascript {

  /**
   * The prefix is a by-name parameter, so it is evaluated again on every access. Each route reads
   * it twice, once directly and once inside _defaultPrefix, and bakes the current value into its
   * JavaScript as a string literal.
   */
  class ReverseJobsController(_prefix: => String) {

    /**
     * Chooses the separator between the prefix and "workflow/" so that no doubled slash appears. A
     * prefix of "/" gives "" and URLs like "/workflow/...". A prefix of "/app" gives "/" and
     * "/app/workflow/...". An empty prefix also gives "/", so URLs start with "/workflow/".
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

  
    /**
     * Each triple-quoted chunk ends with a double quote. The JavaScript therefore sees url:"
     * followed by the literal prefix and separator, then a new string starting with workflow/.
     * itemId is the only path value here. The optional token is the only element of the _qS list,
     * unbound through the Option[String] binder.
     */
    def jobStatistics: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.jobStatistics",
      """
        function(itemId0,token1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId0)) + "/jobs/statistics" + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("token", token1)])})
        }
      """
    )
  
    /**
     * Same shape as jobStatistics (POST, itemId path, token query). Only the final literal segment
     * differs: "/jobs/manage".
     */
    def manageJobs: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.manageJobs",
      """
        function(itemId0,token1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId0)) + "/jobs/manage" + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("token", token1)])})
        }
      """
    )
  
    /**
     * The JavaScript parameters are ordered jobId, itemId, then queries, but the URL puts itemId
     * first. For example, getJob("42", "abc", ...) with prefix "/" gives "/workflow/abc/jobs/42".
     * extProps and holds use the Option[Boolean] binder, and token uses Option[String]; all three
     * go, in that order, into one _qS list.
     */
    def getJob: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.getJob",
      """
        function(jobId0,itemId1,extProps2,holds3,token4) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId1)) + "/jobs/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("jobId", jobId0)) + _qS([(""" + implicitly[QueryStringBindable[Option[Boolean]]].javascriptUnbind + """)("extProps", extProps2), (""" + implicitly[QueryStringBindable[Option[Boolean]]].javascriptUnbind + """)("holds", holds3), (""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("token", token4)])})
        }
      """
    )
  
    /**
     * POST to the same "/jobs/{jobId}/comments" path that getJobComments reads with GET. Only the
     * method separates adding from listing.
     */
    def addJobComment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.addJobComment",
      """
        function(jobId0,itemId1,token2) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId1)) + "/jobs/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("jobId", jobId0)) + "/comments" + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("token", token2)])})
        }
      """
    )
  
    /**
     * GET of "/jobs/{jobId}/history", with the same argument order and optional token as the other
     * single-job routes.
     */
    def getJobHistory: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.getJobHistory",
      """
        function(jobId0,itemId1,token2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId1)) + "/jobs/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("jobId", jobId0)) + "/history" + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("token", token2)])})
        }
      """
    )
  
    /**
     * POST to "/jobs/search", keyed only by itemId. The search criteria are not part of the URL
     * built here.
     */
    def searchJobs: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.searchJobs",
      """
        function(itemId0,token1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId0)) + "/jobs/search" + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("token", token1)])})
        }
      """
    )
  
    /**
     * Takes no token and builds no _qS call, so the URL ends at the encoded attachment id. The
     * path segments run itemId, jobId, attachmentId, while the function's arguments run jobId,
     * attachmentId, itemId.
     */
    def updateAttachments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.updateAttachments",
      """
        function(jobId0,attachmentId1,itemId2) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId2)) + "/jobs/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("jobId", jobId0)) + "/attachments/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("attachmentId", attachmentId1))})
        }
      """
    )
  
    /**
     * Uses the same URL as getAttachment, with DELETE instead of GET. A token, if given, is
     * appended as the only query parameter.
     */
    def deleteAttachment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.deleteAttachment",
      """
        function(jobId0,attachmentId1,itemId2,token3) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId2)) + "/jobs/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("jobId", jobId0)) + "/attachments/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("attachmentId", attachmentId1)) + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("token", token3)])})
        }
      """
    )
  
    /**
     * GET of a single attachment. Because each path value goes through encodeURIComponent, an id
     * containing "/" becomes "%2F" and stays inside one path segment.
     */
    def getAttachment: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.getAttachment",
      """
        function(jobId0,attachmentId1,itemId2,token3) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId2)) + "/jobs/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("jobId", jobId0)) + "/attachments/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("attachmentId", attachmentId1)) + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("token", token3)])})
        }
      """
    )
  
    /**
     * stepId follows jobId with only a "/" between them and no literal segment. For example, job
     * "7", step "s1" and item "abc" give "workflow/abc/jobs/7/s1".
     */
    def assignStep: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.assignStep",
      """
        function(jobId0,stepId1,itemId2,token3) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId2)) + "/jobs/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("jobId", jobId0)) + "/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("stepId", stepId1)) + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("token", token3)])})
        }
      """
    )
  
    /**
     * POST to "/jobs/{jobId}/update", with the optional token as the only query value.
     */
    def updateJob: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.updateJob",
      """
        function(jobId0,itemId1,token2) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId1)) + "/jobs/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("jobId", jobId0)) + "/update" + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("token", token2)])})
        }
      """
    )
  
    /**
     * POST to "/jobs/{jobId}/action". The kind of action is not carried in the URL built here.
     */
    def jobAction: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.jobAction",
      """
        function(jobId0,itemId1,token2) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId1)) + "/jobs/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("jobId", jobId0)) + "/action" + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("token", token2)])})
        }
      """
    )
  
    /**
     * GET counterpart of addJobComment on the same comments path, with the same argument order.
     */
    def getJobComments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.getJobComments",
      """
        function(jobId0,itemId1,token2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId1)) + "/jobs/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("jobId", jobId0)) + "/comments" + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("token", token2)])})
        }
      """
    )
  
    /**
     * POST to "/jobs/{jobId}/attachments" with no token argument and no query string, unlike
     * getAttachments, which reads the same path with GET and a token.
     */
    def addAttachments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.addAttachments",
      """
        function(jobId0,itemId1) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId1)) + "/jobs/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("jobId", jobId0)) + "/attachments"})
        }
      """
    )
  
    /**
     * GET of "/jobs/{jobId}/diagram", with the same jobId, itemId, token argument order as the
     * other single-job routes.
     */
    def getJobDiagram: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.getJobDiagram",
      """
        function(jobId0,itemId1,token2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId1)) + "/jobs/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("jobId", jobId0)) + "/diagram" + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("token", token2)])})
        }
      """
    )
  
    /**
     * POST to the separate literal segment "attachmentslinked", which is distinct from the
     * "/attachments" path used by addAttachments.
     */
    def addAttachmentsLinked: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.addAttachmentsLinked",
      """
        function(jobId0,itemId1,token2) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId1)) + "/jobs/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("jobId", jobId0)) + "/attachmentslinked" + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("token", token2)])})
        }
      """
    )
  
    /**
     * GET listing on the "/jobs/{jobId}/attachments" path that addAttachments posts to. This route
     * adds an optional token query.
     */
    def getAttachments: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.getAttachments",
      """
        function(jobId0,itemId1,token2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId1)) + "/jobs/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("jobId", jobId0)) + "/attachments" + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("token", token2)])})
        }
      """
    )
  
    /**
     * PUT to "/jobs/{jobId}/location", the only route here that uses PUT. It shares its URL with
     * getJobLocation.
     */
    def setJobLocation: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.setJobLocation",
      """
        function(jobId0,itemId1,token2) {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId1)) + "/jobs/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("jobId", jobId0)) + "/location" + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("token", token2)])})
        }
      """
    )
  
    /**
     * GET counterpart of setJobLocation. It builds the identical URL and optional token query, so
     * the two differ only in method.
     */
    def getJobLocation: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "esri.workflow.controllers.JobsController.getJobLocation",
      """
        function(jobId0,itemId1,token2) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "workflow/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("itemId", itemId1)) + "/jobs/" + encodeURIComponent((""" + implicitly[PathBindable[String]].javascriptUnbind + """)("jobId", jobId0)) + "/location" + _qS([(""" + implicitly[QueryStringBindable[Option[String]]].javascriptUnbind + """)("token", token2)])})
        }
      """
    )
  
  }

}
