package esri.workflow

/**
 * Names and values shared across the server. Field, table, view and layer names are the stored
 * (snake_case) names of the workflow schema, the same names that the models write through
 * WorkflowCustomNaming; JSON keys of the feature service REST protocol keep that protocol's names.
 */
object WorkflowConstants {

  /** Schema version that this server works with; items with an older schema must be upgraded */
  val requiredSchema: Seq[Int] = SchemaVersions.version_10_9_0_Final

  /** Length of the generated 22-character ids (16 bytes, URL-safe Base64) */
  val EXPECTED_ID_LENGTH: Int = 22
  /** Lead time before a scheduled hold release at which the hold no longer counts */
  val HOLD_BUFFER_SECONDS: Int = 30
  /** Padding added on each side of a job location's bounding box */
  val LOCATION_BOUNDING_BOX_BUFFER_SIZE: Double = 1.0
  val WEB_MERCATOR_WKID: Int = 3857

  /** Portal address used for items of PortalType.ArcGISOnline */
  val AGOL_URL: String = "https://www.arcgis.com"
  /** A where clause that selects every row */
  val getAllWhereClause: String = "1=1"

  /** The schema service of an item is named "<schemaBaseName>_<itemId>" */
  val schemaBaseName: String = "workflow"
  /** The locations view service of an item is named "<locationsViewBaseName>_<itemId>" */
  val locationsViewBaseName: String = "workflow_locations"
  /** Portal item type of a workflow item */
  val workflowItemType: String = "Workflow"

  object Fields {
    // columns of the workflow schema
    val jobId = "job_id"
    val jobName = "job_name"
    val jobStatus = "job_status"
    val jobTemplateId = "job_template_id"
    val jobTemplateName = "job_template_name"
    val description = "description"
    val notes = "notes"
    val ownedBy = "owned_by"
    val startDate = "start_date"
    val dueDate = "due_date"
    val priorityRank = "priority_rank"
    val parentJob = "parent_job"
    val parentJobRefId = "parent_job_ref_id"
    val activeVersions = "active_versions"
    val diagramId = "diagram_id"
    val diagramVersion = "diagram_version"
    val diagramDetails = "diagram_details"
    val defaultJobName = "default_job_name"
    val defaultFinalStatus = "default_final_status"
    val defaultStatus = "default_status"
    val tableId = "table_id"
    val propertyName = "property_name"
    val value = "value"
    val encrypted = "encrypted"
    val date = "date"
    val objectId = "objectid"
    val globalId = "globalid"
    val editorTrackingCreatedDate = "created_date"
    val editorTrackingFields: Set[String] = Set("created_user", editorTrackingCreatedDate, "last_edited_user", "last_edited_date")

    // system columns of the one-to-many (related) extended property tables
    val workflowGuid = "workflow_guid"
    val workflowCreatedDate = "workflow_created_date"
    val oneToManyProperties: Set[String] = Set(workflowGuid, workflowCreatedDate)
    /** Extended property names that would collide with the columns every extended property table has */
    val disallowedFieldNames: Seq[String] = Seq(objectId, globalId, jobId) ++ editorTrackingFields

    /** Extended property tables are named tableExt followed by their table id */
    val tableExt = "ext_"

    val priorityLookupType = "priority"
    /** Lookup types that cannot be deleted */
    val systemLookupTypes: Set[String] = Set(priorityLookupType)

    // keys of the feature service layer and field definitions
    val name = "name"
    val `type` = "type"
    val alias = "alias"
    val editable = "editable"
    val nullable = "nullable"
    val length = "length"
    val domain = "domain"
    val fields = "fields"
    val tables = "tables"

    /** key of a manual step's notification message */
    val userPrompt = "userPrompt"

    // columns of the configuration tables
    val propName = "prop_name"
    val searchId = "search_id"
    val searchType = "search_type"
    val templateId = "template_id"
    val templateType = "template_type"
    val templateName = "template_name"
    val lookupType = "lookup_type"
    val roleName = "role_name"
    val groupId = "group_id"
    val item = "item"
    val sharedWith = "shared_with"
    val automationId = "automation_id"
    val automationName = "automation_name"
    val tableName = "table_name"
    val diagramName = "diagram_name"
    val diagram = "diagram"
  }

  object Tables {
    val jobs = "jobs"
    // the job's progress records, holds and dependencies, history, comments and attachments
    val jobProgress = "job_progress"
    val jobHolds = "job_holds"
    val jobHistory = "job_history"
    val jobComments = "job_comments"
    val jobAttachments = "job_attachments"
    val jobTemplates = "job_templates"
    val jobTemplatesToExtPropertyTableDefXref = "job_templates_ext_xref"
    val diagrams = "diagrams"
    val roles = "roles"
    val lookups = "lookups"
    val settings = "settings"
    val savedSearches = "saved_searches"
    val templates = "templates"
    val automations = "automations"
    val shareRelationships = "share_relationships"
    val roleGroups = "role_groups"
    val extPropertyTableDefinitions = "ext_property_table_definitions"
    val extPropertyDefinitions = "ext_property_definitions"
  }

  object Views {
    val jobSearchExt = "v_job_search_ext"
    val roles = "v_roles"
  }

