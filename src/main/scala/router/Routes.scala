package router

import javax.inject.Inject
import play.api.routing.{Router, SimpleRouter}

/**
 * The Play router (no sbt here, so no routes compiler). Play loads it by name; the controllers' routes join it as
 * they come into the build.
 */
class Routes @Inject()() extends SimpleRouter {
  override def routes: Router.Routes = PartialFunction.empty
}
