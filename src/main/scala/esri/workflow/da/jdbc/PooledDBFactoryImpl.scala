package esri.workflow.da.jdbc

import play.api.Configuration
import play.api.db._

/**
 * Creates a new [[PooledDatabase]] for the given name and configuration.
 */
class PooledDBFactoryImpl extends DBFactory {
  /**
   * Builds a fresh database on every call, so the caller must shut it down.
   */
  def getDatabase(name: String, config: Configuration): Database = {
    new PooledDatabase(name, config)
  }
}
