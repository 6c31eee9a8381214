/*
 * Validates, compares and converts the definitions of extended property tables kept in a job
 * template, and builds the JSON and SQL used to create, alter, read and search those tables. A
 * table counts as external when its itemId is non-blank; external tables carry only a uniqueId
 * field plus feature service settings, while internal tables carry typed properties with defaults
 * and domains. One-to-many tables get system fields for a workflow guid and a created date. Stored
 * JSON rows become typed job property models, and user edits become per-table maps of
 * PropertyField values with a success flag. Search-view and field templates are read through
 * ConfigUtils, and the search templates are cached lazily per instance.
 */
package esri.workflow.utils

import java.net.URL
import java.nio.file.Paths
import java.time.{Instant, ZoneOffset, ZonedDateTime}

import esri.workflow.models.da.{DataStoreExtendedPropertyDefinition, DataStoreExtendedPropertyTableDefinition, DataStoreExtendedPropertyTableDefinitionDescription, DataStoreJobTemplate}
import esri.workflow.models.rest._
import esri.workflow.{WorkflowConstants, exceptions}
import javax.inject.Inject
import org.apache.commons.lang3.StringUtils
import play.api.Logger
import play.api.libs.json._

import scala.collection.immutable.TreeMap
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success, Try}

/**
 * Injected helpers: ConfigUtils loads the JSON and SQL templates, WMXStringUtils supplies new
 * unique ids and schema-name substitution, and the time factory stamps created dates in UTC for
 * related rows that are added.
 */
