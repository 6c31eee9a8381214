package esri.workflow.da.jdbc

import com.google.inject.ImplementedBy
import play.api.Configuration
import play.api.db._

/**
 * Creates a database from a name and a configuration.
 */
@ImplementedBy(classOf[PooledDBFactoryImpl])
trait DBFactory {
  /**
   * Without another binding, Guice injects PooledDBFactoryImpl here.
   */
  def getDatabase(name: String, config: Configuration): Database
}
