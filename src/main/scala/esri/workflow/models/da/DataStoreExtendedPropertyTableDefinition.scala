/*
 * Holds a stored extended property table with its property definitions, feature service link
 * fields and a short-coded relationship type. JSON output omits the internal fields, such as the
 * property list and the association flags, but input reads every field.
 * asExtendedPropertyTableDefinition turns the record into an ExtendedPropertyTableDefinition with
 * typed properties sorted by order and an optional feature service block.
 * asExtendedPropertyTableDefinitionDescription copies the table fields without the property list.
 * The helpers find duplicate property names and look up a property by name.
 */
package esri.workflow.models.da

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import esri.workflow.da.featureLayer.{StandardHitReader, StandardIndexable}
import esri.workflow.models.rest._
import esri.workflow.utils.JsonHelpers._
import esri.workflow.utils.WorkflowCustomNaming
import play.api.Logger
import play.api.libs.json._

object DataStoreExtendedPropertyTableDefinition {
  // Internal fields are left out of the written JSON
  private val writer: OWrites[DataStoreExtendedPropertyTableDefinition] = Jsonx.formatCaseClass[DataStoreExtendedPropertyTableDefinition]
    .removeField("featureServiceUniqueId")
    .removeField("extendedPropertyDefinitions")
    .removeField("updateExisting")
    .removeField("associateToExisting")
    .removeField("isAssociated")

  /**
   * The reader keeps every field, so incoming JSON can set the fields that the writer leaves out.
   */
  private val reader: Reads[DataStoreExtendedPropertyTableDefinition] = Jsonx.formatCaseClass[DataStoreExtendedPropertyTableDefinition]

  /**
   * Both directions are wrapped by workflowCustomFormat, so its key naming applies to reading and
   * to writing.
   */
  implicit val format: Format[DataStoreExtendedPropertyTableDefinition] = WorkflowCustomNaming.workflowCustomFormat(OFormat(reader, writer))

  implicit object DataStoreExtendedPropertyTableDefinitionHitReader extends StandardHitReader[DataStoreExtendedPropertyTableDefinition]

  implicit object DataStoreExtendedPropertyTableDefinitionIndexable extends StandardIndexable[DataStoreExtendedPropertyTableDefinition]

  /**
   * Only code 1 is one-to-many; 0, 2 and -1 all read as one-to-one.
   */
  def convertToRelationshipType(relationshipType: Short): RelationshipType = relationshipType match {
    case 1 => RelationshipType.OneToMany
    case _ => RelationshipType.OneToOne
  }

  def isOneToMany(relationshipType: Short): Boolean = convertToRelationshipType(relationshipType) == RelationshipType.OneToMany

  /**
   * A stored code of 2 reads as OneToOne and is written back as 0.
   */
  def convertToCodedValue(relationshipType: RelationshipType): Short = relationshipType match {
    case RelationshipType.OneToOne => 0
    case RelationshipType.OneToMany => 1
  }
}

/**
 * tableOrder defaults to -1, and the property list defaults to empty, so a table read without
 * definitions still converts and simply has no properties.
 */
