/*
 * Applies a batch of JSON updates to a job's typed extended properties and reports whether any
 * matched. The case class holds one optional vector per value type. applyProperties takes each
 * JSON item, finds an existing property by case-insensitive name, decodes its new value with that
 * type's Reads, and replaces the entry in a local working copy. Later items therefore see earlier
 * updates, and the new instance is built once at the end.
 */
package esri.workflow.models.da

import java.time.ZonedDateTime

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.exceptions.WorkflowJsonException
import esri.workflow.models.rest._
import esri.workflow.utils.WorkflowCustomNaming
import play.api.Logger
import play.api.libs.json._

case class DataStoreJobExtendedProperties(doubleProperties: Option[Vector[JobDoubleExtendedProperty]],
                                          integerProperties: Option[Vector[JobIntegerExtendedProperty]],
                                          booleanProperties: Option[Vector[JobBooleanExtendedProperty]],
                                          dateProperties: Option[Vector[JobDateExtendedProperty]],
                                          stringProperties: Option[Vector[JobStringExtendedProperty]]) {

  private lazy val logger: Logger = Logger(getClass)

  /**
   * Returns (false, this) when no item names an existing property, otherwise (true, updated copy).
   * Unknown names are skipped. A missing or non-string name or alias, or a value of the wrong
   * type, throws WorkflowJsonException and leaves this instance unchanged.
   */
  def applyProperties(jobId: String, items: JsArray): (Boolean, DataStoreJobExtendedProperties) = {
    logger.trace(s"Updating job extended properties for job $jobId")

    // Set on any match, even when the item has no value and the property keeps its old one.
    var isUpdated = false
    // findProperty searches the originals, yet its indices stay valid for these copies because
    // updated never changes length or order.
    var doublePropsCopy: Option[Vector[JobDoubleExtendedProperty]] = doubleProperties
    var integerPropsCopy: Option[Vector[JobIntegerExtendedProperty]] = integerProperties
    var booleanPropsCopy: Option[Vector[JobBooleanExtendedProperty]] = booleanProperties
    var datePropsCopy: Option[Vector[JobDateExtendedProperty]] = dateProperties
    var stringPropsCopy: Option[Vector[JobStringExtendedProperty]] = stringProperties

    // Gives -1 when nothing matches or the collection is None.
    def findProperty(name: String, extProps: Option[Vector[JobExtendedProperty[Any]]]): Int = {
      extProps.getOrElse(Vector.empty).indexWhere(_.propertyName.equalsIgnoreCase(name))
    }

    // Only called with an index found for this dataType, so the .get calls never meet None. The
    // new entry takes the request's spelling of the name: stored "priority" updated as "Priority"
    // becomes JobIntegerExtendedProperty("Priority", ...).
    def updateProp(index: Int, dataType: DataType, name: String, valueOpt: JsLookupResult): Vector[JobExtendedProperty[Any]] = {
      dataType match {
        case DataType.String =>
          val value = getValue[String](name, stringPropsCopy.get.apply(index).value, valueOpt)
          stringPropsCopy.get.updated(index, JobStringExtendedProperty(name, value))
        case DataType.Double =>
          val value = getValue[Double](name, doublePropsCopy.get.apply(index).value, valueOpt)
          doublePropsCopy.get.updated(index, JobDoubleExtendedProperty(name, value))
        case DataType.Integer =>
          val value = getValue[Int](name, integerPropsCopy.get.apply(index).value, valueOpt)
          integerPropsCopy.get.updated(index, JobIntegerExtendedProperty(name, value))
        case DataType.Boolean =>
          val value = getValue[Boolean](name, booleanPropsCopy.get.apply(index).value, valueOpt)
          booleanPropsCopy.get.updated(index, JobBooleanExtendedProperty(name, value))
        case DataType.DateTime =>
          val value = getValue[ZonedDateTime](name, datePropsCopy.get.apply(index).value, valueOpt)
          datePropsCopy.get.updated(index, JobDateExtendedProperty(name, value))
        case _ =>
          logger.debug(s"Job extended property dataType $dataType is unsupported, ignoring property")
          Vector.empty
      }
    }

    // Looks the property up in each typed collection in turn: string, double, integer, boolean, date
    def updateProperty(name: String, alias: String, valueOpt: JsLookupResult): Option[(DataType, Vector[JobExtendedProperty[Any]])] = {
      // With no string or double match but "priority" at index 0 of integerProperties, this yields
      // (0, Some(DataType.Integer)). A name present in two collections resolves to the earlier
      // type.
      val (index, dataTypeOpt) = findProperty(name, stringProperties) match {
        case -1 =>
          findProperty(name, doubleProperties) match {
            case -1 =>
              findProperty(name, integerProperties) match {
                case -1 =>
                  findProperty(name, booleanProperties) match {
                    case -1 =>
                      findProperty(name, dateProperties) match {
                        case -1 => (-1, None)
                        case i => (i, Some(DataType.DateTime))
                      }
                    case i => (i, Some(DataType.Boolean))
                  }
                case i => (i, Some(DataType.Integer))
              }
            case i => (i, Some(DataType.Double))
          }
        case i => (i, Some(DataType.String))
      }

      if (index != -1) {
        val dataType = dataTypeOpt.get
        Some((dataType, updateProp(index, dataType, name, valueOpt)))
      } else {
        logger.trace(s"Job has no extended property with the name $name, ignoring property")
        None
      }
    }

    // A present value key replaces the old value: JSON null gives None, and 5 for an integer gives
    // Some(5). An absent key keeps origValue.
    def getValue[A](name: String, origValue: Option[A], jsResult: JsLookupResult)
                   (implicit fjs: Reads[A]): Option[A] = {
      if (jsResult.isDefined) {
        val newValue = jsResult.validateOpt[A]
        return handleJsOptionError(name, newValue)
      }

      origValue
    }

    // Each error becomes (label, messages) and is both logged and carried by the thrown exception.
    def handleJsError[A](name: String, jsResult: JsResult[A]): A = {
      jsResult match {
        case s: JsSuccess[A] => s.value
        case e: JsError =>
          val errors = e.errors.map(tup => {
            (name, tup._2.map(valErr => valErr.message))
          })

          logger.warn("Job extended property was invalid, " + errors)

          throw new WorkflowJsonException("Job extended property was invalid", errors)
      }
    }

    def handleJsOptionError[A](name: String, jsResult: JsResult[Option[A]]): Option[A] = {
      jsResult match {
        case s: JsSuccess[Option[A]] => s.value
        case e: JsError =>
          val errors = e.errors.map(tup => {
            (name, tup._2.map(valErr => valErr.message))
          })

          logger.warn("Job extended property was invalid, " + errors)

          throw new WorkflowJsonException("Job extended property was invalid", errors)
      }
    }

    // Items run in array order, so when two items name the same property the last one wins.
    items.value.foreach(x => {
      val name: String = handleJsError("name", (x \ "name").validate[String])
      val alias: String = handleJsError("alias", (x \ "alias").validate[String])

      // Left unvalidated so getValue can tell a missing key from an explicit null.
      val valueOpt = x \ "value"

      val resultOpt = updateProperty(name, alias, valueOpt)

      resultOpt.foreach(r => {
        isUpdated = true

        // r._2 came from the branch matching r._1, so each cast restores the element type that
        // updateProp widened.
        r._1 match {
          case DataType.Double => doublePropsCopy = Some(r._2.asInstanceOf[Vector[JobDoubleExtendedProperty]])
          case DataType.Integer => integerPropsCopy = Some(r._2.asInstanceOf[Vector[JobIntegerExtendedProperty]])
          case DataType.Boolean => booleanPropsCopy = Some(r._2.asInstanceOf[Vector[JobBooleanExtendedProperty]])
          case DataType.DateTime => datePropsCopy = Some(r._2.asInstanceOf[Vector[JobDateExtendedProperty]])
          case DataType.String => stringPropsCopy = Some(r._2.asInstanceOf[Vector[JobStringExtendedProperty]])
        }
      })
    })

    // Collections no item touched pass through unchanged, None included.
    if (isUpdated) {
      logger.trace(s"Done updating job extended properties for job $jobId")
      (true, copy(doubleProperties = doublePropsCopy, integerProperties = integerPropsCopy,
        booleanProperties = booleanPropsCopy, dateProperties = datePropsCopy, stringProperties = stringPropsCopy))
    } else {
      logger.trace(s"No job extended properties updated for job $jobId")
      (false, this)
    }
  }
}

object DataStoreJobExtendedProperties {
  /**
   * Jsonx builds the Format from the case class fields, and it is then passed through
   * workflowCustomFormat.
   */
  implicit val format: Format[DataStoreJobExtendedProperties] = WorkflowCustomNaming.workflowCustomFormat(Jsonx.formatCaseClass[DataStoreJobExtendedProperties])
}
