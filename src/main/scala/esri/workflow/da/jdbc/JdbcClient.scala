/*
 * Opens a fresh database for each call from caller-supplied JSON settings and lends its connection
 * to an asynchronous block. It closes the connection and shuts the database down when the block's
 * future completes. It adds a logSql flag to the settings, decrypts the password through keyUtil,
 * and fills absent keys from play.db.prototype before the factory builds the database.
 */
package esri.workflow.da.jdbc

import java.sql.Connection
import javax.inject.Inject

import com.typesafe.config.ConfigFactory
import esri.workflow.exceptions.WorkflowDataStoreException
import esri.workflow.utils.WorkflowKeyUtil
import play.api.libs.json.{JsBoolean, JsObject}
import play.api.{Configuration, Logger}

import scala.concurrent.{ExecutionContext, Future}

class JdbcClient @Inject()(dbFactory: DBFactory, keyUtil: WorkflowKeyUtil, val applicationConfig: Configuration)(implicit val ec: ExecutionContext) {
  private val logger = Logger(this.getClass())
  private val dbName = "hostedDatastore"

  private def getConnectionConfiguration(configInfo: JsObject): Configuration = {
    val logSql = applicationConfig.getOptional[Boolean]("db." + dbName + ".logSql").getOrElse(false)
    // The flag comes from db.hostedDatastore.logSql, defaulting to false, and replaces any logSql
    // already in configInfo.
    val withLogging = configInfo.+("logSql" -> JsBoolean(logSql))
    val parsedConfig = new Configuration(ConfigFactory.parseString(withLogging.toString()))
    parsedConfig
  }

  def withDatabase[T](configInfo: JsObject, autocommit: Boolean = true)(block: Connection => Future[T]): Future[T] = {
    val dbConfig = getConnectionConfiguration(configInfo)
    // The password path is dropped so the stored credential never reaches the log.
    logger.trace(s"Connecting to hosted database with config: ${new Configuration(dbConfig.underlying.withoutPath("password"))}")

    // decrypt the password
    val encryptedPass = dbConfig.get[String]("password")
    val unencryptedPass = keyUtil.decryptKey(encryptedPass)
    // The decrypted password shadows the encrypted one; every other key still comes from dbConfig.
    var updatedDBConfig = Configuration(("password", unencryptedPass)).withFallback(dbConfig)

    val underlying = applicationConfig.underlying
    val fallback = underlying.getConfig("play.db.prototype")
    // Caller settings win, and the prototype only supplies keys they lack.
    val prototypedConfig = new Configuration(updatedDBConfig.underlying.withFallback(fallback))
    val db = dbFactory.getDatabase(dbName, prototypedConfig)
    val connection: Connection = try {
      db.getConnection(autocommit)
    } catch {
      // The database is shut down before rethrowing, so a failed connect leaves no pool behind.
      case e: Exception => logger.error("Unable to connect to Workflow Datastore", e)
        db.shutdown()
        throw new WorkflowDataStoreException("Unable to connect to Workflow Datastore")
    }

    implicit val conn: Connection = connection
    // andThen runs on success or failure and leaves the block's result unchanged.
    block(conn).andThen {
      case _ =>
        logger.trace(s"Closing db connection")
        connection.close()
        db.shutdown()
    }
  }
}
