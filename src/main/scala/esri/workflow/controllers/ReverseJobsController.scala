/*
 * Turns typed route arguments into Play Call values, each holding an HTTP verb and a URL, so
 * callers can link to job endpoints without building paths by hand. Every method builds its URL in
 * the same order: the prefix, a separator chosen by _defaultPrefix, the literal "workflow/", the
 * encoded item id, a route-specific tail, and then an optional query string. The class keeps no
 * state. The by-name prefix is evaluated again on each use, so a changed prefix shows up in later
 * Calls.
 */
package esri.workflow.controllers

import play.core.routing._

import play.api.mvc._

// Reverse router: builds the calls for the job routes under "workflow/<itemId>/jobs".
class ReverseJobsController(_prefix: => String) {

  /**
   * Picks the separator between the prefix and "workflow/" so the slash is neither doubled nor
   * missing. A prefix of "/" gives "", and a prefix of "/api" gives "/". An empty prefix does not
   * end in "/", so it also gives "/", and the URL starts "/workflow/...".
   */
  def _defaultPrefix: String = {
    // Because _prefix is by-name, this reads it once here, and each caller's concatenation reads
    // it a second time.
    if (_prefix.endsWith("/")) "" else "/"
  }

  def jobStatistics(itemId:String, token:Option[String]): Call = {
    
    
    // The path value goes through dynamicString, which percent-encodes the whole segment, so an
    // item id containing "/" stays one segment. A None token unbinds to an empty string, which
    // queryString drops, so no "?" is added at all. With Some("t1") the URL ends "?token=t1".
    Call("POST", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/statistics" + queryString(List(Some(implicitly[QueryStringBindable[Option[String]]].unbind("token", token)))))
  
  }

  def manageJobs(itemId:String, token:Option[String]): Call = {
    
    
    // Built the same way as jobStatistics, and also a POST; only the "/jobs/manage" tail differs.
    Call("POST", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/manage" + queryString(List(Some(implicitly[QueryStringBindable[Option[String]]].unbind("token", token)))))
  
  }

  /**
   * The signature takes jobId before itemId, but the path puts the item id first. Callers passing
   * arguments by position must follow the signature order.
   */
  def getJob(jobId:String, itemId:String, extProps:Option[Boolean], holds:Option[Boolean], token:Option[String]): Call = {
    
    
    // The three optional query values are unbound in a fixed order, and each None is dropped. For
    // example, extProps Some(true), holds None and token Some("abc") give
    // "/workflow/<item>/jobs/<job>?extProps=true&token=abc".
    Call("GET", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("jobId", jobId)) + queryString(List(Some(implicitly[QueryStringBindable[Option[Boolean]]].unbind("extProps", extProps)), Some(implicitly[QueryStringBindable[Option[Boolean]]].unbind("holds", holds)), Some(implicitly[QueryStringBindable[Option[String]]].unbind("token", token)))))
  
  }

  def addJobComment(jobId:String, itemId:String, token:Option[String]): Call = {
    
    
    // Uses the same path as getJobComments, so only the verb tells them apart: POST adds a comment
    // here, and GET lists comments there.
    Call("POST", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("jobId", jobId)) + "/comments" + queryString(List(Some(implicitly[QueryStringBindable[Option[String]]].unbind("token", token)))))
  
  }