  object Layers {
    val locations = "job_locations"
    // location layers of schemas older than 10.9.0 Final
    val points = "job_points"
    val lines = "job_lines"
    val polygons = "job_polygons"
    /** Sub-layers of the locations view: layer name -> the schema view it shows */
    val layerNameMap: Map[String, String] = Map("points" -> "v_jobpoi", "lines" -> "v_jobloi", "polygons" -> "v_jobaoi")
  }

  object Privileges {
    type Privilege = String

    val AdminAdvanced: Privilege = "AdminAdvanced"
    /** Either administrator privilege */
    val AdminAny: Seq[Privilege] = Seq("AdminBasic", AdminAdvanced)
    val JobAssignAny: Privilege = "JobAssignAny"
    val JobAssignGroup: Privilege = "JobAssignGroup"
    val JobAssignIndividual: Privilege = "JobAssignIndividual"
    val JobCreate: Privilege = "JobCreate"
  }

  /** Step action types, matched ignoring case against a diagram step's actionType */
  /** Portal privileges that the server checks itself */
  object PortalPrivileges {
    val publishFeatures = "portal:publisher:publishFeatures"
  }

  object StepTypes {
    val Manual = "Manual"
    val GPService = "GPService"
    val Question = "Question"
    val OpenApp = "OpenApp"
    val ProMappingAndTask = "ProMappingAndTask"
    val DefineLocation = "DefineLocation"
    val CreateJob = "CreateJob"
    val CreateVersion = "CreateVersion"
    val Cleanup = "Cleanup"
    val Email = "Email"
    val JobProperties = "JobProperties"
    val JobProperties1M = "JobProperties1M"
    val Attachment = "Attachment"
    val Survey = "Survey"
    val ProGPTool = "ProGPTool"
    val DataQualityRules = "DataQualityRules"
    val WebRequest = "WebRequest"
  }

  object GPDataTypes {
    val GPBoolean = "GPBoolean"
    val GPDate = "GPDate"
    val GPDouble = "GPDouble"
    val GPLong = "GPLong"
    val GPString = "GPString"
  }

  /** JSON keys of the feature service REST protocol */
  object FeatureLayerProperties {
    val Attributes = "attributes"
    val Geometry = "geometry"
    val Features = "features"
    val Fields = "fields"
    val Indexes = "indexes"
    val Layers = "layers"
    val SpatialReference = "spatialReference"
    val ExceededTransferLimit = "exceededTransferLimit"
    val AttachmentGroups = "attachmentGroups"
    val AdminLayerInfo = "adminLayerInfo"
    val EditorTrackingInfo = "editorTrackingInfo"
  }

  object ReservedWords {
    object ExtendedPropertyField {
      /** the geometry of an extended property table's feature */
      val Shape = "shape"
    }
  }

  object Security {
    val encryptedDataEntry = "workflow_encrypted_data"
    val keystoreEntryPassword = "workflow_entry"
    val localKeystorePassword = "workflow_local"
    val selfSignedCertificateAlias = "selfsignedcertificate"
  }

  object DefaultValues {
    val jobTemplateJobName = "Job [index]"
  }

  object Licensing {
    /** user type extension that a user needs; lowercase, as it is compared lowercased */
    val UserLicenseTypeExtName = "workflow"
  }

  object IgniteServices {
    val timerService = "timerService"
  }

  object SystemSettings {
    val smtpServer = "smtpServer"
    val smtpPort = "smtpPort"
    val smtpDefaultSenderEmail = "smtpDefaultSenderEmail"
    val smtpUsername = "smtpUsername"
    val smtpPassword = "smtpPassword"
    val smtpProtocol = "smtpProtocol"
    val smtpHTML = "smtpHTML"
    /** The settings row that holds the item's schema version, e.g. "10.9.0" */
    val schemaVersion = "schemaVersion"
    /** Settings that the Arcade Setting() function does not show */
    val allSystemSettings: Set[String] =
      Set(smtpServer, smtpPort, smtpDefaultSenderEmail, smtpUsername, smtpPassword, smtpProtocol, smtpHTML, schemaVersion)

    val smtpCacheKey = "smtp_settings"
    def getSchemaVersionCacheKey(itemId: String): String = s"${itemId}_schema_version"
  }

  object SchemaVersions {
    val version_10_9_0_Final: Seq[Int] = Seq(10, 9, 0)
  }

  object TemplateTypes {
    val email = "email"
  }

  object WebRequestContentTypes {
    val JSON = "application/json"
  }

  object PortalValues {
    /** serverFunction of the federated workflow server in the portal's server list */
    val ServerFunctionName = "WorkflowServer"
    /** portal error code of an invalid or expired token */
    val invalidTokenErrorCode = 498
  }

  object CreateItem {
    /** folder (under conf/, also on the classpath) holding the workflow schema files */
    val schemaFolder = "schema"
  }

  object UpgradeItem {
    /** folder (under conf/) holding the schema upgrade files */
    val schemaFolder = "schema/upgrade"
  }

  object ScheduledTasks {
    /** portal scheduled-task type of the workflow tasks */
    val Workflow = "Workflow"
  }
}
