/*
 * Builds where clauses that test whether a field value is already used in a feature layer,
 * optionally excluding the record being edited, and resolves to true when the layer's count for
 * that clause is above zero. Overloads taking a factory and context look the layer up by name and
 * then delegate, and every path ends in the where-clause overload, which makes one getCount call.
 */
package esri.workflow.da

import esri.workflow.WorkflowConstants._
import esri.workflow.da.featureLayer.{FeatureLayer, FeatureLayerFactory, RequestContext}
import play.api.Logger

import scala.concurrent.{ExecutionContext, Future}

class DBHelpers {
  private val logger = Logger(this.getClass)

  // Escapes single quotes so a value can sit inside a quoted where-clause literal
  private def escape(s: Any): String = String.valueOf(s).replace("'", "''")

  def duplicatesExist(client: FeatureLayerFactory, ctx: RequestContext, layerName: String, fieldName: String, value: String, existingId: Option[Long])(implicit ec: ExecutionContext): Future[Boolean] = {
    duplicatesExist(client.getFeatureLayer(ctx, layerName), fieldName, value, existingId)
  }

  /**
   * Excludes the current record by its numeric object id, so value O'Hara with id 7 gives "name =
   * 'O''Hara' AND <objectId field> <> 7".
   */
  def duplicatesExist(layer: FeatureLayer, fieldName: String, value: String, existingId: Option[Long])(implicit ec: ExecutionContext): Future[Boolean] = {
    logger.debug(s"Checking for duplicate $fieldName: $value")
    val where = s"$fieldName = '${escape(value)}'" + existingId.map(id => s" AND ${Fields.objectId} <> $id").getOrElse("")

    duplicatesExist(layer, where)
  }

  /**
   * Excludes by a caller-named id field compared as quoted text; existingId is read only when
   * idFieldName is present.
   */
  def duplicatesExist(layer: FeatureLayer, fieldName: String, value: String,
                      idFieldName: Option[String], existingId: Option[String])(implicit ec: ExecutionContext): Future[Boolean] = {
    logger.debug(s"Checking for duplicate $fieldName: $value")
    val where = s"$fieldName = '${escape(value)}'" + idFieldName.map(f => s" AND $f <> '${escape(existingId.get)}'").getOrElse("")

    duplicatesExist(layer, where)
  }

  def duplicatesExistIn(client: FeatureLayerFactory, ctx: RequestContext, layerName: String, fieldName: String, values: Seq[(String, Option[String])],
                        idFieldName: Option[String])(implicit ec: ExecutionContext): Future[Boolean] = {
    duplicatesExistIn(client.getFeatureLayer(ctx, layerName), fieldName, values, idFieldName)
  }

  def duplicatesExistIn(layer: FeatureLayer, fieldName: String, values: Seq[(String, Option[String])],
                        idFieldName: Option[String])(implicit ec: ExecutionContext): Future[Boolean] = {
    logger.debug(s"Checking for duplicate $fieldName: $values")
    // Each pair becomes one parenthesized condition and these are joined with OR, so one match
    // anywhere makes the result true; an empty values gives an empty clause.
    val where = values.map { case (name, existingId) =>
      s"($fieldName = '${escape(name)}'" + idFieldName.map(f => s" AND $f <> '${escape(existingId.get)}'").getOrElse("") + ")"
    }.mkString(" OR ")
    logger.debug(s"Checking for duplicate where clause: $where")

    duplicatesExist(layer, where)
  }

  def duplicatesExist(layer: FeatureLayer, where: String)(implicit ec: ExecutionContext): Future[Boolean] = {
    logger.trace(s"Duplicate where clause = $where")
    // A failed count fails the returned Future.
    layer.getCount(where).map {
      _ > 0
    }
  }
}