  def getJobHistory(jobId:String, itemId:String, token:Option[String]): Call = {
    
    
    // A GET with the job id followed by the literal "history"; the token is the only query value.
    Call("GET", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("jobId", jobId)) + "/history" + queryString(List(Some(implicitly[QueryStringBindable[Option[String]]].unbind("token", token)))))
  
  }

  def searchJobs(itemId:String, token:Option[String]): Call = {
    
    
    // A POST where "search" sits in the position that per-job routes use for the job id.
    Call("POST", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/search" + queryString(List(Some(implicitly[QueryStringBindable[Option[String]]].unbind("token", token)))))
  
  }

  def updateAttachments(jobId:String, attachmentId:String, itemId:String): Call = {
    
    
    // Has no token parameter and no queryString call, so the URL ends at the encoded attachment
    // id. It shares this exact path with getAttachment (GET) and deleteAttachment (DELETE).
    Call("POST", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("jobId", jobId)) + "/attachments/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("attachmentId", attachmentId)))
  
  }

  def deleteAttachment(jobId:String, attachmentId:String, itemId:String, token:Option[String]): Call = {
    
    
    // The same three encoded segments as updateAttachments, sent with DELETE and with an optional
    // token appended.
    Call("DELETE", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("jobId", jobId)) + "/attachments/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("attachmentId", attachmentId)) + queryString(List(Some(implicitly[QueryStringBindable[Option[String]]].unbind("token", token)))))
  
  }

  def getAttachment(jobId:String, attachmentId:String, itemId:String, token:Option[String]): Call = {
    
    
    Call("GET", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("jobId", jobId)) + "/attachments/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("attachmentId", attachmentId)) + queryString(List(Some(implicitly[QueryStringBindable[Option[String]]].unbind("token", token)))))
  
  }

  def assignStep(jobId:String, stepId:String, itemId:String, token:Option[String]): Call = {
    
    
    // The step id follows the job id directly with no literal word between them, giving
    // "/jobs/<job>/<step>". Other per-job routes, such as "/history", put a fixed word in that
    // position instead.
    Call("POST", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("jobId", jobId)) + "/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("stepId", stepId)) + queryString(List(Some(implicitly[QueryStringBindable[Option[String]]].unbind("token", token)))))
  
  }

  def updateJob(jobId:String, itemId:String, token:Option[String]): Call = {
    
    
    // A POST to the job's "/update" tail; the token is appended only when defined.
    Call("POST", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("jobId", jobId)) + "/update" + queryString(List(Some(implicitly[QueryStringBindable[Option[String]]].unbind("token", token)))))
  
  }

  def jobAction(jobId:String, itemId:String, token:Option[String]): Call = {
    
    
    // A POST to "/action" under the job, built in the same shape as updateJob.
    Call("POST", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("jobId", jobId)) + "/action" + queryString(List(Some(implicitly[QueryStringBindable[Option[String]]].unbind("token", token)))))
  
  }

  def getJobComments(jobId:String, itemId:String, token:Option[String]): Call = {
    
    
    // Same path as addJobComment, read here with GET.
    Call("GET", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("jobId", jobId)) + "/comments" + queryString(List(Some(implicitly[QueryStringBindable[Option[String]]].unbind("token", token)))))
  
  }

  def addAttachments(jobId:String, itemId:String): Call = {
    
    
    // Like updateAttachments, builds no query string. Compare addAttachmentsLinked, which posts to
    // "/attachmentslinked" and carries a token.
    Call("POST", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("jobId", jobId)) + "/attachments")
  
  }

  def getJobDiagram(jobId:String, itemId:String, token:Option[String]): Call = {
    
    
    // A GET with the literal "diagram" after the job id.
    Call("GET", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("jobId", jobId)) + "/diagram" + queryString(List(Some(implicitly[QueryStringBindable[Option[String]]].unbind("token", token)))))
  
  }

  def addAttachmentsLinked(jobId:String, itemId:String, token:Option[String]): Call = {
    
    
    // The "attachmentslinked" tail is one literal word, so it is a different path from the
    // "/attachments" route used by addAttachments.
    Call("POST", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("jobId", jobId)) + "/attachmentslinked" + queryString(List(Some(implicitly[QueryStringBindable[Option[String]]].unbind("token", token)))))
  
  }

  def getAttachments(jobId:String, itemId:String, token:Option[String]): Call = {
    
    
    // Lists attachments with a GET on the path addAttachments posts to, with an optional token
    // appended.
    Call("GET", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("jobId", jobId)) + "/attachments" + queryString(List(Some(implicitly[QueryStringBindable[Option[String]]].unbind("token", token)))))
  
  }

  def setJobLocation(jobId:String, itemId:String, token:Option[String]): Call = {
    
    
    // A PUT to the same "/location" path that getJobLocation reads with GET.
    Call("PUT", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("jobId", jobId)) + "/location" + queryString(List(Some(implicitly[QueryStringBindable[Option[String]]].unbind("token", token)))))
  
  }

  def getJobLocation(jobId:String, itemId:String, token:Option[String]): Call = {
    
    
    // Identical URL to setJobLocation for the same arguments; only the verb differs.
    Call("GET", _prefix + { _defaultPrefix } + "workflow/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("itemId", itemId)) + "/jobs/" + play.core.routing.dynamicString(implicitly[PathBindable[String]].unbind("jobId", jobId)) + "/location" + queryString(List(Some(implicitly[QueryStringBindable[Option[String]]].unbind("token", token)))))
  
  }

}
