/*
 * General-purpose bindings for the file system, build info, randomness and time zone, plus eager
 * creation of GlobalContext.
 */
package esri.workflow.utils.inject

import java.nio.file.{FileSystem, FileSystems}
import java.time.ZoneId

import com.google.inject.{AbstractModule, Provides}
import esri.workflow.BuildInfo
import esri.workflow.utils.WorkflowBuildInfo

import scala.util.Random

class Providers extends AbstractModule {

  /**
    * @return default file system
    */
  @Provides
  def provideFileSystem(): FileSystem = FileSystems.getDefault

  @Provides
  def provideBuildInfo(): WorkflowBuildInfo = BuildInfo

  /**
   * This is unscoped, so every injection point receives its own new Random.
   */
  @Provides
  def provideRandom(): Random = new Random()

  @Provides
  def provideZoneId(): ZoneId = ZoneId.systemDefault()

  override def configure(): Unit = {
    bind(classOf[GlobalContext]).asEagerSingleton()
  }

}