case class DataStoreExtendedPropertyTableDefinition(tableId: String,
                                                    tableName: String,
                                                    tableAlias: String,
                                                    tableOrder: Int = -1,
                                                    relationshipType: Short,
                                                    itemId: Option[String],
                                                    itemType: Option[ExtendedPropertyItemType],
                                                    layerId: Option[String],
                                                    portalType: Option[PortalType],
                                                    externalUrl: Option[String],
                                                    featureServiceUniqueId: Option[String],
                                                    secure: Option[Short],
                                                    searchable: Option[Short],
                                                    extendedPropertyDefinitions: Seq[DataStoreExtendedPropertyDefinition] = Seq.empty[DataStoreExtendedPropertyDefinition],
                                                    updateExisting: Option[Boolean] = None,
                                                    associateToExisting: Option[Boolean] = None,
                                                    isAssociated: Option[Boolean] = None) {

  private lazy val logger = Logger(this.getClass)

  /**
   * Copies the table fields, each one defaulting to this record's own value, into the summary
   * type; the property definitions, updateExisting, associateToExisting and isAssociated are not
   * carried over.
   */
  def asExtendedPropertyTableDefinitionDescription(tableId: String = this.tableId,
                                                   tableName: String = this.tableName,
                                                   tableAlias: String = this.tableAlias,
                                                   tableOrder: Int = this.tableOrder,
                                                   relationshipType: Short = this.relationshipType,
                                                   itemId: Option[String] = this.itemId,
                                                   itemType: Option[ExtendedPropertyItemType] = this.itemType,
                                                   layerId: Option[String] = this.layerId,
                                                   portalType: Option[PortalType] = this.portalType,
                                                   externalUrl: Option[String] = this.externalUrl,
                                                   featureServiceUniqueId: Option[String] = this.featureServiceUniqueId,
                                                   secure: Option[Short] = this.secure,
                                                   searchable: Option[Short] = this.searchable): DataStoreExtendedPropertyTableDefinitionDescription =
    DataStoreExtendedPropertyTableDefinitionDescription(tableId = tableId,
      tableName = tableName,
      tableAlias = tableAlias,
      tableOrder = tableOrder,
      relationshipType = relationshipType,
      itemId = itemId,
      itemType = itemType,
      layerId = layerId,
      portalType = portalType,
      externalUrl = externalUrl,
      secure = secure,
      searchable = searchable,
      featureServiceUniqueId = featureServiceUniqueId)

  /**
   * Parameters default to this record's fields; searchable is not a parameter and is not passed to
   * the result.
   */
  def asExtendedPropertyTableDefinition(tableId: String = this.tableId,
                                        tableName: String = this.tableName,
                                        tableAlias: String = this.tableAlias,
                                        tableOrder: Int = this.tableOrder,
                                        relationshipType: Short = this.relationshipType,
                                        itemId: Option[String] = this.itemId,
                                        itemType: Option[ExtendedPropertyItemType] = this.itemType,
                                        layerId: Option[String] = this.layerId,
                                        portalType: Option[PortalType] = this.portalType,
                                        externalUrl: Option[String] = this.externalUrl,
                                        featureServiceUniqueId: Option[String] = this.featureServiceUniqueId,
                                        secure: Option[Short] = this.secure,
                                        extendedPropertyDefinitions: Seq[DataStoreExtendedPropertyDefinition] = this.extendedPropertyDefinitions,
                                        isAssociated: Option[Boolean] = this.isAssociated): ExtendedPropertyTableDefinition = {

    // Each stored property is converted with its own defaults, then sorted ascending by
    // propertyOrder. Scala's sort is stable, so for orders 3, 1, 1 the two properties with order 1
    // keep their list order and come before the one with order 3.
    val extProps = extendedPropertyDefinitions.map(_.asExtendedPropertyDefinition()).sortWith {
      case (a, b) => a.propertyOrder < b.propertyOrder
    }

    // Feature service properties exist only when at least one of the five link fields is set;
    // itemType alone does not create them. Missing text fields become empty strings, and secure 1
    // gives Some(true), any other code gives Some(false), and None stays None.
    val fsProps = if (itemId.isDefined || layerId.isDefined || portalType.isDefined || externalUrl.isDefined || featureServiceUniqueId.isDefined) {
      Some(FeatureServiceProperties(itemId.getOrElse(""), itemType, layerId.getOrElse(""), portalType, externalUrl, featureServiceUniqueId.getOrElse(""), secure.map(_ == 1)))
    } else {
      None
    }

    ExtendedPropertyTableDefinition(tableName,
      tableAlias,
      tableOrder,
      DataStoreExtendedPropertyTableDefinition.convertToRelationshipType(relationshipType),
      fsProps,
      extProps,
      None,
      None,
      isAssociated)
  }

  /**
   * Names are grouped exactly, so "Status" and "status" are not reported as duplicates, while two
   * entries named "Status" give Set("Status").
   */
  def getDuplicateProperties: Set[String] =
    extendedPropertyDefinitions.groupBy(_.propertyName).filter {
      case (_, props) => props.size > 1
    }.keys.toSet

  /**
   * The match ignores case and returns the first entry in list order, so with "Status" and
   * "status" both present, a lookup of "STATUS" returns whichever comes first.
   */
  def getProperty(propertyName: String): Option[DataStoreExtendedPropertyDefinition] = extendedPropertyDefinitions.find(_.propertyName.equalsIgnoreCase(propertyName))
}