class ExtPropertiesUtils @Inject()(val configUtils: ConfigUtils,
                                   val stringUtils: WMXStringUtils,
                                   val currentTimeFactory: ZonedDateTimeFactory,
                                   _ec: ExecutionContext) {

  import esri.workflow.utils.ExtPropertiesUtils._

  /**
   * String field length used whenever a definition has no fieldLength: in default-value checks, in
   * generated field JSON, for the unique id field and for the one-to-many guid field.
   */
  private val defaultFieldLength = 100
  private val logger = Logger(this.getClass)

  /**
   * Re-exposes the injected execution context as an implicit member of this instance.
   */
  implicit val ec: ExecutionContext = _ec

  /**
   * Stores Boolean flags as Short, true as 1 and false as 0. applyValidUpdates uses it for the
   * required, editable and searchable columns.
   */
  implicit private def boolToShort(b: Boolean): Short = if (b) 1.toShort else 0.toShort

  /**
   * True only for Some holding non-blank text. None, Some("") and Some("  ") all give false. Every
   * external-table test in this class calls this on itemId.
   */
  def hasValue(value: Option[String]): Boolean = value.isDefined && !StringUtils.isBlank(value.get)

  /*
   * only validates feature service tables
   */
  def validateFSTableDefinitions(extPropTables: Seq[ExtendedPropertyTableDefinition]): Unit = {
    // Checks only tables that have featureServiceProperties; tables without them pass. The first
    // table whose itemId is blank stops the loop with an exception.
    extPropTables.map(table => {
      table.featureServiceProperties.map(x => {
        if (StringUtils.isBlank(x.itemId)) {
          throw new exceptions.InvalidArgumentException(s"Job extended property table '${table.tableName}' itemId is invalid")
        }
      })

    })
  }

  /*
  * Groups table definitions into: tables not associated to existing tables, existing tables to add, existing tables to add and update
  */
  def groupTableDefinitionsByUpdateType(extPropTables: Seq[ExtendedPropertyTableDefinition]): (Seq[ExtendedPropertyTableDefinition], Seq[ExtendedPropertyTableDefinition], Seq[ExtendedPropertyTableDefinition]) = {
    // Tables whose associateToExisting is missing count as not associated. Example: A(assoc None),
    // B(assoc true, update None) and C(assoc true, update true) return as (Seq(A), Seq(B),
    // Seq(C)). updateExisting is ignored for tables that are not associated.
    val (existingExternalTables, tableUpdates) = extPropTables.partition(_.associateToExisting.getOrElse(false))
    val (addExistingTables, addAndUpdateExistingTables) = existingExternalTables.partition(!_.updateExisting.getOrElse(false))
    (tableUpdates, addExistingTables, addAndUpdateExistingTables)
  }

  /*
   * Groups table definitions into: tables not associated to existing tables, existing tables to add, existing tables to add and update
   */
  def groupDSTableDefinitionsByUpdateType(extPropTables: Seq[DataStoreExtendedPropertyTableDefinition]): (Seq[DataStoreExtendedPropertyTableDefinition], Seq[DataStoreExtendedPropertyTableDefinition], Seq[DataStoreExtendedPropertyTableDefinition]) = {
    // Same three-way split as groupTableDefinitionsByUpdateType, applied to stored definitions:
    // (not associated, associated and add only, associated and updated).
    val (existingExternalTables, tableUpdates) = extPropTables.partition(_.associateToExisting.getOrElse(false))
    val (addExistingTables, addAndUpdateExistingTables) = existingExternalTables.partition(!_.updateExisting.getOrElse(false))
    (tableUpdates, addExistingTables, addAndUpdateExistingTables)
  }

  /*
   * Validate ext property table definitions i.e. The internal table has tableId value,
   * external tables have itemId values
   */
  def validateTableDefinitions(extPropTables: Seq[DataStoreExtendedPropertyTableDefinition], allowUpdateWithoutAssociation: Boolean = true): Unit = {
    // Pattern shared by table names, feature service uniqueIds and internal property names.
    // "job_info2" passes, while "Job", "2job" and "job-info" fail.
    val regEx = "^[a-z][a-z0-9_]*$"
    extPropTables.map(table => {
      val updateExisting = table.updateExisting.getOrElse(false)
      val associateToExisting = table.associateToExisting.getOrElse(false)

      // When the caller disallows it, updateExisting without associateToExisting fails before any
      // other check on the table.
      if (!allowUpdateWithoutAssociation && updateExisting && !associateToExisting) {
        throw new exceptions.InvalidArgumentException(s"Unable to update job extended property table name '${table.tableName}', update not allowed without association")
      }

      if (StringUtils.isBlank(table.tableName)) {
        throw new exceptions.InvalidArgumentException("Job extended property table name is invalid")
      }

      if (!table.tableName.matches(regEx)) {
        throw new exceptions.InvalidArgumentException("Job extended property table name is invalid. It must start with a lowercase letter, and can only contain lowercase letters, numbers or underscore.")
      }

      if (StringUtils.isBlank(table.tableAlias)) {
        throw new exceptions.InvalidArgumentException("Job extended property table alias is invalid")
      }

      // A blank tableId always fails, and the message depends on the flags: associateToExisting is
      // reported first, then updateExisting, then a plain invalid-id message.
      if (StringUtils.isBlank(table.tableId)) {
        if(associateToExisting) {
          throw new exceptions.InvalidArgumentException(s"Job extended property table name '${table.tableName}' not found to associate to the job template")
        } else if(updateExisting) {
          throw new exceptions.InvalidArgumentException(s"Job extended property table name '${table.tableName}' cannot be updated, it does not exist in the job template")
        } else {
          throw new exceptions.InvalidArgumentException(s"Job extended property table Id invalid for table name '${table.tableName}'")
        }
      }

      // External tables must also have a layerId, a parsable portal url when portalType is Other,
      // and a pattern-valid uniqueId that names one of the table's property definitions.
      val isExternalTable = hasValue(table.itemId)

      if (isExternalTable) {
        if (!hasValue(table.layerId)) {
          throw new exceptions.InvalidArgumentException(s"Job extended property table '${table.tableName}' feature service layerId is invalid")
        }

        // A missing portalType counts as Current, so the url is required only for Other. A url
        // that java.net.URL cannot parse becomes an InvalidArgumentException.
        if (table.portalType.getOrElse(PortalType.Current) == PortalType.Other) {
          val externalUrl = table.externalUrl.getOrElse {
            throw new exceptions.InvalidArgumentException(s"Job extended property table '${table.tableName}' portal url is invalid")
          }
          Try {
            new URL(externalUrl)
          }.getOrElse {
            throw new exceptions.InvalidArgumentException(s"Job extended property table '${table.tableName}' portal url is invalid")
          }
        }

        // A missing uniqueId and a blank one raise the same message.
        val fsUniqueId = table.featureServiceUniqueId.getOrElse {
          throw new exceptions.InvalidArgumentException(s"Job extended property table '${table.tableName}' feature service uniqueId is invalid")
        }

        if(StringUtils.isBlank(fsUniqueId)) {
          throw new exceptions.InvalidArgumentException(s"Job extended property table '${table.tableName}' feature service uniqueId is invalid")
        }

        if (!fsUniqueId.matches(regEx)) {
          throw new exceptions.InvalidArgumentException(s"Job extended property table '${table.tableName}' feature service uniqueId is invalid. It must start with a lowercase letter, and can only contain lowercase letters, numbers or underscore.")
        }

        // verify uniqueId field matches a property definition
        val uniqueIdProp = table.extendedPropertyDefinitions.find(p => fsUniqueId.equalsIgnoreCase(p.propertyName)).getOrElse {
          // The match ignores case, so the uniqueId "uid" is satisfied by a property named "UID".
          // External property names are not held to the lowercase pattern below.
          throw new exceptions.InvalidArgumentException(s"Job extended property table '${table.tableName}' does not have a property definition for the feature service uniqueId field")
        }
      }

      // Limits for each property: names of at most 31 characters, and string defaults of at most
      // 5000 characters and at most the field length. With the default length that means 100.
      val maxPropertyNameLength = 31
      val maxDefaultValueLength = 5000

      // Checks run in order for each property, and the first failure throws, so later properties
      // and tables are not examined.
      table.extendedPropertyDefinitions.map(prop => {
        if (StringUtils.isBlank(prop.propertyName)) {
          throw new exceptions.InvalidArgumentException("Job extended property name is invalid")
        }

        // Only internal tables require lowercase names, so "UID" is accepted on an external table
        // and rejected on an internal one.
        if(!isExternalTable && !prop.propertyName.matches(regEx)) {
          throw new exceptions.InvalidArgumentException("Job extended property name is invalid. It must start with a lowercase letter, and can only contain lowercase letters, numbers or underscore.")
        }

        // The objectId name is rejected whatever its case. The one-to-many system names on the
        // next check are compared with exact case.
        if (prop.propertyName.equalsIgnoreCase(WorkflowConstants.Fields.objectId)) {
          throw new exceptions.InvalidArgumentException(s"Job extended property name '${prop.propertyName}' is invalid. Feature service internal field names cannot be used as property names.")
        }

        if (WorkflowConstants.Fields.oneToManyProperties.contains(prop.propertyName)) {
          throw new exceptions.InvalidArgumentException(s"Job extended property name '${prop.propertyName}' is invalid. Workflow Manager internal field names cannot be used as property names.")
        }

        if (prop.propertyName.length > maxPropertyNameLength) {
          throw new exceptions.InvalidArgumentException(s"Job extended property name '${prop.propertyName}' is too long.")
        }

        if (StringUtils.isBlank(prop.propertyAlias)) {
          throw new exceptions.InvalidArgumentException("Job extended property alias is invalid")
        }

        // External properties must convert to DataType.Unknown, and internal properties must not.
        val dataType = DataStoreExtendedPropertyDefinition.convertToDataType(prop.dataType)

        if (isExternalTable) {
          if(isExternalTable && dataType != DataType.Unknown) {
            throw new exceptions.InvalidArgumentException(s"Job extended property '${prop.propertyName}' data type is invalid for feature service external property")
          }

          if(prop.defaultValue.isDefined) {
            throw new exceptions.InvalidArgumentException("Job extended property default values are not supported for feature service external properties")
          }

          if(prop.domain.isDefined) {
            throw new exceptions.InvalidArgumentException(s"Job extended property domains are not supported for feature service external properties")
          }

        } else {
          if (dataType == DataType.Unknown) {
            throw new exceptions.InvalidArgumentException(s"Job extended property '${prop.propertyName}' data type is invalid.")
          }

          // Only string defaults are length-checked. Example: fieldLength None and a 150-character
          // default fails against 100. With fieldLength Some(200) the same default passes.
          if (dataType == DataType.String) {
            prop.defaultValue.map(value => {
              if (value.length > maxDefaultValueLength) {
                throw new exceptions.InvalidArgumentException(s"Job extended property '${prop.propertyName}' default value exceeds maximum length.")
              }

              val fieldLength = prop.fieldLength.getOrElse(defaultFieldLength)
              if (value.length > fieldLength) {
                throw new exceptions.InvalidArgumentException(s"Job extended property '${prop.propertyName}' default value exceeds field length.")
              }
            })
          }

          // Domains are validated only for internal tables, because external properties may not
          // define a domain at all.
          validateDomain(prop)
        }
      })
    })

    // Checks across tables run only after every table passed the checks above. Table names must be
    // unique with exact case, names must be unique within each table, and internal tables may not
    // use disallowed field names.
    val duplicateTables = hasDuplicateTableNames(extPropTables)
    if (duplicateTables.nonEmpty) {
      // Duplicate names are listed comma separated, for example "tasks, notes".
      throw new exceptions.InvalidArgumentException(s"Duplicate extended property table name(s) found: ${duplicateTables.mkString(", ")}")
    }

    val duplicates = hasDuplicateRecords(extPropTables)
    if (duplicates.nonEmpty) {
      // Each table with problems is reported as "[tableName: name1,name2]".
      val errMsgs = duplicates.map(x => {
        s"[${x._1}: ${x._2.mkString(",")}]"
      })
      throw new exceptions.InvalidArgumentException(s"Duplicate extended property name(s) found: ${errMsgs.mkString(", ")}")
    }

    val invalidFields = hasDisallowedFieldName(extPropTables)
    if (invalidFields.nonEmpty) {
      val errMsgs = invalidFields.map(x => {
        s"[${x._1}: ${x._2.mkString(",")}]"
      })
      throw new exceptions.InvalidArgumentException(s"Disallowed extended property name(s) found: ${errMsgs.mkString(", ")}")
    }
  }

  /*
   * verify domain values are valid
   */
  private def validateDomain(propDef: DataStoreExtendedPropertyDefinition): Unit = {
    // Coded-value codes must parse as the property's type. For Integer, "3" passes and "3.5"
    // fails. For Double, "3.5" passes. For String, any non-empty code passes. For any other type
    // every code fails. Every coded name must be non-empty.
    if (propDef.domain.isDefined) {
      val domain = propDef.domain.get
      domain.`type` match {
        case DomainType.codedValue =>
          domain.codedValues.get.foreach(codedPair => {
            if (StringUtils.isEmpty(codedPair.name)) {
              throw new exceptions.InvalidArgumentException(s"Domain coded value name is invalid in property ${propDef.propertyName}")
            }

            if ((DataStoreExtendedPropertyDefinition.convertToDataType(propDef.dataType) match {
              case DataType.Integer => Try(codedPair.code.toInt).toOption
              case DataType.Double => Try(codedPair.code.toDouble).toOption
              case DataType.String => if (!StringUtils.isEmpty(codedPair.code)) Some(codedPair.code) else None
              case _ => None
            }) match {
              case Some(_) => false
              case None => true
            }) {
              throw new exceptions.InvalidArgumentException(s"Domain on ${propDef.propertyName} contained codes that were not ${DataStoreExtendedPropertyDefinition.convertToDataType(propDef.dataType)}")
            }
          })

        // Each range entry must parse as Integer or Double to match the property. A range on a
        // property of any other type fails on its first entry.
        case DomainType.range =>
          domain.range.get.foreach(entry => {
            if ((DataStoreExtendedPropertyDefinition.convertToDataType(propDef.dataType) match {
              case DataType.Integer => Try(entry.toInt).toOption
              case DataType.Double => Try(entry.toDouble).toOption
              case _ => None
            }) match {
              case Some(_) => false
              case None => true
            }) {
              throw new exceptions.InvalidArgumentException(s"Domain on ${propDef.propertyName} contained codes that were not ${DataStoreExtendedPropertyDefinition.convertToDataType(propDef.dataType)}")
            }
          })
      }
    }
  }

  /**
   * Returns every table name that appears more than once, compared with exact case. An empty input
   * gives an empty set.
   */
  private def hasDuplicateTableNames(extPropTables: Seq[DataStoreExtendedPropertyTableDefinition]): Set[String] =
    extPropTables.groupBy(_.tableName).filter { tablesByName =>
      tablesByName._2.size > 1
    }.keys.toSet

  /**
   * Pairs each table name with the duplicates found by the definition itself, and keeps only
   * tables that have at least one duplicate.
   */
  private def hasDuplicateRecords(extPropTables: Seq[DataStoreExtendedPropertyTableDefinition]): Seq[(String, Set[String])] = extPropTables.map(table =>
    table.tableName -> table.getDuplicateProperties).filter(_._2.nonEmpty)

  /**
   * Skips external tables. Names are compared with the disallowed list ignoring case, and each
   * offending property is reported as written in the definition.
   */
  private def hasDisallowedFieldName(extPropTables: Seq[DataStoreExtendedPropertyTableDefinition]): Seq[(String, Set[String])] = extPropTables.filter(table => !hasValue(table.itemId)).map(table =>
    table.tableName -> table.extendedPropertyDefinitions
      .filter(prop => WorkflowConstants.Fields.disallowedFieldNames.exists(_.equalsIgnoreCase(prop.propertyName))).map(_.propertyName).toSet).filter(_._2.nonEmpty)

  /**
   * Builds the one-row view of a table. For internal tables, editor tracking columns are removed,
   * every defined property is filled in propertyOrder from the row or from its default, and
   * remaining columns are appended typed by tableFieldTypes. For external tables the result holds
   * only the uniqueId value, and FeatureServiceProperties are attached.
   */
  def getJobExtendedPropertyTable(tableId: String, tableFieldTypes: Map[String, FieldType], tableProps: Map[String, JsValue], extPropTableDefs: Seq[DataStoreExtendedPropertyTableDefinition]): JobExtendedPropertyTable = {
    val (tableDef, isExternalTable) = getTableDefinition(tableId, extPropTableDefs)

    val filteredTableProps: Map[String, JsValue] = if (isExternalTable) tableProps else tableProps.filterKeys(!WorkflowConstants.Fields.editorTrackingFields.contains(_))

    val propDefs = tableDef.extendedPropertyDefinitions.map(_.asExtendedPropertyDefinition()).sortWith(_.propertyOrder < _.propertyOrder)

    val jobExtProps = if (isExternalTable) {
      val uniqueIdPropName = getUniqueIdPropName(tableDef)
      val propValueMatch: Option[JsValue] = if (filteredTableProps.contains(uniqueIdPropName)) filteredTableProps.get(uniqueIdPropName) else None
      // A uniqueId stored as a non-string JSON value, such as a number, yields None.
      val propValue: Option[String] = propValueMatch.flatMap(p => Try(p.as[String]).toOption)
      Seq(JobStringExtendedProperty(uniqueIdPropName, propValue))
    } else {
      propDefs.map(prop => {
        val propName = prop.propertyName
        val propValueMatch: Option[JsValue] = if (filteredTableProps.contains(propName)) filteredTableProps.get(propName) else None
        getJobExtendedProperty(prop, propValueMatch)
      })
    }

    // Extra columns follow the defined properties. For external tables this list is always empty.
    val jobOnlyProps = getPropertiesNotInDefintion(tableDef.tableName, propDefs, tableFieldTypes, filteredTableProps, isExternalTable)

    val extProps = jobExtProps ++ jobOnlyProps
    val fsProps = getFeatureServiceProperties(tableDef)

    logger.trace(s"Got extended properties for table=${tableDef.tableName}, fsProps= $fsProps, props=$extProps")
    JobExtendedPropertyTable(tableDef.tableName, fsProps, extProps)
  }

  def getJobRelatedPropertyTable(tableId: String,
                                 tableFieldTypes: Map[String, FieldType],
                                 tableRowData: Seq[Seq[(String, JsValue)]],
                                 extPropTableDefs: Seq[DataStoreExtendedPropertyTableDefinition]): JobRelatedPropertyTable = {
    // Reads the created-date column through Play's ZonedDateTime reads. If the column is missing
    // or cannot be parsed, the whole table read fails with InvalidJobException.
    def rowCreatedDate(tableId: String, rowMap: Map[String, JsValue]): ZonedDateTime = {
      val createdDateMatch = rowMap.get(WorkflowConstants.Fields.workflowCreatedDate)
      createdDateMatch.flatMap(p => Try(p.as[ZonedDateTime]).toOption).getOrElse {
        throw new exceptions.InvalidJobException(s"Unable to find workflow created date for row in related table: $tableId")
      }
    }

    // Internal one-to-many rows must carry both a string workflow guid and a created date. The
    // guid becomes the row key.
    def getOneToManyProperties(tableId: String, rowMap: Map[String, JsValue]): (String, ZonedDateTime) = {
      val workflowIdMatch = rowMap.get(WorkflowConstants.Fields.workflowGuid)
      val workflowIdValue = workflowIdMatch.flatMap(p => Try(p.as[String]).toOption).getOrElse {
        throw new exceptions.InvalidJobException(s"Unable to find workflow Id for row in related table: $tableId")
      }
      (workflowIdValue, rowCreatedDate(tableId, rowMap))
    }

    val (tableDef, isExternalTable) = getTableDefinition(tableId, extPropTableDefs)

    val propDefs = tableDef.extendedPropertyDefinitions.map(_.asExtendedPropertyDefinition()).sortWith((x, y) => x.propertyOrder < y.propertyOrder)

    val jobRelProps: Seq[JobRelatedPropertyEntry] = if (isExternalTable) {
      val uniqueIdPropName = getUniqueIdPropName(tableDef)

      // Every external row must have a created date and a string uniqueId value. The value keys
      // the entry and is the entry's only property.
      tableRowData.map(row => {
        val rowMap = row.toMap

        val createdDate = rowCreatedDate(tableDef.tableId, rowMap)

        val propValueMatch: Option[JsValue] = rowMap.get(uniqueIdPropName)
        val uniqueIdPropValue = propValueMatch.flatMap(p => Try(p.as[String]).toOption).getOrElse {
          throw new exceptions.InvalidJobException(s"Invalid uniqueId field for row in feature service extended property table: $tableId")
        }

        JobRelatedPropertyEntry(uniqueIdPropValue, createdDate, Seq(JobStringExtendedProperty(uniqueIdPropName, Some(uniqueIdPropValue))))
      })
    } else {
      // Internal rows are keyed by the workflow guid. Defined properties come first in
      // propertyOrder, followed by any extra columns.
      tableRowData.map(row => {
        val rowMapAll = row.toMap
        // extract one to many properties
        val (workflowId, createdDate) = getOneToManyProperties(tableDef.tableId, rowMapAll)
        // remove one to many fields as well as any field that matches editor tracking fields
        val rowMap = (rowMapAll - (WorkflowConstants.Fields.workflowGuid, WorkflowConstants.Fields.workflowCreatedDate))
          .filterKeys(!WorkflowConstants.Fields.editorTrackingFields.contains(_))

        val rowProps = propDefs.map(prop => {
          val propName = prop.propertyName
          val propValueMatch: Option[JsValue] = rowMap.get(propName)
          getJobExtendedProperty(prop, propValueMatch)
        })

        // Extras here exclude the guid, the created date and the editor tracking columns, because
        // rowMap already lacks them.
        val jobOnlyProps = getPropertiesNotInDefintion(tableDef.tableName, propDefs, tableFieldTypes, rowMap, isExternalTable)

        JobRelatedPropertyEntry(workflowId, createdDate, rowProps ++ jobOnlyProps)
      })
    }

    val fsProps = getFeatureServiceProperties(tableDef)

    logger.trace(s"Got related properties for table=${tableDef.tableName}, fsProps= $fsProps, props=$jobRelProps")
    JobRelatedPropertyTable(tableDef.tableName, fsProps, jobRelProps)
  }

  /**
   * Finds the definition by exact tableId and re-checks what external tables need before their
   * data is read. These failures raise InvalidJobException, unlike validateTableDefinitions, and
   * neither the name pattern nor the property match is checked here.
   */
  private def getTableDefinition(tableId: String, tableDefinitions: Seq[DataStoreExtendedPropertyTableDefinition]): (DataStoreExtendedPropertyTableDefinition, Boolean) = {
    // get table definition based on tableId
    val tableDefMatch = tableDefinitions.find(t => t.tableId.equals(tableId))
    // An unknown tableId means the template has no definition for the stored table, so reading
    // stops.
    if (tableDefMatch.isEmpty) {
      throw new exceptions.InvalidJobException(s"Unable to find extended properties for table: $tableId")
    }
    val tableDef = tableDefMatch.get
    logger.debug(s"Retrieving extended properties for table=${tableDef.tableName}")

    val isExternalTable = hasValue(tableDef.itemId)
    if (isExternalTable) {
      if (!hasValue(tableDef.layerId)) {
        throw new exceptions.InvalidJobException(s"Job extended property table '${tableDef.tableName}' layerId is invalid")
      }

      // A missing portalType again counts as Current, and only Other needs a parsable url.
      if (tableDef.portalType.getOrElse(PortalType.Current) == PortalType.Other) {
        val externalUrl = tableDef.externalUrl.getOrElse {
          throw new exceptions.InvalidJobException(s"Job extended property table '${tableDef.tableName}' portal url is invalid")
        }
        Try {
          new URL(externalUrl)
        }.getOrElse {
          throw new exceptions.InvalidJobException(s"Job extended property table '${tableDef.tableName}' portal url is invalid")
        }
      }

      if (!hasValue(tableDef.featureServiceUniqueId)) {
        throw new exceptions.InvalidJobException(s"Job extended property table '${tableDef.tableName}' feature service uniqueId is invalid")
      }
    }

    if (isExternalTable && !hasValue(tableDef.featureServiceUniqueId)) {
      throw new exceptions.InvalidJobException(s"Job extended property table '${tableDef.tableName}' feature service uniqueId is invalid")
    }

    (tableDef, isExternalTable)
  }

  /**
   * Converts a stored JSON value using the definition's type. Boolean is always Some: false when
   * conversion fails. Other types give None on a type mismatch. Only an absent key falls back to
   * the definition's default. A present JsNull yields None, or false for Boolean.
   */
  private def getJobExtendedProperty(propDef: ExtendedPropertyDefinition[Any], propValueOpt: Option[JsValue]): JobExtendedProperty[Any] = {
    val propName = propDef.propertyName
    // if a property value exist in the workflow extended properties table, use that value. Otherwise return the default value from the extended property definition
    if (propValueOpt.isDefined) {
      val propValue = propValueOpt.get

      propDef match {
        case _: BooleanExtendedPropertyDefinition => JobBooleanExtendedProperty(propName, Some(Try(getBooleanValue(propValue)).getOrElse(false)))
        case _: DoubleExtendedPropertyDefinition => JobDoubleExtendedProperty(propName, Try(propValue.as[Double]).toOption)
        case _: IntegerExtendedPropertyDefinition => JobIntegerExtendedProperty(propName, Try(propValue.as[Int]).toOption)
        // Dates are stored as epoch milliseconds and read in UTC. JsNumber(86400000) becomes
        // 1970-01-02T00:00Z, and a JsString date gives None.
        case _: DateExtendedPropertyDefinition => JobDateExtendedProperty(propName, Try(ZonedDateTime.ofInstant(Instant.ofEpochMilli(propValue.as[Long]), ZoneOffset.UTC)).toOption)
        case _: StringExtendedPropertyDefinition => JobStringExtendedProperty(propName, Try(propValue.as[String]).toOption)
      }
    } else {
      propDef match {
        case booleanProp: BooleanExtendedPropertyDefinition => JobBooleanExtendedProperty(propName, booleanProp.defaultValue)
        case doubleProp: DoubleExtendedPropertyDefinition => JobDoubleExtendedProperty(propName, doubleProp.defaultValue)
        case intProp: IntegerExtendedPropertyDefinition => JobIntegerExtendedProperty(propName, intProp.defaultValue)
        case dateProp: DateExtendedPropertyDefinition => JobDateExtendedProperty(propName, dateProp.defaultValue)
        case stringProp: StringExtendedPropertyDefinition => JobStringExtendedProperty(propName, stringProp.defaultValue)
      }
    }
  }

  /**
   * Overload for columns that are not in the template: the column's FieldType picks the
   * conversion, with the same rules as for defined properties.
   */
  private def getJobExtendedProperty(propName: String, propValue: JsValue, fieldType: FieldType): JobExtendedProperty[Any] = {
    fieldType match {
      case FieldType.Boolean => JobBooleanExtendedProperty(propName, Some(Try(getBooleanValue(propValue)).getOrElse(false)))
      case FieldType.Double => JobDoubleExtendedProperty(propName, Try(propValue.as[Double]).toOption)
      case FieldType.Integer => JobIntegerExtendedProperty(propName, Try(propValue.as[Int]).toOption)
      case FieldType.DateTime => JobDateExtendedProperty(propName, Try(ZonedDateTime.ofInstant(Instant.ofEpochMilli(propValue.as[Long]), ZoneOffset.UTC)).toOption)
      case FieldType.String => JobStringExtendedProperty(propName, Try(propValue.as[String]).toOption)
    }
  }

  /**
   * Returns the property name as spelled in the definitions, so that row maps are looked up with
   * that spelling. Example: uniqueId "uid" with a definition named "UID" returns "UID".
   */
  private def getUniqueIdPropName(tableDef: DataStoreExtendedPropertyTableDefinition): String = {
    val uniqueIdFieldName = tableDef.featureServiceUniqueId.getOrElse {
      throw new exceptions.InvalidArgumentException(s"Job extended property table '${tableDef.tableName}' feature service uniqueId is invalid")
    }
    // get the field name to match case
    val prop = tableDef.extendedPropertyDefinitions.find(p => uniqueIdFieldName.equalsIgnoreCase(p.propertyName)).getOrElse {
      // A missing uniqueId raises InvalidArgumentException, but a uniqueId with no matching
      // definition raises InvalidJobException.
      throw new exceptions.InvalidJobException(s"Unable to find uniqueId field definition for feature service extended property table: ${tableDef.tableId}")
    }
    prop.propertyName
  }

  /**
   * Only external tables get FeatureServiceProperties. secure maps to true only when the stored
   * Short is 1, and missing itemId, layerId or uniqueId become empty strings.
   */
  private def getFeatureServiceProperties(tableDef: DataStoreExtendedPropertyTableDefinition): Option[FeatureServiceProperties] = {
    val isExternalTable = hasValue(tableDef.itemId)
    if (isExternalTable) {
      Some(FeatureServiceProperties(tableDef.itemId.getOrElse(""), tableDef.itemType, tableDef.layerId.getOrElse(""), tableDef.portalType, tableDef.externalUrl, tableDef.featureServiceUniqueId.getOrElse(""), tableDef.secure.map(_ == 1)))
    }
    else {
      None
    }
  }

  /**
   * Columns whose names are not defined properties (exact case) become extra properties. Each is
   * typed from tableFieldTypes and falls back to String. Their order follows the map, not
   * propertyOrder.
   */
  private def getPropertiesNotInDefintion(tableName: String, propDefs: Seq[ExtendedPropertyDefinition[Any]], tableFieldTypes: Map[String, FieldType], rowMap: Map[String, JsValue], isExternalTable: Boolean): Seq[JobExtendedProperty[Any]] = {
    if(isExternalTable) {
      return Seq()
    }

    // check to see if any other properties exists on the result that aren't in the extended property definition
    (rowMap -- propDefs.map(_.propertyName)).map(p => {
      val propName = p._1
      val propValue = p._2

      logger.debug(s"Found extended/related property not in the job template: table=$tableName, propertyName=$propName, propertyValue=$propValue")
      // determine type from columns data type
      val fieldType = tableFieldTypes.getOrElse(propName, {
        //if unable to get type, assume string
        FieldType.String
      })

      // Uses the column-type overload, so an unexpected column still yields a typed value, or None
      // when the value does not convert.
      getJobExtendedProperty(propName, propValue, fieldType)
    }).toSeq
  }

  /**
   * Numbers are true when non-zero, so 2 gives true and 0 gives false. Strings are true only for
   * "true" in any case, so "TRUE" gives true and "yes" gives false. Null, arrays and objects give
   * false.
   */
  private def getBooleanValue(jsValue: JsValue): Boolean = {
    jsValue match {
      case JsNumber(n) => n != 0
      case JsBoolean(b) => b
      case JsString(s) => if (StringUtils.isBlank(s)) false else s.equalsIgnoreCase("true")
      case _ => false
    }
  }

  /**
   * Field JSON for an external table's unique id: always a string field of the default length,
   * editable and nullable. Whitespace in the name becomes an underscore, so "my id" becomes
   * "my_id".
   */
  private def getTemplateUniqueFieldJson(tableId: String, propertyName: String, propertyAlias: String): JsObject = {
    logger.trace(s"Constructing template json for unique property field $propertyName")
    val propName = propertyName.replaceAll("\\s", "_")

    Json.obj(
      WorkflowConstants.Fields.name -> propName,
      WorkflowConstants.Fields.`type` -> "esriFieldTypeString",
      WorkflowConstants.Fields.alias -> propertyAlias,
      WorkflowConstants.Fields.editable -> true,
      WorkflowConstants.Fields.nullable -> true,
      WorkflowConstants.Fields.length -> defaultFieldLength
    )
  }

  /**
   * Field JSON for one definition. The type comes from the definition's data type, a domain is
   * attached under the name "<propertyName>_domain", and string fields also get a length, which
   * defaults to 100.
   */
  private def getTemplateFieldJson(property: DataStoreExtendedPropertyDefinition): JsObject = {
    logger.trace(s"Getting template json for ${property.propertyName}")
    val propName = property.propertyName.replaceAll("\\s", "_")

    val baseProps = Json.obj(
      WorkflowConstants.Fields.name -> propName,
      WorkflowConstants.Fields.`type` -> DataStoreExtendedPropertyDefinition.getEsriFieldType(property.dataType),
      WorkflowConstants.Fields.alias -> property.propertyAlias,
      WorkflowConstants.Fields.editable -> true,
      WorkflowConstants.Fields.nullable -> true
    )

    val standardProps = if (property.domain.isDefined) {
      val domain = property.domain.get
      // The domain is serialized with its own JSON writes and then given the name key.
      val domainWithName = Json.toJson(domain).as[JsObject] + ("name" -> JsString(s"${property.propertyName}_domain"))
      baseProps ++ Json.obj(WorkflowConstants.Fields.domain -> domainWithName)
    } else {
      baseProps
    }

    if (DataStoreExtendedPropertyDefinition.convertToDataType(property.dataType) == DataType.String) {
      val fieldLength = property.fieldLength.getOrElse(defaultFieldLength)
      val fieldLengthProp = Json.obj(WorkflowConstants.Fields.length -> fieldLength)
      // The length object is placed first, so the length key precedes the other field keys in the
      // output.
      fieldLengthProp ++ standardProps
    } else {
      standardProps
    }
  }

  /**
   * Shared created-date field: a nullable date that uses the field name as its alias. External
   * one-to-many tables use it alone, and internal ones use it through oneToManyFieldsJson.
   */
  lazy val createdDatePropJson: JsObject = Json.obj(
    WorkflowConstants.Fields.name -> WorkflowConstants.Fields.workflowCreatedDate,
    WorkflowConstants.Fields.`type` -> "esriFieldTypeDate",
    WorkflowConstants.Fields.alias -> WorkflowConstants.Fields.workflowCreatedDate,
    WorkflowConstants.Fields.editable -> true,
    WorkflowConstants.Fields.nullable -> true
  )

  /**
   * System fields for internal one-to-many tables: a non-nullable guid string of the default
   * length, then the created date.
   */
  lazy val oneToManyFieldsJson: Seq[JsObject] = {
    val guidPropJson = Json.obj(
      WorkflowConstants.Fields.name -> WorkflowConstants.Fields.workflowGuid,
      WorkflowConstants.Fields.`type` -> "esriFieldTypeString",
      WorkflowConstants.Fields.alias -> WorkflowConstants.Fields.workflowGuid,
      WorkflowConstants.Fields.editable -> true,
      WorkflowConstants.Fields.nullable -> false,
      WorkflowConstants.Fields.length -> defaultFieldLength
    )

    Seq(guidPropJson, createdDatePropJson)
  }

  /**
   * System-field definitions numbered after startingOrder, with negatives clamped to 0. Example:
   * startingOrder 4 on an internal table gives guid 5 and created date 6. On an external table it
   * gives only the created date, at 5, because external rows are keyed by their uniqueId.
   */
  private def getOneToManyFields(tableId: String, isExternalTable: Boolean, startingOrder: Int): Seq[DataStoreExtendedPropertyDefinition] = {
    val order = if (startingOrder < 0) 0 else startingOrder
    if (isExternalTable) {
      val createdDateProp = DataStoreExtendedPropertyDefinition(tableId,WorkflowConstants.Fields.workflowCreatedDate, WorkflowConstants.Fields.workflowCreatedDate, order + 1, DataStoreExtendedPropertyDefinition.convertToCodedValue(DataType.DateTime), None, None, 0, 0, 0)
      Seq(createdDateProp)
    } else {
      val guidProp = DataStoreExtendedPropertyDefinition(tableId, WorkflowConstants.Fields.workflowGuid, WorkflowConstants.Fields.workflowGuid, order + 1, DataStoreExtendedPropertyDefinition.convertToCodedValue(DataType.String), None, Some(defaultFieldLength), 0, 0, 0)
      val createdDateProp = DataStoreExtendedPropertyDefinition(tableId, WorkflowConstants.Fields.workflowCreatedDate, WorkflowConstants.Fields.workflowCreatedDate, order + 2, DataStoreExtendedPropertyDefinition.convertToCodedValue(DataType.DateTime), None, None, 0, 0, 0)
      Seq(guidProp, createdDateProp)
    }
  }

  /**
    * Find added properties
    */
  def getAddedProperties(existingProps: Seq[DataStoreExtendedPropertyDefinition], newProps: Seq[DataStoreExtendedPropertyDefinition]): Seq[DataStoreExtendedPropertyDefinition] = {
    // Compares exact names, so renaming a property reports the new name as added while
    // getDeletedProperties reports the old one.
    val existingPropNames = existingProps.map(_.propertyName)
    newProps.filter(p => !existingPropNames.contains(p.propertyName))
  }

  /**
    * Find properties to delete
    */
  def getDeletedProperties(existingProps: Seq[DataStoreExtendedPropertyDefinition], newProps: Seq[DataStoreExtendedPropertyDefinition]) : Seq[DataStoreExtendedPropertyDefinition] = {
    // One-to-many system fields are never reported as deleted, even when the new definitions do
    // not list them.
    val newPropNames = newProps.map(_.propertyName)
    existingProps.filter(p => !newPropNames.contains(p.propertyName) && !WorkflowConstants.Fields.oneToManyProperties.contains(p.propertyName))
  }

  /**
    * Find properties that needs to be updated (alias and/or domain changes only)
    */
  def getPropertiesForUpdateDefinition(existingProps: Seq[DataStoreExtendedPropertyDefinition], newProps: Seq[DataStoreExtendedPropertyDefinition]): Seq[DataStoreExtendedPropertyDefinition] = {
    // Only alias or domain differences count here, matching what getInputJson sends for updates.
    // If existing names repeat, the last definition wins in the map.
    val existingPropsMap = existingProps.map(p => p.propertyName -> p).toMap
    newProps.filter(p => existingPropsMap.contains(p.propertyName) &&
      (p.propertyAlias != existingPropsMap(p.propertyName).propertyAlias || p.domain != existingPropsMap(p.propertyName).domain))
  }

  /**
   * External tables also compare itemId, layerId, portal settings and secure. Internal tables
   * compare only alias, order and relationship type. Property changes are not considered here.
   */
  def isTableDefinitionChanged(currentTable: DataStoreExtendedPropertyTableDefinition, newTable: DataStoreExtendedPropertyTableDefinition): Boolean = {
    val isExternalTable = hasValue(currentTable.itemId)
    if(isExternalTable) {
      !(currentTable.tableAlias.equals(newTable.tableAlias) &&
        currentTable.tableOrder.equals(newTable.tableOrder) &&
        currentTable.relationshipType.equals(newTable.relationshipType) &&
        currentTable.itemId.equals(newTable.itemId) &&
        currentTable.layerId.equals(newTable.layerId) &&
        currentTable.portalType.equals(newTable.portalType) &&
        currentTable.externalUrl.equals(newTable.externalUrl) &&
        currentTable.secure.equals(newTable.secure))
    } else {
      currentTable.tableAlias != newTable.tableAlias || currentTable.tableOrder != newTable.tableOrder || currentTable.relationshipType != newTable.relationshipType
    }
  }

  /**
   * A changed dataType alone returns false. For external tables, required, default value and
   * domain are ignored.
   */
  def isPropertyDefinitionChanged(table: DataStoreExtendedPropertyTableDefinition, currentProp: DataStoreExtendedPropertyDefinition, newProp: DataStoreExtendedPropertyDefinition): Boolean = {
    val isExternalTable = hasValue(table.itemId)
    if(isExternalTable) {
      currentProp.propertyAlias != newProp.propertyAlias ||
        currentProp.propertyOrder != newProp.propertyOrder ||
        currentProp.editable != newProp.editable ||
        currentProp.visible != newProp.visible
    } else {
      // a default value change only counts when the data type is unchanged
      !(currentProp.propertyAlias == newProp.propertyAlias &&
        currentProp.propertyOrder == newProp.propertyOrder &&
        !(currentProp.dataType == newProp.dataType && currentProp.defaultValue != newProp.defaultValue) &&
        currentProp.required == newProp.required &&
        currentProp.editable == newProp.editable &&
        currentProp.visible == newProp.visible &&
        currentProp.domain == newProp.domain)
    }
  }

  /**
    * Generates input json required to update extended property table fields definition on the feature layer
    */
  def getInputJson(editType: EditType, props: Seq[DataStoreExtendedPropertyDefinition]): JsObject = {
    // Add sends full field JSON, Delete sends only names, and Update sends name, alias and domain,
    // which are the only fields getPropertiesForUpdateDefinition detects as changed.
    logger.trace(s"Generating json for editType: $editType, props: $props")
    val inputJson = editType match {
      case EditType.Add =>
        Json.obj(WorkflowConstants.Fields.fields -> props.map(p => getTemplateFieldJson(p)))
      case EditType.Delete =>
        Json.obj(WorkflowConstants.Fields.fields -> props.map(p => Json.obj(WorkflowConstants.Fields.name -> p.propertyName)))
      case EditType.Update =>
        Json.obj(WorkflowConstants.Fields.fields ->
          props.map(p => {
            val baseProps = Json.obj(
              WorkflowConstants.Fields.name -> p.propertyName,
              WorkflowConstants.Fields.alias -> p.propertyAlias
            )
            if (p.domain.isDefined) {
              val domain = p.domain.get
              val domainWithName = Json.toJson(domain).as[JsObject] + ("name" -> JsString(s"${p.propertyName}_domain"))
              baseProps ++ Json.obj(WorkflowConstants.Fields.domain -> domainWithName)
            } else {
              baseProps
            }
          }))
    }
    logger.trace(s"Generated json: $inputJson")
    inputJson
  }

  /**
    * Applies valid updates for the table extended property definitions for the feature service view
    */
  def applyValidUpdates(existingTable: DataStoreExtendedPropertyTableDefinition, newTable: DataStoreExtendedPropertyTableDefinition): DataStoreExtendedPropertyTableDefinition = {
    val isExternalTable = hasValue(existingTable.itemId)

    existingTable.copy(
      tableAlias = newTable.tableAlias,
      tableOrder = newTable.tableOrder,
      relationshipType = newTable.relationshipType,
      itemId = if (isExternalTable) newTable.itemId else None,
      layerId = if (isExternalTable) newTable.layerId else None,
      portalType = if (isExternalTable) newTable.portalType else None,
      externalUrl = if (isExternalTable) newTable.externalUrl else None,
      secure = if (isExternalTable) newTable.secure else None,
      searchable = if (isExternalTable) Some(boolToShort(false)) else None
    )
  }

  /**
    * Applies valid updates for the table extended property definitions for the feature service view
    */
  def applyValidUpdates(table: DataStoreExtendedPropertyTableDefinition, existingProp: DataStoreExtendedPropertyDefinition, newProp: DataStoreExtendedPropertyDefinition): DataStoreExtendedPropertyDefinition = {
    // Alias, order and visibility always come from the new definition. External properties lose
    // any default, are never required, and only the uniqueId field stays editable.
    val isExternalTable = hasValue(table.itemId)
    // Empty unless the table is external; it is only compared in the external branch below.
    val fsGlobalId = (if (isExternalTable) table.featureServiceUniqueId else None).getOrElse("")

    existingProp.copy(
      propertyAlias = newProp.propertyAlias,
      propertyOrder = newProp.propertyOrder,
      defaultValue = if (isExternalTable) None else {
        // When the type is unchanged the new default is taken, and string defaults are checked
        // against the existing field length. Example: no fieldLength and a 120-character default
        // throws. When the type changes, the old default is kept.
        if(newProp.dataType == existingProp.dataType) {
          DataStoreExtendedPropertyDefinition.convertToDataType(existingProp.dataType) match {
            case DataType.String =>
              newProp.defaultValue.map(x => {
                if(x.length > existingProp.fieldLength.getOrElse(defaultFieldLength)) {
                  throw new exceptions.InvalidArgumentException(s"Job extended property '${existingProp.propertyName}' default value exceeds field length.")
                }
                x
              })
            case _ => newProp.defaultValue
          }
        } else {
          existingProp.defaultValue
        }
      },
      required = if (isExternalTable) boolToShort(false) else newProp.required,
      editable = if(isExternalTable) {
        // only the uniqueId field stays editable on external tables
        if(existingProp.propertyName.equalsIgnoreCase(fsGlobalId)) {
          boolToShort(true)
        } else {
          boolToShort(false)
        }
      } else {
        newProp.editable
      },
      visible = newProp.visible
    )
  }

  /**
    * Generates json required to create new extended property table for the feature service view
    */
  def generateNewExtPropTableDefinitionJson(extPropTables: Seq[DataStoreExtendedPropertyTableDefinition], itemId: String): JsObject = {
    // Builds one table entry per definition from the base template, named tableExt plus the
    // tableId, with the template's fields followed by the table's own fields.
    logger.debug("Creating new job extended property table(s)...")
    val jobTemplate: JsObject = configUtils.getExtPropertiesConfigFileAsJson(s"jobExtPropertyTemplate.json")

    // create new tables and fields json
    val props: Seq[JsObject] = extPropTables.map(table => {
      val isExternalTable = hasValue(table.itemId)

      val templateFields = if(isExternalTable) {
        val uniqueIdFieldName = table.featureServiceUniqueId.getOrElse {
          throw new exceptions.InvalidArgumentException(s"Job extended property table '${table.tableName}' feature service uniqueId is invalid")
        }
        // If no definition matches the uniqueId, the uniqueId name is used as both field name and
        // alias.
        val prop = table.extendedPropertyDefinitions.find(x => x.propertyName.equalsIgnoreCase(uniqueIdFieldName))
        val propJson = prop.map(p => getTemplateUniqueFieldJson(table.tableId, p.propertyName, p.propertyAlias)).getOrElse(getTemplateUniqueFieldJson(table.tableId, uniqueIdFieldName, uniqueIdFieldName))
        // External one-to-many tables add only the created date, because they have no guid field.
        if(DataStoreExtendedPropertyTableDefinition.isOneToMany(table.relationshipType)) {
          Seq(propJson, createdDatePropJson)
        } else {
          Seq(propJson)
        }
      } else {
        val fieldsJson = table.extendedPropertyDefinitions.map(getTemplateFieldJson)
        if(DataStoreExtendedPropertyTableDefinition.isOneToMany(table.relationshipType)) {
          fieldsJson ++ oneToManyFieldsJson
        } else {
          fieldsJson
        }
      }

      // Merging replaces the template's name and fields keys and keeps every other template key.
      jobTemplate ++ Json.obj(
        WorkflowConstants.Fields.name -> s"${WorkflowConstants.Fields.tableExt}${table.tableId}",
        WorkflowConstants.Fields.fields -> ((jobTemplate \ WorkflowConstants.Fields.fields).as[List[JsObject]] ++ templateFields)
      )
    })

    Json.obj(WorkflowConstants.Fields.tables -> props)
  }

  /**
   * Example: ids a and b'c give "<tableId field> in ('a','b''c')". An empty collection selects all
   * rows instead of producing an empty list.
   */
  def getTableIdsWhere(tableIds: Iterable[String]): String = {
    if (tableIds.isEmpty) {
      WorkflowConstants.getAllWhereClause
    } else {
      // single quotes are doubled so values cannot break out of the string literal
      s"${WorkflowConstants.Fields.tableId} in ('${tableIds.map(_.replace("'", "''")).mkString("','")}')"
    }
  }

  /**
   * Same shape as getTableIdsWhere with any field name. Example: field status with values x and y
   * gives "status in ('x','y')".
   */
  def getWhereIn(fieldName: String, fieldValues: Iterable[String]) : String = {
    if (fieldValues.isEmpty) {
      WorkflowConstants.getAllWhereClause
    } else {
      // single quotes are doubled so values cannot break out of the string literal
      s"$fieldName in ('${fieldValues.map(_.replace("'", "''")).mkString("','")}')"
    }
  }

  /**
    * Updates tables and returns updated table and property definitions
    */
  def generateExtPropertyTableDefinitions(extPropTables: Seq[DataStoreExtendedPropertyTableDefinition]): 
  (Seq[DataStoreExtendedPropertyTableDefinitionDescription], Seq[DataStoreExtendedPropertyDefinition]) = {
    // Each table becomes its description, and each property is stamped with its table's tableId.
    val tables = extPropTables.map(table => table.asExtendedPropertyTableDefinitionDescription())
    val properties = extPropTables.flatMap(table => {
      val tableProps = table.extendedPropertyDefinitions.map { property =>
        //set valid default values
        val defaultValue = if (property.defaultValue.isDefined && property.domain.isDefined) {
          // A default that has a domain is kept only when valid for a coded-value domain. Example:
          // codes "1" and "2" with default "3" give None. Range defaults are kept unchecked.
          val domain = property.domain.get
          val value = property.defaultValue.get
          domain.`type` match {
            case DomainType.codedValue =>
              if (domain.codedValues.get.exists(cv => cv.code == value)) {
                Some(value)
              } else None
            case DomainType.range => Some(value)
          }
        } else {
          property.defaultValue
        }

        property.copy(tableId = table.tableId, defaultValue = defaultValue)
      }

      val isExternalTable = hasValue(table.itemId)
      if(DataStoreExtendedPropertyTableDefinition.isOneToMany(table.relationshipType)) {
        // A one-to-many table without property definitions starts from order 0. System fields are
        // numbered after the highest user property order.
        val oneToManyFields = getOneToManyFields(table.tableId, isExternalTable, (0 +: table.extendedPropertyDefinitions.map(_.propertyOrder)).max)
        // Example: property orders 1, 3 and 2 on an internal one-to-many table give guid order 4
        // and created date order 5.
        tableProps ++ oneToManyFields
      } else {
        tableProps
      }
    })

    (tables, properties)
  }

  // ************************************* //
  // Edit methods
  // ************************************* //

  private def getFieldJson(propertyName: String, dataType: DataType, value: Option[String]): JsObject = {
    // A value that fails to parse yields an empty object, which leaves the field out of the edit
    // rather than nulling it. Boolean "true" becomes 1 and "false" becomes 0. DateTime strings
    // become epoch milliseconds, and None becomes JsNull, which clears the field.
    if (value.isDefined) dataType match {
      case DataType.Integer => Try {
        val v = value.get.toInt
        Json.obj(s"$propertyName" -> v)
      }.getOrElse(Json.obj())
      case DataType.Double => Try {
        val v = value.get.toDouble
        Json.obj(s"$propertyName" -> v)
      }.getOrElse(Json.obj())
      case DataType.Boolean => Try {
        val v = value.get.toBoolean
        Json.obj(s"$propertyName" -> (if (v) 1 else 0))
      }.getOrElse(Json.obj())
      case DataType.DateTime => Try {
        val v = ZonedDateTime.parse(value.get)
        Json.obj(s"$propertyName" -> v.toInstant.toEpochMilli)
      }.getOrElse(Json.obj())
      case _ =>
        Json.obj(
          s"$propertyName" -> JsString(value.get)
        )
    } else {
      Json.obj(s"$propertyName" -> JsNull)
    }
  }

  /**
    * Creates json for arcgis feature table
    *
    * @param valueEdits - field properties and values
    */
  def createJson(valueEdits: Seq[PropertyField]): JsObject = {
    // Merges per-field objects left to right, so a later edit for the same property name
    // overwrites an earlier one. No edits give an empty object.
    valueEdits.map(updates => getFieldJson(updates.propertyName, updates.dataType, updates.value)).foldLeft(Json.obj()) { (s, r) => s ++ r }
  }

  /**
    * Creates mapping of tables to a sequence of field edits
    * fails if an edit is invalid
    *
    * @param jobTemplate    - job template
    * @param fieldResponses - user supplied field = value edits
    * @return map of tableIds to (field, value) data
    */
  def buildEditMap(jobTemplate: DataStoreJobTemplate, fieldResponses: Seq[PropertyResponse]): ExtPropMap = {
    // Strict mode: the first invalid response throws, so only the map is returned.
    buildEditMapInternal(jobTemplate, fieldResponses, allowPartial = false)._1
  }

  /*
   * Similar to buildEditMap, but allow partial success.
   * Invalid updates are logged and ignored.
   */
  def buildEditMapPartial(jobTemplate: DataStoreJobTemplate, fieldResponses: Seq[PropertyResponse]): (ExtPropMap, Boolean) =
    // The flag is false when any response was dropped.
    buildEditMapInternal(jobTemplate, fieldResponses, allowPartial = true)

  private def buildEditMapInternal(jobTemplate: DataStoreJobTemplate, fieldResponses: Seq[PropertyResponse], allowPartial: Boolean): (ExtPropMap, Boolean) = {
    // we only care about tables that are not a one to many relationship
    val extPropTableDefs = TreeMap(jobTemplate.extendedPropertyTableDefinitions.getOrElse {
      throw new exceptions.InvalidArgumentException("Job template does not contain table definitions")
    }.filter(l => !DataStoreExtendedPropertyTableDefinition.isOneToMany(l.relationshipType)).map(l => (l.tableName, l)): _*)(CaseInsensitiveOrdered)

    // The .get cannot fail here, because a missing definition list already threw above.
    // One-to-many table names only select a clearer error message.
    val relPropTables = jobTemplate.extendedPropertyTableDefinitions.get.filter(l => DataStoreExtendedPropertyTableDefinition.isOneToMany(l.relationshipType)).map(_.tableName)

    // Each response is validated in its own Try, so one failure does not hide the others in
    // partial mode.
    val responses = fieldResponses.map(f => Try {
      val (tableId, tableName, propertyName, dataType) = validateFieldResponse(f, extPropTableDefs, relPropTables)

      val tableDef = extPropTableDefs.getOrElse(tableName, {
        throw new exceptions.InvalidArgumentException(s"Could not match table name $tableName to table id")
      })

      val isExternalTable = hasValue(tableDef.itemId)

      // In partial mode, external tables accept only their uniqueId field.
      if (isExternalTable && allowPartial) {
        val uniqueId = tableDef.featureServiceUniqueId.getOrElse {
          throw new exceptions.InvalidArgumentException(s"Job extended property table '$tableName' feature service uniqueId is invalid")
        }

        if(!propertyName.equalsIgnoreCase(uniqueId)) {
          throw new exceptions.InvalidArgumentException(s"Field ${f.identifier} cannot be updated. Only uniqueIds can be updated for external tables.")
        }
      }

      (tableId, PropertyField(propertyName, dataType, f.value))
    } match {
      case Success(x) => Some(x)

      //if allow partial update is enabled, and this is a workflow exception, do not fail. Log warning and continue
      case Failure(e: exceptions.WorkflowException) if allowPartial =>
        logger.warn(e.getMessage)
        None

      // Non-workflow exceptions, and every failure in strict mode, propagate to the caller.
      case Failure(e) => throw e
    })

    // In strict mode any failure has already thrown, so the returned flag is true.
    val partialSuccess = allowPartial && responses.exists(_.isEmpty)

    // Groups by tableId and keeps response order. Example: t1.a, t2.b and t1.c give t1 -> [a, c]
    // and t2 -> [b].
    val result = responses.flatten.groupBy(_._1).mapValues(_.map(_._2))

    (result, !partialSuccess)
  }

  /**
    * Creates mapping of tables to a sequence of field name-value edits
    * Replaces invalid properties values with the default values
    *
    * @param jobTemplate    - job template
    * @param fieldResponses - user supplied field = value edits
    * @return map of tableIds to (field, value) data
    */
  def buildEditMapFull(jobTemplate: DataStoreJobTemplate, fieldResponses: Seq[PropertyResponse]): (ExtPropMap, Boolean) = {
    // Every failing response is logged and skipped, never thrown. Unlike buildEditMap, the result
    // covers every non-one-to-many table, and each of its defined properties is filled from a
    // response or from its default.
    logger.debug(s"Building ext properties edit map for jobTemplate=${jobTemplate.jobTemplateId}, fieldResponses: $fieldResponses")

    val extPropTableDefs = TreeMap(jobTemplate.extendedPropertyTableDefinitions.getOrElse {
      throw new exceptions.InvalidArgumentException("Job template does not contain table definitions")
    }.filter(l => !DataStoreExtendedPropertyTableDefinition.isOneToMany(l.relationshipType)).map(l => (l.tableName, l)): _*)(CaseInsensitiveOrdered)

    val relPropTables = jobTemplate.extendedPropertyTableDefinitions.get.filter(l => DataStoreExtendedPropertyTableDefinition.isOneToMany(l.relationshipType)).map(_.tableName)

    val responses = fieldResponses.map(f => Try {
      val (tableId, _, propertyName, _) = validateFieldResponse(f, extPropTableDefs, relPropTables)
      (tableId, (propertyName, f.value))
    } match {
      case Success(x) => Some(x)
      case Failure(e) =>
        //log warning instead of throwing exception
        logger.warn(e.getMessage)
        None
    })

    // The flag turns false as soon as any response was invalid, even though defaults still fill
    // its property.
    val partialSuccess = responses.exists(_.isEmpty)

    // group by tableId
    val responseMap = responses.flatten.groupBy(_._1).mapValues(_.map(_._2).toMap)

    // Tables with no responses still appear, filled entirely with defaults. For each table the
    // response lookup ignores case.
    val result = extPropTableDefs.values.map(table => {
      val propResponses = responseMap.getOrElse(table.tableId, Map())

      // populate properties for table. Use supplied value or property default value
      val props = table.extendedPropertyDefinitions.map(prop => {
        val propertyName = prop.propertyName
        // The key is matched ignoring case, so a response whose value is None clears the property
        // instead of falling back to the default.
        val value = propResponses.find(_._1.equalsIgnoreCase(propertyName)).map(_._2).getOrElse(prop.defaultValue)
        // The data type comes from the definition, not from validation, so external tables get the
        // definition's own type here.
        PropertyField(propertyName, DataStoreExtendedPropertyDefinition.convertToDataType(prop.dataType), value)
      })

      (table.tableId, props)
    }).toMap

    logger.trace(s"Done building ext properties edit map for jobTemplate=${jobTemplate.jobTemplateId}, result=$result, partialSuccess=$partialSuccess")
    (result, !partialSuccess)
  }

  /**
    * Creates mapping of tables to a sequence properties to add
    * Update is performed on tables independently of each other.
    *
    * Partial update success allowed for table entries with multiple rows to add.
    * Rows with invalid or incomplete data are not added.
    * Invalid properties on a row are replaced with property default value.
    *
    * @param jobTemplate - job template
    * @param addEntries  - user supplied list of properties to add
    * @return map of tableIds to a sequence of properties, map of tableIds to (table name, uniqueId field name), isSuccess
    */
  def buildRelatedAddMap(jobTemplate: DataStoreJobTemplate, addEntries: Option[Seq[RelatedPropertyAdd]]): (RelPropAddMap, Map[String, (String, String)], Boolean) = {
    logger.debug(s"Building related properties add edit map for jobTemplate=${jobTemplate.jobTemplateId}, entries: $addEntries")
    // None and an empty list both mean there is nothing to add and count as success.
    if (addEntries.isEmpty || addEntries.get.isEmpty) {
      logger.debug(s"No added related properties jobTemplate=${jobTemplate.jobTemplateId}")
      return (Map(), Map(), true)
    }

    val relPropTableDefs = TreeMap(jobTemplate.extendedPropertyTableDefinitions.getOrElse {
      throw new exceptions.InvalidArgumentException("Job template does not contain table definitions")
    }.filter(l => DataStoreExtendedPropertyTableDefinition.isOneToMany(l.relationshipType)).map(l => (l.tableName, l)): _*)(CaseInsensitiveOrdered)

    // merge all entries of the same table name
    val tableMap = addEntries.get.groupBy(_.tableName).map(x => x._1 -> x._2.flatMap(y => y.entries))

    val responses = tableMap.map(tableEntry => {
      val tableName = tableEntry._1

      // check if table entry exist
      if(tableEntry._2.isEmpty) {
        None
      } else {
        // Table names are grouped with exact case but looked up ignoring case, and names that
        // match no one-to-many table count as invalid.
        relPropTableDefs.get(tableName).map(tableDef => {
          val tableId = tableDef.tableId
          // Callers cannot set the guid or created date, since these are generated below.
          val updatablePropDefs = tableDef.extendedPropertyDefinitions.filterNot(x => WorkflowConstants.Fields.oneToManyProperties.contains(x.propertyName))
          val isExternalTable = hasValue(tableDef.itemId)

          // External entries keep only the uniqueId plus a UTC created date. The date's ISO string
          // is parsed back to epoch milliseconds by getFieldJson.
          if(isExternalTable) {
            val uniqueId = tableDef.featureServiceUniqueId.getOrElse {
              throw new exceptions.InvalidArgumentException(s"Job extended property table '${tableDef.tableName}' feature service uniqueId is invalid")
            }

            // get uniqueId properties from table entry
            val allTableProps = tableEntry._2.map(entry => {
              val uniqueIdProp = entry.properties.find(p => uniqueId.equalsIgnoreCase(p.propertyName))

              // check that property is provided and it contains only the unique id property
              val properties = uniqueIdProp.map(p => Seq(
                PropertyField(p.propertyName, DataType.String, p.value),
                PropertyField(WorkflowConstants.Fields.workflowCreatedDate, DataType.DateTime, Some(currentTimeFactory.now(ZoneOffset.UTC).toString))
              )).getOrElse(Seq())

              // An entry without the uniqueId is dropped. An entry with extra properties is kept
              // but flagged. Example: {uid, note} adds uid and marks the result partial.
              val partialSuccess = properties.isEmpty || entry.properties.size > 1

              (properties, partialSuccess)
            })

            val (validEntries, invalidEntries) = allTableProps.partition(_._1.nonEmpty)
            // Partial when any entry was dropped, when none survived, or when any entry was
            // flagged.
            val partialSuccess = invalidEntries.nonEmpty || validEntries.isEmpty || validEntries.exists(_._2)

            (RelatedTableAddEntry(tableId, tableName, uniqueId, validEntries.map(_._1)), partialSuccess)
          } else {
            // Internal entries are never dropped. Invalid values fall back to defaults, and this
            // var records that inside the closures.
            var partialSuccess = false

            // get updatable properties from table entry
            val allTableProps = tableEntry._2.map(entry => {
              // map of overrides defined by entry
              val propOverrideMap = entry.properties.map(p => p.propertyName -> p.value).toMap

              val properties = updatablePropDefs  // only use updatable prop def
                .map(propDef => {
                  // Overrides are matched with exact case, so "Status" against the definition
                  // "status" is ignored, and the check below flags it as unknown.
                  val valueOverride = propOverrideMap.get(propDef.propertyName)
                  if (valueOverride.isDefined) {  //check if there's an override
                    val value = Try {
                      validateField(tableDef, propDef.propertyName, valueOverride.get)  //validate the override value
                    } match {
                      case Success(_) =>
                        valueOverride.get //use override value if valid
                      case Failure(e) =>
                        logger.warn(e.getMessage)
                        partialSuccess = true
                        propDef.defaultValue  //failed validation - use default
                    }
                    PropertyField(propDef.propertyName, DataStoreExtendedPropertyDefinition.convertToDataType(propDef.dataType), value)
                  } else {
                    //no override - use default value
                    PropertyField(propDef.propertyName, DataStoreExtendedPropertyDefinition.convertToDataType(propDef.dataType), propDef.defaultValue)
                  }
                })

              //check for additional invalid properties in entry
              val updatablePropertyNames = updatablePropDefs.map(_.propertyName)
              if(propOverrideMap.keys.exists(p => !updatablePropertyNames.contains(p))) {
                partialSuccess = true
              }

              // Each row gets a fresh guid from stringUtils and the current UTC time. A template
              // without updatable properties yields an empty row with no system fields.
              if (properties.nonEmpty) {
                val oneToManyProps = Seq(
                  PropertyField(WorkflowConstants.Fields.workflowGuid, DataType.String, Some(stringUtils.uniqueId)),
                  PropertyField(WorkflowConstants.Fields.workflowCreatedDate, DataType.DateTime, Some(currentTimeFactory.now(ZoneOffset.UTC).toString))
                )

                // add one-to-many properties
                properties ++ oneToManyProps
              } else {
                // no updatable properties
                properties
              }
            })
            (RelatedTableAddEntry(tableId, tableName, WorkflowConstants.Fields.workflowGuid, allTableProps), partialSuccess)
          }
        })
      }
    })

    // Tables with no entries or with unknown names are None and make the whole result partial.
    val (validProps, invalidProps) = responses.partition(_.isDefined)
    val validPropsFlattened = validProps.flatten
    val partialSuccess = invalidProps.nonEmpty || validPropsFlattened.exists(_._2)

    val result = validPropsFlattened.map(_._1)
    logger.debug(s"Done building related properties add edit map for jobTemplate=${jobTemplate.jobTemplateId}")

    if (invalidProps.nonEmpty) {
      val tableProps = invalidProps.flatten.map(_._1).map(x => x.tableId -> x.entries.flatten.map(_.propertyName))
      logger.warn(s"Unable to update invalid related properties: $tableProps")
    }
    logger.trace(s"Related properties add edit map for jobTemplate=${jobTemplate.jobTemplateId}, result=$result, partialSuccess=$partialSuccess")

    // generate tableId map
    val addMap = result.map(x => x.tableId -> x.entries).toMap
    // For each tableId gives its table name and key field: the uniqueId field for external tables,
    // the guid field for internal ones.
    val tableIdMap = result.map(x => x.tableId -> (x.tableName, x.uniqueIdName)).toMap

    logger.trace(s"Related properties tableId map=$tableIdMap")
    (addMap, tableIdMap, !partialSuccess)
  }

  /**
    * Creates mapping of tables to a sequence properties to update
    * Update is performed on tables independently of each other.
    *
    * Partial update success allowed for updates of multiple rows.
    * Rows with invalid or incomplete data are not updated.
    * Invalid properties on row are ignored.
    *
    * @param jobTemplate   - job template
    * @param updateEntries - user supplied list of properties to update
    * @return map of tableIds to a sequence of row updates - (uniqueIdValue, Sequence of properties and values), map of tableIds to table names, isSuccess
    */
  def buildRelatedUpdateMap(jobTemplate: DataStoreJobTemplate, updateEntries: Option[Seq[RelatedPropertyUpdate]]): (RelPropUpdateMap, Map[String, String], Boolean) = {
    logger.debug(s"Building related properties update edit map for jobTemplate=${jobTemplate.jobTemplateId}, entries: $updateEntries")
    // None and an empty list both mean there is nothing to update and count as success.
    if (updateEntries.isEmpty || updateEntries.get.isEmpty) {
      logger.debug(s"No updated related properties for jobTemplate=${jobTemplate.jobTemplateId}")
      return (Map(), Map(), true)
    }

    val relPropTableDefs = TreeMap(jobTemplate.extendedPropertyTableDefinitions.getOrElse {
      throw new exceptions.InvalidArgumentException("Job template does not contain table definitions")
    }.filter(l => DataStoreExtendedPropertyTableDefinition.isOneToMany(l.relationshipType)).map(l => (l.tableName, l)): _*)(CaseInsensitiveOrdered)

    // merge all entries of the same table name
    val tableMap = updateEntries.get.groupBy(_.tableName).map(x => x._1 -> x._2.flatMap(y => y.entries))

    val responses = tableMap.map(tableEntry => {
      val tableName = tableEntry._1

      //check if table entry exists
      if(tableEntry._2.isEmpty) {
        None
      } else {
        relPropTableDefs.get(tableName).flatMap(tableDef => {
          val isExternalTable = hasValue(tableDef.itemId)
          // Related rows of external tables cannot be updated, so the table is skipped and the
          // result is marked partial.
          if(isExternalTable) {
            logger.warn(s"Updates to feature service related properties is not supported. Table $tableName not updated.")
            None
          } else {
            // get matching properties from update entries (ignore createdDate and uniqueId)
            val propDefMap = tableDef.extendedPropertyDefinitions.map(x => x.propertyName -> x).toMap - (WorkflowConstants.Fields.workflowGuid, WorkflowConstants.Fields.workflowCreatedDate)

            // Each entry's id identifies the row to update. Properties are matched with exact case
            // against the definitions, excluding the guid and the created date.
            val properties = tableEntry._2.map(entry => {
              val uniqueIdValue = entry.id

              // find matching properties
              val propOverrides = entry.properties.map(prop => {
                val propDefMatch = propDefMap.get(prop.propertyName)
                // validateField rejects values over the field length or of the wrong type. A None
                // value passes and clears the field.
                propDefMatch.flatMap(propDef => Try {
                  validateField(tableDef, propDef.propertyName, prop.value)
                  // if property validates, update
                  PropertyField(propDef.propertyName, DataStoreExtendedPropertyDefinition.convertToDataType(propDef.dataType), prop.value)
                } match {
                  case Success(x) => Some(x)
                  case Failure(e) =>
                    //log warning instead of throwing exception
                    logger.warn(e.getMessage)
                    None
                })
              })

              val (validProps, invalidProps) = propOverrides.partition(_.isDefined)
              val validPropsFlattened = validProps.flatten
              // An entry whose properties are all invalid or unknown is dropped, and the table
              // becomes partial.
              val partialSuccess = invalidProps.nonEmpty || validProps.isEmpty

              if (validPropsFlattened.nonEmpty) (Some(uniqueIdValue -> validPropsFlattened), partialSuccess) else (None, true)
            })

            val (validProps, invalidProps) = properties.partition(_._1.nonEmpty)
            val partialSuccess = invalidProps.nonEmpty || validProps.isEmpty || validProps.exists(_._2)

            // A table with no surviving rows is dropped entirely, which later counts as invalid.
            if (validProps.nonEmpty) Some((RelatedTableUpdateEntry(tableDef.tableId, tableDef.tableName, validProps.flatMap(_._1)), partialSuccess)) else None
          }
        })
      }
    })

    val (validProps, invalidProps) = responses.partition(_.isDefined)
    val validPropsFlattened = validProps.flatten
    // Partial when any table was skipped, when no table produced updates, or when any table had
    // dropped rows or properties.
    val partialSuccess = invalidProps.nonEmpty || validPropsFlattened.isEmpty || validPropsFlattened.exists(_._2)
    val results = validPropsFlattened.map(_._1)
    val resultMap = results.map(x => x.tableId -> x.entries).toMap
    val tableIdToNameMap = results.map(x => x.tableId -> x.tableName).toMap

    logger.debug(s"Done building related properties update edit map for jobTemplate=${jobTemplate.jobTemplateId}")
    logger.trace(s"Related properties update edit map for jobTemplate=${jobTemplate.jobTemplateId}, result=$resultMap, partialSuccess=$partialSuccess")
    logger.trace(s"Related properties tableId map=$tableIdToNameMap")
    (resultMap, tableIdToNameMap, !partialSuccess)
  }

  /**
    * Creates mapping of tables to a sequence properties to delete
    * Update is performed on tables independently of each other.
    *
    * Table entries without ids or not matching a related table are skipped and reported as partial success.
    *
    * @param jobTemplate   - job template
    * @param deleteEntries - user supplied list of properties to delete
    * @return map of tableIds to (uniqueId field name, sequence of ids), isSuccess
    */
  def buildRelatedDeleteMap(jobTemplate: DataStoreJobTemplate, deleteEntries: Option[Seq[RelatedPropertyDelete]]): (RelPropDeleteMap, Boolean) = {
    logger.debug(s"Building related properties delete edit map for jobTemplate=${jobTemplate.jobTemplateId}, entries: $deleteEntries")
    // None and an empty list both mean there is nothing to delete and count as success.
    if (deleteEntries.isEmpty || deleteEntries.get.isEmpty) {
      logger.debug(s"No deleted related properties for jobTemplate=${jobTemplate.jobTemplateId}")
      return (Map(), true)
    }

    val relPropTableDefs = TreeMap(jobTemplate.extendedPropertyTableDefinitions.getOrElse {
      throw new exceptions.InvalidArgumentException("Job template does not contain table definitions")
    }.filter(l => DataStoreExtendedPropertyTableDefinition.isOneToMany(l.relationshipType)).map(l => (l.tableName, l)): _*)(CaseInsensitiveOrdered)

    // merge all entries of the same table name
    val tableMap = deleteEntries.get.groupBy(_.tableName).map(x => x._1 -> x._2.flatMap(y => y.ids))

    val response = tableMap.map(entry => {
      val tableName = entry._1

      // check if table entry exists
      if(entry._2.isEmpty) {
        None
      } else {
        // Ids are passed through unchecked. External tables delete by their uniqueId field and
        // internal tables by the guid field.
        relPropTableDefs.get(tableName).map(tableDef => {
          val isExternalTable = hasValue(tableDef.itemId)

          if(isExternalTable) {
            val uniqueId = tableDef.featureServiceUniqueId.getOrElse {
              throw new exceptions.InvalidArgumentException(s"Job extended property table '${tableDef.tableName}' feature service uniqueId is invalid")
            }

            (tableDef.tableId, uniqueId, entry._2)
          } else {
            (tableDef.tableId, WorkflowConstants.Fields.workflowGuid, entry._2)
          }
        })
      }
    })

    val (validProps, invalidProps) = response.partition(_.isDefined)
    val validPropsFlattened = validProps.flatten.map(x => x._1 -> (x._2, x._3)).toMap

    // Partial when no table matched or when any table had no ids or an unknown name.
    val partialSuccess = validProps.isEmpty || invalidProps.nonEmpty

    logger.debug(s"Done building related properties delete edit map for jobTemplate=${jobTemplate.jobTemplateId}")
    logger.trace(s"Related properties update delete map for jobTemplate=${jobTemplate.jobTemplateId}, result=$validPropsFlattened, partialSuccess=$partialSuccess")

    (validPropsFlattened, !partialSuccess)
  }

  /**
    * Splits fully qualified property name into tableName and property name
    *
    * @param fieldEdit fully qualified property name
    * @return (tableName, propertyName)
    */
  def fieldSplitter(fieldEdit: String): (String, String) = {
    // Java's split drops trailing empty parts. "a.b.c" gives ("a.b", "c"), while "abc" and "a."
    // both throw because fewer than two parts remain.
    val splitIdentifier = fieldEdit.split('.')
    if (splitIdentifier.length < 2) throw exceptions.InvalidArgumentException(s"$fieldEdit is an incorrect qualified property name")

    val tableName = splitIdentifier.dropRight(1).mkString(".")
    val propertyName = splitIdentifier.last

    (tableName, propertyName)
  }

  /**
  * Returns tableId, tableName, propertyName and dataType
  * Throws an exception if the field, table name are invalid
   */
  private def validateFieldResponse(field: PropertyResponse, extPropTableDefs: TreeMap[String, DataStoreExtendedPropertyTableDefinition], relPropTables : Seq[String]): (String,String,String,DataType) = {
    // The table is found ignoring case. Naming a one-to-many table gets its own message, because
    // those tables change only through the related-add, update and delete maps.
    val (tableName, propertyName) = fieldSplitter(field.identifier)
    val extPropTableDef = extPropTableDefs.getOrElse(tableName, {
      val errMsg = if(relPropTables.contains(tableName)) {
        s"Unable to update extended property table $tableName, table is a related table"
      } else {
        s"Could not match table name $tableName to table id"
      }
      throw new exceptions.InvalidArgumentException(errMsg)
    })

    validateField(extPropTableDef, propertyName, field.value)
  }

  /**
    * Returns tableId, tableName, propertyName and dataType
    * Throws an exception if the field, table name are invalid
    */
  def validateField(extPropTableDef : DataStoreExtendedPropertyTableDefinition, propertyName: String, value: Option[String]): (String,String,String,DataType) = {
    val isExternalTable = hasValue(extPropTableDef.itemId)
    val tableId = extPropTableDef.tableId
    val tableName = extPropTableDef.tableName

    val propertyDef = extPropTableDef.extendedPropertyDefinitions
      .find(_.propertyName.equalsIgnoreCase(propertyName))
      .getOrElse(throw new exceptions.InvalidArgumentException(s"Could not find property $propertyName on table $tableName"))

    // Length is enforced only when the definition has a fieldLength; no default applies here.
    // Example: length 10 and an 11-character value throws.
    if (value.isDefined && propertyDef.fieldLength.isDefined && value.get.length > propertyDef.fieldLength.get) {
      throw new exceptions.InvalidArgumentException(s"Field: $tableName.$propertyName exceeded field length. Field Length: ${propertyDef.fieldLength.get}")
    }

    // External tables allow only their uniqueId as a String. Any other property is typed Unknown,
    // which isValidValue accepts.
    val dataType = if(isExternalTable) {
      // Only uniqueIds are currently supported for external tables
      val uniqueid = extPropTableDef.featureServiceUniqueId.getOrElse("")

      if(StringUtils.isBlank(uniqueid)) {
        throw new exceptions.InvalidArgumentException(s"Job extended property table '$tableName' feature service uniqueId is invalid")
      } else if(propertyDef.propertyName.equalsIgnoreCase(uniqueid)) {
        DataType.String
      } else {
        DataType.Unknown
      }

    } else {
      DataStoreExtendedPropertyDefinition.convertToDataType(propertyDef.dataType)
    }

    if (!isValidValue(value, dataType)) {
      throw new exceptions.InvalidArgumentException(s"Field $tableName.$propertyName: value ${value.getOrElse("")} is invalid for dataType $dataType")
    }

    (tableId, tableName, propertyName, dataType)
  }

  /**
   * None is always valid. Boolean accepts only "true" or "false" in any case, so "1" fails.
   * DateTime needs an ISO offset or zoned timestamp, so a bare date fails. Integer rejects "3.0".
   */
  private def isValidValue(value: Option[String], dataType: DataType): Boolean = {
    def isCorrectValueForType(value: String, dataType: DataType): Boolean = {
      dataType match {
        case DataType.Boolean => Try(value.toBoolean).isSuccess
        case DataType.DateTime => Try(ZonedDateTime.parse(value)).isSuccess
        case DataType.Double => Try(value.toDouble).isSuccess
        case DataType.Integer => Try(value.toInt).isSuccess
        case DataType.String | DataType.Unknown => true
      }
    }

    value.forall(isCorrectValueForType(_, dataType))
  }

  // ************************************* //
  // Search view
  // ************************************* //
  lazy private val searchViewTemplate: String = configUtils.getExtPropertiesConfigFile(s"jobExtSearchTemplate.sql")

  /**
   * The first layer of the job search schema, loaded once on first use. It supplies the base
   * fields and adminLayerInfo for the search view.
   */
  lazy private val extPropTemplate: JsObject = {
    val file = configUtils.getConfigFile(Paths.get(WorkflowConstants.CreateItem.schemaFolder, s"v_job_search.json").toString)
    (Json.parse(file) \ WorkflowConstants.FeatureLayerProperties.Layers).as[JsArray].value.head.as[JsObject]
  }

  /**
   * Example: "s_ext_42" becomes "e42". A name without "_ext_", or with nothing after it, instead
   * loses a leading "<schemaBaseName>_" and gains "e". Otherwise the name is returned unchanged.
   */
  private[utils] def getTableQualifier(tableName: String): String = {
    val schemaBaseNamePrefix = s"${WorkflowConstants.schemaBaseName}_"
    val idx = tableName.indexOf("_ext_")
    val tableQualifierTemp = if (idx >= 0 && idx + 5 < tableName.length) s"e${tableName.substring(idx + 5)}" else tableName
    val tableQualifier = if (tableQualifierTemp.startsWith(schemaBaseNamePrefix)) s"e${tableQualifierTemp.substring(schemaBaseNamePrefix.length)}" else tableQualifierTemp

    logger.trace(s"Table name $tableName, qualifier $tableQualifier")
    tableQualifier
  }

  /**
    * Generates the extended properties search view definitions
    */
  def getSearchViewDefinitions(defs: Seq[DataStoreExtendedPropertyTableDefinition], tableMap: TreeMap[String, String], username: String): ViewDefinition = {
    // Each definition adds its select columns, a LEFT OUTER JOIN on job id and field JSON. These
    // fill the SQL template's placeholders and extend the search layer's fields.
    logger.debug("Getting search view definitions for tables")

    val (selects, joins, nestedJsons) = defs.map(ext => {
      val tableName = s"${WorkflowConstants.Fields.tableExt}${ext.tableId}"
      // Tables missing from tableMap keep the logical name tableExt plus the tableId.
      val realTableName = tableMap.getOrElse(tableName, {
        logger.debug(s"Unable to find $tableName in table map")
        tableName
      })

      val tableQualifier = getTableQualifier(realTableName)

      val isExternalTable = hasValue(ext.itemId)
      val selects: (Seq[String], Seq[JsObject]) = if (isExternalTable) {
        val uniqueId = ext.featureServiceUniqueId.getOrElse {
          throw new exceptions.InvalidArgumentException(s"Job extended property table '${ext.tableName}' feature service uniqueId is invalid")
        }

        // Example: qualifier e42 and uniqueId uid give "e42.uid as e42_uid". The field JSON uses
        // the same alias so that layer fields match view columns.
        val select = s"$tableQualifier.$uniqueId as ${tableQualifier}_$uniqueId"

        val propDef = ext.extendedPropertyDefinitions.find(x => x.propertyName.equalsIgnoreCase(uniqueId))
        val propertyName = s"${tableQualifier}_${uniqueId}"
        val propertyAlias = propDef.map(p => s"${ext.tableName}.${p.propertyName}").getOrElse(s"${ext.tableName}.$uniqueId")

        val templateFieldJson = getTemplateUniqueFieldJson(ext.tableId, propertyName, propertyAlias)

        (Seq(select), Seq(templateFieldJson))

      } else {
        // The guid and created-date fields are left out, so only user properties reach the view.
        val propDefs = ext.extendedPropertyDefinitions.filterNot(x => WorkflowConstants.Fields.oneToManyProperties.contains(x.propertyName))
        val select = propDefs.map(p => s"$tableQualifier.${p.propertyName} as ${tableQualifier}_${p.propertyName}")

        // Field names become the select aliases, and field aliases become
        // "tableName.propertyName".
        val updatedProperties = propDefs.map(p => p.copy(propertyName = s"${tableQualifier}_${p.propertyName}", propertyAlias = s"${ext.tableName}.${p.propertyName}"))
        val templateFieldJsons = updatedProperties.map(getTemplateFieldJson)

        (select, templateFieldJsons)
      }

      // Both job id sides are cast to text before comparison. Jobs without a row still appear,
      // with null property columns.
      val join = s"LEFT OUTER JOIN $realTableName as $tableQualifier ON j.${WorkflowConstants.Fields.jobId}::text=$tableQualifier.${WorkflowConstants.Fields.jobId}::text"

      (selects._1, join, selects._2)
    }).unzip3

    val flattenedSelect = selects.flatten
    // Begins with a comma when there are columns; with no columns the string is empty and the
    // placeholder disappears.
    val fullSelect = if (flattenedSelect.nonEmpty) s", ${flattenedSelect.mkString(",")}" else ""
    val fullJoin = joins.mkString(" ")

    logger.trace(s"SELECT clause for rebuilding extended property search view: $fullSelect")
    logger.trace(s"JOIN clauses for rebuilding extended property search view: $fullJoin")

    // Schema names are substituted first, then the two placeholders are filled.
    val sqlDef = stringUtils.replaceSchemaName(searchViewTemplate, tableMap)
      .replace("{EXT_SELECTS}", fullSelect)
      .replace("{EXT_JOINS}", fullJoin)

    val templateFields = nestedJsons.flatten
    // Schema placeholders are replaced through tableMap, then {pguser} becomes the given username.
    val adminLayerInfo = stringUtils.replaceSchemaName( """{
        "tableName": "{pguser}.{schemaName}_v_job_search_ext",
        "properties": {
          "dataSourceName": "{pguser}.{schemaName}_v_job_search_ext",
          "dataSourceLayerName": "v_job_search_ext"
        }
      }""", tableMap).replace("{pguser}", username)

    // deepMerge keeps the template's other adminLayerInfo keys, and the generated table and data
    // source names override matching keys.
    val existingAdminInfo = (extPropTemplate \ WorkflowConstants.FeatureLayerProperties.AdminLayerInfo).asOpt[JsObject].getOrElse(Json.obj())

    val layerDef = extPropTemplate ++ Json.obj(
      WorkflowConstants.Fields.name -> WorkflowConstants.Views.jobSearchExt,
      WorkflowConstants.Fields.fields -> ((extPropTemplate \ WorkflowConstants.Fields.fields).as[List[JsObject]] ++ templateFields),
      WorkflowConstants.FeatureLayerProperties.AdminLayerInfo -> existingAdminInfo.deepMerge(Json.parse(adminLayerInfo).as[JsObject])
    )

    ViewDefinition(sqlDef, Json.obj(WorkflowConstants.FeatureLayerProperties.Layers -> Seq(layerDef)))
  }
}

/**
 * Result types shared with callers. Every map here is keyed by tableId.
 */
object ExtPropertiesUtils {

  /**
   * Fields of a table's single job row to write.
   */
  type ExtPropMap = Map[String, Seq[PropertyField]]
  /**
   * Rows to add, each row a sequence of fields including generated system fields.
   */
  type RelPropAddMap = Map[String, Seq[Seq[PropertyField]]]
  /**
   * Rows to update, each paired with its row key value.
   */
  type RelPropUpdateMap = Map[String, Seq[(String, Seq[PropertyField])]]
  /**
   * The key field name and the row ids to delete.
   */
  type RelPropDeleteMap = Map[String, (String, Seq[String])]

  /**
   * SQL for the search view together with the layer definition that describes its columns.
   */
  case class ViewDefinition(sqlDefinition: String, layerDefinition: JsObject)

}
