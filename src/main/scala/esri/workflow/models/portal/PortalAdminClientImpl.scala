/*
 * Gives PortalAdminClient its concrete dependencies through constructor injection. The class body
 * is empty, so all behaviour comes from the trait, which works with these protected fields.
 */
package esri.workflow.models.portal

import javax.inject.{Inject, Named}

import akka.actor.ActorRef
import esri.workflow.utils.PortalTokenHelper
import esri.workflow.utils.arcgisClient.ArcGISClient
import play.api.cache.AsyncCacheApi
import play.api.Environment

import scala.concurrent.ExecutionContext

/**
 * The job-checker actor is chosen by the name portalJobChecker, so the injector must bind an
 * ActorRef under that name. The execution context overrides the trait's implicit one.
 */
class PortalAdminClientImpl @Inject()(protected val ws: ArcGISClient,
                                      protected val cache: AsyncCacheApi,
                                      protected val contentClient: PortalContentClient,
                                      protected val portalUrlProvider: PortalUrlProvider,
                                      protected val portalTokenHelper: PortalTokenHelper,
                                      @Named("portalJobChecker") protected val portalJobChecker: ActorRef,
                                      protected val env: Environment,
                                      override implicit val ec: ExecutionContext)
  extends PortalAdminClient
