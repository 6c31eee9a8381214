/*
 * Builds the server-side reverse route for the swagger.json document under a by-name route prefix.
 */
import play.api.mvc.Call
import play.core.routing.ReverseRouteContext

package controllers {

  class ReverseAssets(_prefix: => String) {

    /**
     * A prefix of "/api" gives "/api/workflow/doc/swagger.json", while "/api/" adds no second
     * slash.
     */
    def _defaultPrefix: String = {
      if (_prefix.endsWith("/")) "" else "/"
    }

    def at(): Call = {
      implicit lazy val _rrc = new ReverseRouteContext(Map(("path", "/public"), ("file", "swagger.json"))); _rrc
      Call("GET", _prefix + { _defaultPrefix } + "workflow/doc/swagger.json")
    }
  
  }

}
