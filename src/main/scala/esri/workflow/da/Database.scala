/*
 * Entry point to the config and jobs stores; Guice binds it to `DBImpl`.
 */
package esri.workflow.da

import com.google.inject.ImplementedBy

import scala.concurrent.Future

@ImplementedBy(classOf[DBImpl])
trait Database {

  def configDB: ConfigDB
  def jobsDB: JobsDB
  def checkStatus(): Future[Boolean]

}
