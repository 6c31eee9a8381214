package esri.workflow.controllers

import java.util.regex.Pattern
import javax.inject.Inject

import akka.stream.Materializer
import esri.workflow.da.{ConfigDB, Database}
import esri.workflow.models.da.diagram.DiagramUtils
import esri.workflow.models._
import esri.workflow.models.da.templates.TemplateUtils
import esri.workflow.models.portal.Organization
import esri.workflow.utils.{ActionFactory, ExtPropertiesUtils, PriorityUtil, WMXStringUtils}
import play.api.Logger
import play.api.mvc.{ControllerComponents, InjectedController}
import play.api.cache.AsyncCacheApi

import scala.concurrent.ExecutionContext

class ConfigurationController @Inject() (org: Organization, db: Database,
                                         stringUtils: WMXStringUtils, extPropertiesUtils: ExtPropertiesUtils, diagramUtils: DiagramUtils, templateUtils: TemplateUtils,
                                         actionFactory: ActionFactory, cacheApi: AsyncCacheApi,
                                         sharingManager: SharingManager, taskScheduler: TaskScheduler,
                                         priorityUtil: PriorityUtil)(implicit val ec: ExecutionContext, val mat: Materializer) extends InjectedController {
  private val logger = Logger(this.getClass)
  /**
   * Implicit so calls in this class that take a ConfigDB get it without passing it; lazy so
   * db.configDB is read on first use, not at construction.
   */
  implicit lazy val configDB: ConfigDB = db.configDB
  /**
   * Lazy because InjectedController receives its ControllerComponents by setter injection after
   * construction, so reading them in the constructor would fail.
   */
  lazy val cc: ControllerComponents = controllerComponents

  // Matches setting names that start with "smtp", ignoring case
  private lazy val smtpSettingPattern: Pattern = Pattern.compile("^smtp.*", Pattern.CASE_INSENSITIVE)

}
