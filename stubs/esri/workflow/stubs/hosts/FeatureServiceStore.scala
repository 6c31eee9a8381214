// Stands in for the hosted data store behind an ArcGIS server's feature services: every service is one schema of an
// H2 database in PostgreSQL mode, every layer or table one SQL table (or view), attachments a "<table>__attach"
// table beside it. It answers the feature service operations (query, edits, attachments, calculate) and the admin
// definition changes by running SQL on that database, which its TCP server also opens to JdbcClient.
//
// A layer definition (in publish files, addToDefinition and createService calls) is the feature service layer JSON:
//   {"id":0, "name":"jobs", "type":"Table" | "Feature Layer", "geometryType":"esriGeometryPoint" (feature layers),
//    "fields":[{"name":"job_id", "type":"esriFieldTypeString", "alias":"Job ID", "length":38, "nullable":false,
//               "editable":true, "domain":null, "defaultValue":null}, ...],
//    "indexes":[{"name":"idx_job_id", "fields":"job_id", "isUnique":true, "isAscending":true, "description":""}],
//    "hasAttachments":false, "editFieldsInfo":{"creationDateField":..,"creatorField":..,"editDateField":..,"editorField":..},
//    "validationRules":[{"name":..,"evaluationType":"validationRules","where":"<SQL that marks a feature in error>"}],
//    "calculationRules":[{"name":..,"field":..,"sqlExpression":..,"where":..}]}
// An esriFieldTypeOID field "objectid" is added when none is given. A layer whose adminLayerInfo.viewLayerDefinition
// names {sourceServiceName, sourceLayerId, sourceLayerFields ("*" or [{name, alias}])} becomes an SQL view over the
// source layer (filtered by the layer's "viewDefinitionQuery"); one whose adminLayerInfo.tableName names a table or
// view already in the service's schema (made over JDBC) is served from it. Table names reported by the admin service
// info are "<database>.<schema>.<table>": SQL over JDBC names tables as "<schema>.<table>", the schema being the
// service name in lower case.
package esri.workflow.stubs.hosts

import java.sql.{Connection, DriverManager, PreparedStatement, ResultSet, SQLException, Statement}
import java.time.{Instant, LocalDateTime, ZoneOffset}
import java.util.{Base64, Locale, UUID}

import play.api.libs.json._

import scala.collection.mutable

class FeatureServiceStore(val dbName: String, val user: String, val password: String) {
  private val settings = "MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND"
  private val localUrl = s"jdbc:h2:mem:$dbName;DB_CLOSE_DELAY=-1;$settings"
  Class.forName("org.h2.Driver")
  // Holds the in-memory database open for as long as the store lives.
  private val keeper: Connection = DriverManager.getConnection(localUrl, user, password)

  def remoteUrl(tcpPort: Int): String = s"jdbc:h2:tcp://localhost:$tcpPort/mem:$dbName;$settings"

  class Layer(var json: JsObject, val table: String, val isView: Boolean) {
    def id: Int = (json \ "id").as[Int]
    def name: String = (json \ "name").as[String]
    def fields: Seq[JsObject] = (json \ "fields").asOpt[Seq[JsObject]].getOrElse(Nil)
    def hasGeometry: Boolean = (json \ "geometryType").asOpt[String].exists(_.nonEmpty)
    def hasAttachments: Boolean = (json \ "hasAttachments").asOpt[Boolean].getOrElse(false)
    def field(name: String): Option[JsObject] = fields.find(f => fName(f).equalsIgnoreCase(name))
    def oidField: String = fields.find(fType(_) == "esriFieldTypeOID").map(fName).getOrElse("objectid")
    def globalIdField: Option[String] = fields.find(fType(_) == "esriFieldTypeGlobalID").map(fName)
  }

  class Service(val folder: String, val name: String, val schema: String, var json: JsObject, val isView: Boolean) {
    val layers: mutable.LinkedHashMap[Int, Layer] = mutable.LinkedHashMap()
    def layer(id: Int): Layer = layers.getOrElse(id, throw RestError(400, s"Invalid layer id $id"))
    def editorTracking: Boolean = (json \ "editorTrackingInfo" \ "enableEditorTracking").asOpt[Boolean].getOrElse(false)
    def maxRecordCount: Int = (json \ "maxRecordCount").asOpt[Int].getOrElse(2000)
  }

  val services: mutable.LinkedHashMap[(String, String), Service] = mutable.LinkedHashMap()
  val uploads: mutable.Map[String, (String, String, Array[Byte])] = mutable.Map()

  def fName(f: JsObject): String = (f \ "name").as[String]
  def fType(f: JsObject): String = (f \ "type").asOpt[String].getOrElse("esriFieldTypeString")
  private def q(id: String): String = "\"" + id.toLowerCase(Locale.ROOT).replace("\"", "") + "\""
  private def sqlName(name: String): String = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_")
  private def tableRef(s: Service, l: Layer): String = s"${q(s.schema)}.${q(l.table)}"
  private def attachRef(s: Service, l: Layer): String = s"${q(s.schema)}.${q(l.table + "__attach")}"

  def service(folder: String, name: String): Option[Service] = synchronized(services.get(folder.toLowerCase -> name.toLowerCase))
  def findService(name: String): Option[Service] = synchronized(services.values.find(_.name.equalsIgnoreCase(name)))

  /** Runs `block` in one transaction on a fresh connection, committing when it returns. */
  def tx[T](block: Connection => T): T = synchronized {
    val c = DriverManager.getConnection(localUrl, user, password)
    try {
      c.setAutoCommit(false)
      val r = block(c)
      c.commit()
      r
    } catch {
      case e: SQLException => c.rollback(); throw RestError(400, e.getMessage.takeWhile(_ != ';'))
      case e: Throwable => c.rollback(); throw e
    } finally c.close()
  }

  private def exec(c: Connection, sql: String): Unit = { val st = c.createStatement(); try st.execute(sql) finally st.close() }

  // ---------------------------------------------------------------------------------------------- definitions

  def createService(folder: String, name: String, props: JsObject, isView: Boolean): Service = tx { c =>
    if (services.contains(folder.toLowerCase -> name.toLowerCase)) throw RestError(409, s"Service $name already exists")
    val svc = new Service(folder, name, sqlName(name), props - "layers" - "tables", isView)
    exec(c, s"CREATE SCHEMA ${q(svc.schema)}")
    services(folder.toLowerCase -> name.toLowerCase) = svc
    addLayers(c, svc, (props \ "layers").asOpt[Seq[JsObject]].getOrElse(Nil) ++ (props \ "tables").asOpt[Seq[JsObject]].getOrElse(Nil))
    svc
  }

  def deleteService(svc: Service): Unit = tx { c =>
    exec(c, s"DROP SCHEMA ${q(svc.schema)} CASCADE")
    services.remove(svc.folder.toLowerCase -> svc.name.toLowerCase)
  }

  private def normaliseField(f: JsObject): JsObject = {
    val t = fType(f)
    val defaults = Json.obj("alias" -> fName(f), "nullable" -> (t != "esriFieldTypeOID"),
      "editable" -> !Set("esriFieldTypeOID", "esriFieldTypeGlobalID").contains(t), "domain" -> JsNull, "defaultValue" -> JsNull) ++
      (if (t == "esriFieldTypeString") Json.obj("length" -> 255) else Json.obj())
    defaults ++ f.fields.filter(_._2 != JsNull).foldLeft(Json.obj())(_ + _) ++ Json.obj("type" -> t)
  }

  private def columnSql(f: JsObject): String = {
    val notNull = if ((f \ "nullable").asOpt[Boolean].contains(false)) " NOT NULL" else ""
    val t = fType(f) match {
      case "esriFieldTypeOID" => return s"${q(fName(f))} BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY"
      case "esriFieldTypeGlobalID" | "esriFieldTypeGUID" => "VARCHAR(38)"
      case "esriFieldTypeString" | "esriFieldTypeXML" => s"VARCHAR(${math.min((f \ "length").asOpt[Long].getOrElse(255L), 1000000000L)})"
      case "esriFieldTypeSmallInteger" => "SMALLINT"
      case "esriFieldTypeInteger" => "INTEGER"
      case "esriFieldTypeBigInteger" => "BIGINT"
      case "esriFieldTypeSingle" => "REAL"
      case "esriFieldTypeDouble" => "DOUBLE PRECISION"
      case "esriFieldTypeDate" => "TIMESTAMP"
      case "esriFieldTypeDateOnly" => "DATE"
      case "esriFieldTypeBlob" | "esriFieldTypeRaster" => "VARBINARY"
      case other => throw RestError(400, s"Unsupported field type $other")
    }
    s"${q(fName(f))} $t$notNull"
  }

  private def createIndex(c: Connection, svc: Service, layer: Layer, idx: JsObject): Unit = {
    val cols = (idx \ "fields").as[String].split(",").map(_.trim).filter(_.nonEmpty)
    if (!cols.forall(n => layer.field(n).isDefined)) throw RestError(400, s"Index ${(idx \ "name").as[String]} names an unknown field")
    val unique = if ((idx \ "isUnique").asOpt[Boolean].contains(true)) "UNIQUE " else ""
    val order = if ((idx \ "isAscending").asOpt[Boolean].contains(false)) " DESC" else ""
    exec(c, s"CREATE ${unique}INDEX ${q(svc.schema)}.${q(layer.table + "_" + sqlName((idx \ "name").as[String]))} ON ${tableRef(svc, layer)} " +
      cols.map(n => q(n) + order).mkString("(", ", ", ")"))
  }

  private def addLayers(c: Connection, svc: Service, defs: Seq[JsObject]): Seq[Layer] = defs.map { d0 =>
    val id = (d0 \ "id").asOpt[Int].filterNot(svc.layers.contains).getOrElse(if (svc.layers.isEmpty) 0 else svc.layers.keys.max + 1)
    val name = (d0 \ "name").asOpt[String].getOrElse(throw RestError(400, "A layer definition needs a name"))
    if (svc.layers.values.exists(_.name.equalsIgnoreCase(name))) throw RestError(400, s"Layer $name already exists")
    val viewDef = (d0 \ "adminLayerInfo" \ "viewLayerDefinition").asOpt[JsObject].map(v => (v \ "table").asOpt[JsObject].getOrElse(v))
    val existingTable = (d0 \ "adminLayerInfo" \ "tableName").asOpt[String].map(t => sqlName(t.substring(t.lastIndexOf('.') + 1)))
    val layer = viewDef match {
      case Some(v) =>
        val src = (v \ "sourceServiceName").asOpt[String].flatMap(findService).getOrElse(throw RestError(400, "View source service not found"))
        val srcLayer = src.layer((v \ "sourceLayerId").asOpt[Int].getOrElse(0))
        val wanted = (v \ "sourceLayerFields").asOpt[Seq[JsObject]].filter(_.nonEmpty)
        val fields = wanted.map(_.map(w => srcLayer.field(fName(w)).getOrElse(throw RestError(400, s"Unknown source field ${fName(w)}")) ++
          (w - "name" - "source"))).getOrElse(srcLayer.fields)
        val fieldsWithOid = if (fields.exists(fType(_) == "esriFieldTypeOID")) fields else srcLayer.field(srcLayer.oidField).toSeq ++ fields
        val table = uniqueTable(svc, name)
        val geomCols = if (srcLayer.hasGeometry) Seq("shape", "shape_xmin", "shape_ymin", "shape_xmax", "shape_ymax").map(q) else Nil
        val where = (d0 \ "viewDefinitionQuery").asOpt[String].filter(_.trim.nonEmpty).map(w => s" WHERE $w").getOrElse("")
        exec(c, s"CREATE VIEW ${q(svc.schema)}.${q(table)} AS SELECT ${(fieldsWithOid.map(f => q(fName(f))) ++ geomCols).mkString(", ")} FROM ${tableRef(src, srcLayer)}$where")
        val geometry = if (srcLayer.hasGeometry) Json.obj("geometryType" -> (srcLayer.json \ "geometryType").as[String]) else Json.obj()
        new Layer(Json.obj("type" -> (srcLayer.json \ "type").as[JsValue]) ++ geometry ++ d0 ++ Json.obj("id" -> id, "fields" -> fieldsWithOid), table, true)
      case None if existingTable.isDefined =>
        val table = existingTable.get
        val fields = (d0 \ "fields").asOpt[Seq[JsObject]].map(_.map(normaliseField)).getOrElse(columnsOf(c, svc.schema, table))
        new Layer(Json.obj("type" -> "Table") ++ d0 ++ Json.obj("id" -> id, "fields" -> fields), table, true)
      case None =>
        val given = (d0 \ "fields").asOpt[Seq[JsObject]].getOrElse(Nil).map(normaliseField)
        val withOid = if (given.exists(fType(_) == "esriFieldTypeOID")) given else normaliseField(Json.obj("name" -> "objectid", "type" -> "esriFieldTypeOID", "alias" -> "OBJECTID")) +: given
        val hasAtt = (d0 \ "hasAttachments").asOpt[Boolean].getOrElse(false)
        val fields = if (hasAtt && !withOid.exists(fType(_) == "esriFieldTypeGlobalID")) withOid :+ normaliseField(Json.obj("name" -> "globalid", "type" -> "esriFieldTypeGlobalID", "alias" -> "GlobalID")) else withOid
        val layer = new Layer(Json.obj("type" -> "Table") ++ d0 ++ Json.obj("id" -> id, "fields" -> fields, "indexes" -> Json.arr()), uniqueTable(svc, name), false)
        val geomCols = if (layer.hasGeometry) Seq(s"${q("shape")} VARCHAR", s"${q("shape_xmin")} DOUBLE PRECISION", s"${q("shape_ymin")} DOUBLE PRECISION",
          s"${q("shape_xmax")} DOUBLE PRECISION", s"${q("shape_ymax")} DOUBLE PRECISION") else Nil
        exec(c, s"CREATE TABLE ${tableRef(svc, layer)} (${(fields.map(columnSql) ++ geomCols).mkString(", ")})")
        if (hasAtt) exec(c, s"CREATE TABLE ${attachRef(svc, layer)} (${q("attachmentid")} BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, " +
          s"${q("globalid")} VARCHAR(38), ${q("rel_globalid")} VARCHAR(38), ${q("content_type")} VARCHAR(255), ${q("att_name")} VARCHAR(1024), " +
          s"${q("data_size")} BIGINT, ${q("data")} VARBINARY)")
        val indexes = (d0 \ "indexes").asOpt[Seq[JsObject]].getOrElse(Nil)
        indexes.foreach(createIndex(c, svc, layer, _))
        layer.json = layer.json + ("indexes" -> Json.toJson(indexes))
        layer
    }
    svc.layers(id) = layer
    layer
  }

  private def uniqueTable(svc: Service, name: String): String = {
    val base = sqlName(name)
    Iterator.from(0).map(i => if (i == 0) base else s"${base}_$i").find(t => !svc.layers.values.exists(_.table == t)).get
  }

  private def columnsOf(c: Connection, schema: String, table: String): Seq[JsObject] = {
    val rs = c.getMetaData.getColumns(null, schema, table, null)
    val out = mutable.Buffer[JsObject]()
    while (rs.next()) {
      val col = rs.getString("COLUMN_NAME")
      if (!col.startsWith("shape")) {
        val t = rs.getInt("DATA_TYPE") match {
          case java.sql.Types.SMALLINT | java.sql.Types.TINYINT => "esriFieldTypeSmallInteger"
          case java.sql.Types.INTEGER => "esriFieldTypeInteger"
          case java.sql.Types.BIGINT => if (col == "objectid") "esriFieldTypeOID" else "esriFieldTypeBigInteger"
          case java.sql.Types.REAL => "esriFieldTypeSingle"
          case java.sql.Types.DOUBLE | java.sql.Types.FLOAT | java.sql.Types.NUMERIC | java.sql.Types.DECIMAL => "esriFieldTypeDouble"
          case java.sql.Types.TIMESTAMP | java.sql.Types.TIMESTAMP_WITH_TIMEZONE => "esriFieldTypeDate"
          case java.sql.Types.DATE => "esriFieldTypeDateOnly"
          case java.sql.Types.VARBINARY | java.sql.Types.BLOB => "esriFieldTypeBlob"
          case _ => if (col == "globalid") "esriFieldTypeGlobalID" else "esriFieldTypeString"
        }
        val length = if (t == "esriFieldTypeString") Json.obj("length" -> rs.getInt("COLUMN_SIZE")) else Json.obj()
        out += normaliseField(Json.obj("name" -> col, "type" -> t, "nullable" -> (rs.getInt("NULLABLE") != 0)) ++ length)
      }
    }
    rs.close()
    out.toSeq
  }

  /** Service level addToDefinition: {"layers":[..], "tables":[..]}; layer level: {"fields":[..], "indexes":[..]}. */
  def addToDefinition(svc: Service, layerId: Option[Int], d: JsObject): JsObject = tx { c =>
    layerId match {
      case None =>
        val added = addLayers(c, svc, (d \ "layers").asOpt[Seq[JsObject]].getOrElse(Nil) ++ (d \ "tables").asOpt[Seq[JsObject]].getOrElse(Nil))
        svc.json = svc.json ++ (d - "layers" - "tables")
        Json.obj("success" -> true, "layers" -> added.map(l => Json.obj("name" -> l.name, "id" -> l.id)))
      case Some(id) =>
        val layer = svc.layer(id)
        val newFields = (d \ "fields").asOpt[Seq[JsObject]].getOrElse(Nil).map(normaliseField)
        newFields.foreach { f =>
          if (layer.field(fName(f)).isDefined) throw RestError(400, s"Field ${fName(f)} already exists")
          exec(c, s"ALTER TABLE ${tableRef(svc, layer)} ADD COLUMN ${columnSql(f)}")
          layer.json = layer.json + ("fields" -> Json.toJson(layer.fields :+ f))
        }
        val newIndexes = (d \ "indexes").asOpt[Seq[JsObject]].getOrElse(Nil)
        newIndexes.foreach(createIndex(c, svc, layer, _))
        layer.json = layer.json ++ (d - "fields" - "indexes") +
          ("indexes" -> Json.toJson((layer.json \ "indexes").asOpt[Seq[JsObject]].getOrElse(Nil) ++ newIndexes))
        Json.obj("success" -> true)
    }
  }

  /** Changes field properties (alias, length, nullable, domain, defaultValue) and any other layer or service property. */
  def updateDefinition(svc: Service, layerId: Option[Int], d: JsObject): JsObject = tx { c =>
    layerId match {
      case None =>
        (d \ "layers").asOpt[Seq[JsObject]].getOrElse(Nil).foreach(l => svc.layer((l \ "id").as[Int]).json ++= (l - "id" - "fields"))
        svc.json = svc.json ++ (d - "layers" - "tables")
      case Some(id) =>
        val layer = svc.layer(id)
        val changes = (d \ "fields").asOpt[Seq[JsObject]].getOrElse(Nil)
        val fields = layer.fields.map { f =>
          changes.find(ch => fName(ch).equalsIgnoreCase(fName(f))).map { ch =>
            val updated = f ++ ch
            if (!layer.isView && ((ch \ "length").isDefined || (ch \ "nullable").isDefined) && fType(f) != "esriFieldTypeOID") {
              val col = columnSql(updated).split(" ", 2)
              exec(c, s"ALTER TABLE ${tableRef(svc, layer)} ALTER COLUMN ${col(0)} SET DATA TYPE ${col(1).replace(" NOT NULL", "")}")
              exec(c, s"ALTER TABLE ${tableRef(svc, layer)} ALTER COLUMN ${col(0)} SET ${if ((updated \ "nullable").asOpt[Boolean].contains(false)) "NOT NULL" else "NULL"}")
            }
            updated
          }.getOrElse(f)
        }
        changes.filterNot(ch => layer.field(fName(ch)).isDefined).foreach(ch => throw RestError(400, s"Field ${fName(ch)} does not exist"))
        layer.json = layer.json ++ (d - "fields" - "id") + ("fields" -> Json.toJson(fields))
    }
    Json.obj("success" -> true)
  }

  /** Service level: {"layers":[{"id":..}], "tables":[..]}; layer level: {"fields":[{"name":..}], "indexes":[{"name":..}]}. */
  def deleteFromDefinition(svc: Service, layerId: Option[Int], d: JsObject): JsObject = tx { c =>
    layerId match {
      case None =>
        ((d \ "layers").asOpt[Seq[JsObject]].getOrElse(Nil) ++ (d \ "tables").asOpt[Seq[JsObject]].getOrElse(Nil)).foreach { l =>
          val layer = (l \ "id").asOpt[Int].map(svc.layer).orElse((l \ "name").asOpt[String].flatMap(n => svc.layers.values.find(_.name.equalsIgnoreCase(n))))
            .getOrElse(throw RestError(400, s"Layer $l not found"))
          exec(c, s"DROP ${if (layer.isView && (layer.json \ "adminLayerInfo" \ "viewLayerDefinition").isDefined) "VIEW" else "TABLE"} IF EXISTS ${tableRef(svc, layer)} CASCADE")
          if (layer.hasAttachments) exec(c, s"DROP TABLE IF EXISTS ${attachRef(svc, layer)}")
          svc.layers.remove(layer.id)
        }
      case Some(id) =>
        val layer = svc.layer(id)
        (d \ "indexes").asOpt[Seq[JsObject]].getOrElse(Nil).foreach { i =>
          val name = (i \ "name").as[String]
          exec(c, s"DROP INDEX IF EXISTS ${q(svc.schema)}.${q(layer.table + "_" + sqlName(name))}")
          layer.json = layer.json + ("indexes" -> Json.toJson((layer.json \ "indexes").asOpt[Seq[JsObject]].getOrElse(Nil).filterNot(x => (x \ "name").asOpt[String].exists(_.equalsIgnoreCase(name)))))
        }
        (d \ "fields").asOpt[Seq[JsObject]].getOrElse(Nil).foreach { f =>
          val field = layer.field(fName(f)).getOrElse(throw RestError(400, s"Field ${fName(f)} does not exist"))
          exec(c, s"ALTER TABLE ${tableRef(svc, layer)} DROP COLUMN ${q(fName(field))}")
          layer.json = layer.json + ("fields" -> Json.toJson(layer.fields.filterNot(_ == field)))
        }
    }
    Json.obj("success" -> true)
  }

  // ---------------------------------------------------------------------------------------------- values

  private def bind(ps: PreparedStatement, i: Int, field: Option[JsObject], v: JsValue): Unit = (v, field.map(fType)) match {
    case (JsNull, _) => ps.setObject(i, null)
    case (JsNumber(n), Some("esriFieldTypeDate")) => ps.setObject(i, LocalDateTime.ofInstant(Instant.ofEpochMilli(n.toLong), ZoneOffset.UTC))
    case (JsString(s), Some("esriFieldTypeDate")) =>
      ps.setObject(i, if (s.forall(_.isDigit)) LocalDateTime.ofInstant(Instant.ofEpochMilli(s.toLong), ZoneOffset.UTC) else LocalDateTime.ofInstant(Instant.parse(s), ZoneOffset.UTC))
    case (JsString(s), Some("esriFieldTypeBlob")) => ps.setBytes(i, Base64.getDecoder.decode(s))
    case (JsNumber(n), _) => if (n.isValidLong) ps.setLong(i, n.toLong) else ps.setDouble(i, n.toDouble)
    case (JsString(s), _) => ps.setString(i, s)
    case (JsBoolean(b), Some(t)) if t.contains("Integer") => ps.setInt(i, if (b) 1 else 0)
    case (JsBoolean(b), _) => ps.setString(i, b.toString)
    case (other, _) => ps.setString(i, other.toString)
  }

  private def bindAll(ps: PreparedStatement, values: Seq[Any]): Unit = values.zipWithIndex.foreach {
    case ((f: Option[JsObject]@unchecked, v: JsValue), i) => bind(ps, i + 1, f, v)
    case (v, i) => ps.setObject(i + 1, v.asInstanceOf[AnyRef])
  }

  private def read(rs: ResultSet, i: Int): JsValue = rs.getObject(i) match {
    case null => JsNull
    case t: java.sql.Timestamp => JsNumber(t.toLocalDateTime.toInstant(ZoneOffset.UTC).toEpochMilli)
    case t: LocalDateTime => JsNumber(t.toInstant(ZoneOffset.UTC).toEpochMilli)
    case d: java.sql.Date => JsString(d.toLocalDate.toString)
    case b: Array[Byte] => JsString(Base64.getEncoder.encodeToString(b))
    case b: java.lang.Boolean => JsBoolean(b)
    case n: java.math.BigDecimal => JsNumber(BigDecimal(n))
    case n: java.lang.Number => if (n.isInstanceOf[java.lang.Double] || n.isInstanceOf[java.lang.Float]) JsNumber(BigDecimal(n.doubleValue)) else JsNumber(n.longValue)
    case other => JsString(other.toString)
  }

  private def select(c: Connection, sql: String, values: Seq[Any]): Seq[Seq[JsValue]] = {
    val ps = c.prepareStatement(sql)
    try {
      bindAll(ps, values)
      val rs = ps.executeQuery()
      val n = rs.getMetaData.getColumnCount
      val out = mutable.Buffer[Seq[JsValue]]()
      while (rs.next()) out += (1 to n).map(read(rs, _))
      out.toSeq
    } finally ps.close()
  }

  private def update(c: Connection, sql: String, values: Seq[Any]): Int = {
    val ps = c.prepareStatement(sql)
    try { bindAll(ps, values); ps.executeUpdate() } finally ps.close()
  }

  private def envelope(g: JsValue): Option[(Double, Double, Double, Double)] = {
    val xmin = (g \ "xmin").asOpt[Double]
    if (xmin.isDefined) return Some((xmin.get, (g \ "ymin").as[Double], (g \ "xmax").as[Double], (g \ "ymax").as[Double]))
    def points(v: JsValue): Seq[(Double, Double)] = v match {
      case JsArray(a) if a.headOption.exists(_.isInstanceOf[JsNumber]) => Seq((a(0).as[Double], a(1).as[Double]))
      case JsArray(a) => a.toSeq.flatMap(points)
      case _ => Nil
    }
    val pts = (g \ "x").asOpt[Double].map(x => Seq((x, (g \ "y").as[Double]))).getOrElse(
      Seq("points", "paths", "rings").flatMap(k => (g \ k).asOpt[JsValue].toSeq.flatMap(points)))
    if (pts.isEmpty) None else Some((pts.map(_._1).min, pts.map(_._2).min, pts.map(_._1).max, pts.map(_._2).max))
  }

  private def parseEnvelope(s: String): (Double, Double, Double, Double) =
    if (s.trim.startsWith("{")) envelope(Json.parse(s)).getOrElse(throw RestError(400, "Invalid geometry"))
    else s.split(",").map(_.trim.toDouble) match {
      case Array(a, b, cc, d) => (a, b, cc, d)
      case _ => throw RestError(400, "Invalid geometry")
    }

  // ---------------------------------------------------------------------------------------------- query

  private def outFieldList(layer: Layer, outFields: Option[String]): Seq[JsObject] = outFields.map(_.trim) match {
    case None | Some("*") => layer.fields
    case Some("") => layer.field(layer.oidField).toSeq
    case Some(list) => list.split(",").map(_.trim).filter(_.nonEmpty).toSeq.flatMap(n => if (n == "*") layer.fields else
      Seq(layer.field(n).getOrElse(throw RestError(400, s"Invalid field '$n' in outFields"))))
  }

  private def conditions(layer: Layer, r: RestRequest): (String, Seq[Any]) = {
    val conds = mutable.Buffer[String](r.get("where").map(w => s"($w)").getOrElse("1=1"))
    val values = mutable.Buffer[Any]()
    r.get("objectIds").foreach { ids =>
      val list = ids.split(",").map(_.trim).filter(_.nonEmpty).map(_.toLong)
      conds += (if (list.isEmpty) "1=0" else s"${q(layer.oidField)} IN (${list.map(_ => "?").mkString(",")})")
      values ++= list.map(Long.box)
    }
    // The geometry filter compares only bounding envelopes and ignores spatialRel, inSR and the
    // geometry's own spatial reference. A feature matches whenever its envelope overlaps the query
    // envelope, even where its shape does not, whereas ArcGIS tests the actual shapes against the
    // requested relation.
    r.get("geometry").filter(_ => layer.hasGeometry).foreach { g =>
      val (xmin, ymin, xmax, ymax) = parseEnvelope(g)
      conds += s"${q("shape_xmax")} >= ? AND ${q("shape_xmin")} <= ? AND ${q("shape_ymax")} >= ? AND ${q("shape_ymin")} <= ?"
      values ++= Seq(Double.box(xmin), Double.box(xmax), Double.box(ymin), Double.box(ymax))
    }
    (conds.mkString(" AND "), values.toSeq)
  }

  def query(svc: Service, layerId: Int, r: RestRequest): JsObject = tx { c =>
    val layer = svc.layer(layerId)
    val (where, values) = conditions(layer, r)
    val from = s"FROM ${tableRef(svc, layer)} WHERE $where"
    val base = Json.obj("objectIdFieldName" -> layer.oidField) ++ layer.globalIdField.map(g => Json.obj("globalIdFieldName" -> g)).getOrElse(Json.obj()) ++
      (if (layer.hasGeometry) Json.obj("geometryType" -> (layer.json \ "geometryType").as[String], "spatialReference" -> spatialReference(svc, layer)) else Json.obj())
    val stats = r.json("outStatistics").flatMap(_.asOpt[Seq[JsObject]]).filter(_.nonEmpty)
    // returnExtentOnly is not handled here, so such a request falls through to an ordinary feature
    // query instead of returning an extent as ArcGIS does.
    if (r.bool("returnIdsOnly", false)) {
      base + ("objectIds" -> JsArray(select(c, s"SELECT ${q(layer.oidField)} $from ORDER BY 1", values).map(_.head)))
    } else if (r.bool("returnCountOnly", false) && stats.isEmpty) {
      val sql = if (r.bool("returnDistinctValues", false) && r.get("outFields").exists(_ != "*"))
        s"SELECT COUNT(*) FROM (SELECT DISTINCT ${outFieldList(layer, r.get("outFields")).map(f => q(fName(f))).mkString(", ")} $from) d"
      else s"SELECT COUNT(*) $from"
      Json.obj("count" -> select(c, sql, values).head.head)
    } else stats match {
      case Some(st) =>
        val groupBy = r.get("groupByFieldsForStatistics").map(_.split(",").map(_.trim).filter(_.nonEmpty).toSeq).getOrElse(Nil)
          .map(n => layer.field(n).getOrElse(throw RestError(400, s"Invalid group by field '$n'")))
        val aggs = st.map { s =>
          val fn = (s \ "statisticType").as[String].toLowerCase match {
            case "count" => "COUNT"; case "sum" => "SUM"; case "min" => "MIN"; case "max" => "MAX"; case "avg" => "AVG"
            case "stddev" => "STDDEV_SAMP"; case "var" => "VAR_SAMP"; case other => throw RestError(400, s"Invalid statistic type $other")
          }
          val on = (s \ "onStatisticField").as[String]
          val onSql = if (on == "*" ) "*" else q(fName(layer.field(on).getOrElse(throw RestError(400, s"Invalid statistic field '$on'"))))
          val out = (s \ "outStatisticFieldName").asOpt[String].filter(_.nonEmpty).getOrElse(s"${fn.toLowerCase}_$on")
          (s"$fn($onSql)", out, if (fn == "COUNT") "esriFieldTypeInteger" else "esriFieldTypeDouble")
        }
        val order = r.get("orderByFields").map(o => s" ORDER BY $o").getOrElse("")
        val sql = s"SELECT ${(groupBy.map(f => q(fName(f))) ++ aggs.map(a => s"${a._1} AS ${q(a._2)}")).mkString(", ")} $from" +
          (if (groupBy.nonEmpty) groupBy.map(f => q(fName(f))).mkString(" GROUP BY ", ", ", "") else "") + order
        val names = groupBy.map(fName) ++ aggs.map(_._2)
        base ++ Json.obj("fields" -> (groupBy ++ aggs.map(a => Json.obj("name" -> a._2, "type" -> a._3, "alias" -> a._2))),
          "features" -> select(c, sql, values).map(row => Json.obj("attributes" -> JsObject(names.zip(row)))))
      case None =>
        val fields = outFieldList(layer, r.get("outFields"))
        val distinct = r.bool("returnDistinctValues", false)
        val withGeometry = layer.hasGeometry && r.bool("returnGeometry", true) && !distinct
        val cols = fields.map(f => q(fName(f))) ++ (if (withGeometry) Seq(q("shape")) else Nil)
        val pageSize = math.min(r.int("resultRecordCount").filter(_ > 0).getOrElse(svc.maxRecordCount), svc.maxRecordCount)
        val offset = r.int("resultOffset").getOrElse(0)
        val order = r.get("orderByFields").getOrElse(if (distinct) "1" else q(layer.oidField))
        val rows = select(c, s"SELECT ${if (distinct) "DISTINCT " else ""}${cols.mkString(", ")} $from ORDER BY $order OFFSET ? ROWS FETCH NEXT ? ROWS ONLY",
          values ++ Seq(Int.box(offset), Int.box(pageSize + 1)))
        val features = rows.take(pageSize).map { row =>
          val attrs = Json.obj("attributes" -> JsObject(fields.map(fName).zip(row)))
          // Geometry comes back as the JSON text stored at edit time and is never projected or
          // generalised: outSR, returnZ, returnM and maxAllowableOffset are ignored, unlike
          // ArcGIS, which projects results to outSR.
          if (withGeometry) attrs + ("geometry" -> row.last.asOpt[String].map(Json.parse).getOrElse(JsNull)) else attrs
        }
        base ++ Json.obj("fields" -> fields, "features" -> features) ++
          (if (rows.size > pageSize) Json.obj("exceededTransferLimit" -> true) else Json.obj())
    }
  }

  def spatialReference(svc: Service, layer: Layer): JsValue =
    (layer.json \ "extent" \ "spatialReference").asOpt[JsObject].orElse((svc.json \ "spatialReference").asOpt[JsObject]).getOrElse(Json.obj("wkid" -> 102100, "latestWkid" -> 3857))

  // ---------------------------------------------------------------------------------------------- edits

  private def newGlobalId(): String = s"{${UUID.randomUUID().toString.toUpperCase(Locale.ROOT)}}"

  private def failure(e: Throwable): JsObject = Json.obj("success" -> false, "error" -> Json.obj("code" -> 1000,
    "description" -> (if (e.getMessage == null) e.toString else e.getMessage.takeWhile(ch => ch != ';'))))

  /** Runs one edit inside a savepoint so that a failed one leaves the others in place. */
  private def one(c: Connection)(edit: => JsObject): JsObject = {
    val sp = c.setSavepoint()
    try edit catch { case e: Exception => c.rollback(sp); failure(e) }
  }

  private def editorValues(svc: Service, layer: Layer, user: Option[String], adding: Boolean): Seq[(String, JsValue)] = {
    val info = (layer.json \ "editFieldsInfo").asOpt[JsObject].filter(_ => svc.editorTracking)
    info.toSeq.flatMap { i =>
      val now = JsNumber(System.currentTimeMillis())
      val u = user.map(JsString).getOrElse(JsNull)
      val keys = (if (adding) Seq("creationDateField" -> now, "creatorField" -> u) else Nil) ++ Seq("editDateField" -> now, "editorField" -> u)
      keys.flatMap { case (k, v) => (i \ k).asOpt[String].filter(_.nonEmpty).map(_ -> v) }
    }
  }

  private def geometryValues(layer: Layer, feature: JsObject): Seq[(String, Any)] =
    (feature \ "geometry").asOpt[JsObject].filter(_ => layer.hasGeometry).toSeq.flatMap { g =>
      val env = envelope(g)
      Seq("shape" -> (None, JsString((g - "spatialReference").toString))) ++
        Seq("shape_xmin", "shape_ymin", "shape_xmax", "shape_ymax").zip(env.map(e => Seq(e._1, e._2, e._3, e._4)).getOrElse(Seq.fill(4)(null)))
          .map { case (k, v) => k -> (if (v == null) null else Double.box(v.asInstanceOf[Double])) }
    }

  private def addOne(c: Connection, svc: Service, layer: Layer, feature: JsObject, useGlobalIds: Boolean, user: Option[String]): JsObject = {
    val attrs = (feature \ "attributes").asOpt[JsObject].getOrElse(Json.obj())
    val gidField = layer.globalIdField
    val given = attrs.fields.flatMap { case (k, v) => layer.field(k).filter(f => fType(f) != "esriFieldTypeOID" && !gidField.contains(fName(f))).map(f => fName(f) -> (Some(f), v)) }
    val gid = gidField.map(g => attrs.fields.find(_._1.equalsIgnoreCase(g)).map(_._2).collect { case JsString(s) if useGlobalIds && s.nonEmpty => s }.getOrElse(newGlobalId()))
    val editor = editorValues(svc, layer, user, adding = true).filterNot(e => given.exists(_._1.equalsIgnoreCase(e._1))).map { case (k, v) => k -> (layer.field(k), v) }
    val cols: Seq[(String, Any)] = given ++ editor ++ gid.map(g => gidField.get -> (None, JsString(g))).toSeq ++ geometryValues(layer, feature)
    val sql = if (cols.isEmpty) s"INSERT INTO ${tableRef(svc, layer)} DEFAULT VALUES"
      else s"INSERT INTO ${tableRef(svc, layer)} (${cols.map(x => q(x._1)).mkString(", ")}) VALUES (${cols.map(_ => "?").mkString(", ")})"
    val ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
    try {
      bindAll(ps, cols.map(_._2))
      ps.executeUpdate()
      val keys = ps.getGeneratedKeys
      keys.next()
      Json.obj("objectId" -> keys.getLong(1), "success" -> true) ++ gid.map(g => Json.obj("globalId" -> g)).getOrElse(Json.obj())
    } finally ps.close()
  }

  private def keyOf(layer: Layer, useGlobalIds: Boolean): String = if (useGlobalIds) layer.globalIdField.getOrElse(throw RestError(400, "Layer has no global id field")) else layer.oidField

  private def updateOne(c: Connection, svc: Service, layer: Layer, feature: JsObject, useGlobalIds: Boolean, user: Option[String]): JsObject = {
    val attrs = (feature \ "attributes").asOpt[JsObject].getOrElse(Json.obj())
    val key = keyOf(layer, useGlobalIds)
    val keyValue = attrs.fields.find(_._1.equalsIgnoreCase(key)).map(_._2).getOrElse(throw RestError(400, s"Feature is missing $key"))
    val given = attrs.fields.flatMap { case (k, v) => layer.field(k).filter(f => fType(f) != "esriFieldTypeOID" && fType(f) != "esriFieldTypeGlobalID").map(f => fName(f) -> (Some(f), v)) }
    val editor = editorValues(svc, layer, user, adding = false).filterNot(e => given.exists(_._1.equalsIgnoreCase(e._1))).map { case (k, v) => k -> (layer.field(k), v) }
    val cols: Seq[(String, Any)] = given ++ editor ++ geometryValues(layer, feature)
    val ids = select(c, s"SELECT ${q(layer.oidField)}${layer.globalIdField.map(g => ", " + q(g)).getOrElse("")} FROM ${tableRef(svc, layer)} WHERE ${q(key)} = ?", Seq((layer.field(key), keyValue)))
    if (ids.isEmpty) return Json.obj("success" -> false, "error" -> Json.obj("code" -> 1019, "description" -> s"Feature $keyValue not found")) ++ idJson(layer, useGlobalIds, keyValue)
    if (cols.nonEmpty) update(c, s"UPDATE ${tableRef(svc, layer)} SET ${cols.map(x => q(x._1) + " = ?").mkString(", ")} WHERE ${q(key)} = ?", cols.map(_._2) :+ ((layer.field(key), keyValue)))
    Json.obj("objectId" -> ids.head.head, "success" -> true) ++ ids.head.lift(1).map(g => Json.obj("globalId" -> g)).getOrElse(Json.obj())
  }

  private def idJson(layer: Layer, useGlobalIds: Boolean, v: JsValue): JsObject = if (useGlobalIds) Json.obj("globalId" -> v) else Json.obj("objectId" -> v)

  private def deleteRows(c: Connection, svc: Service, layer: Layer, where: String, values: Seq[Any]): Seq[JsObject] = {
    val rows = select(c, s"SELECT ${q(layer.oidField)}${layer.globalIdField.map(g => ", " + q(g)).getOrElse("")} FROM ${tableRef(svc, layer)} WHERE $where", values)
    update(c, s"DELETE FROM ${tableRef(svc, layer)} WHERE $where", values)
    if (layer.hasAttachments) rows.flatMap(_.lift(1)).foreach(g => update(c, s"DELETE FROM ${attachRef(svc, layer)} WHERE ${q("rel_globalid")} = ?", Seq((None, g))))
    rows.map(row => Json.obj("objectId" -> row.head, "success" -> true) ++ row.lift(1).map(g => Json.obj("globalId" -> g)).getOrElse(Json.obj()))
  }

  private def deleteOne(c: Connection, svc: Service, layer: Layer, id: JsValue, useGlobalIds: Boolean): JsObject = {
    val key = keyOf(layer, useGlobalIds)
    deleteRows(c, svc, layer, s"${q(key)} = ?", Seq((layer.field(key), id))).headOption
      .getOrElse(Json.obj("success" -> false, "error" -> Json.obj("code" -> 1019, "description" -> s"Feature $id not found")) ++ idJson(layer, useGlobalIds, id))
  }

  private def attachmentBytes(a: JsObject): Option[Array[Byte]] =
    (a \ "uploadId").asOpt[String].map(id => synchronized(uploads.get(id)).getOrElse(throw RestError(400, s"Upload $id not found"))._3)
      .orElse((a \ "data").asOpt[String].map(Base64.getDecoder.decode))

  private def attachmentEdits(c: Connection, svc: Service, layer: Layer, att: JsObject): JsObject = {
    if (!layer.hasAttachments) throw RestError(400, s"Layer ${layer.name} does not support attachments")
    val ref = attachRef(svc, layer)
    val adds = (att \ "adds").asOpt[Seq[JsObject]].getOrElse(Nil).map { a => one(c) {
      val parent = (a \ "parentGlobalId").as[String]
      if (select(c, s"SELECT 1 FROM ${tableRef(svc, layer)} WHERE ${q(layer.globalIdField.get)} = ?", Seq((None, JsString(parent)))).isEmpty)
        throw RestError(400, s"Parent feature $parent not found")
      val bytes = attachmentBytes(a).getOrElse(throw RestError(400, "Attachment has no content"))
      val gid = (a \ "globalId").asOpt[String].getOrElse(newGlobalId())
      update(c, s"INSERT INTO $ref (${Seq("globalid", "rel_globalid", "content_type", "att_name", "data_size", "data").map(q).mkString(", ")}) VALUES (?, ?, ?, ?, ?, ?)",
        Seq(gid, parent, (a \ "contentType").asOpt[String].getOrElse("application/octet-stream"), (a \ "name").asOpt[String].getOrElse("attachment"), Long.box(bytes.length.toLong), bytes))
      Json.obj("globalId" -> gid, "success" -> true)
    }}
    val updates = (att \ "updates").asOpt[Seq[JsObject]].getOrElse(Nil).map { a => one(c) {
      val gid = (a \ "globalId").as[String]
      val sets = Seq("content_type" -> (a \ "contentType").asOpt[String], "att_name" -> (a \ "name").asOpt[String]).collect { case (k, Some(v)) => k -> v } ++
        attachmentBytes(a).toSeq.flatMap(b => Seq("data_size" -> Long.box(b.length.toLong), "data" -> b))
      val n = if (sets.isEmpty) 1 else update(c, s"UPDATE $ref SET ${sets.map(s => q(s._1) + " = ?").mkString(", ")} WHERE ${q("globalid")} = ?", sets.map(_._2) :+ gid)
      Json.obj("globalId" -> gid, "success" -> (n > 0))
    }}
    val deletes = (att \ "deletes").asOpt[Seq[String]].getOrElse(Nil).map { gid => one(c) {
      Json.obj("globalId" -> gid, "success" -> (update(c, s"DELETE FROM $ref WHERE ${q("globalid")} = ?", Seq(gid)) > 0))
    }}
    Json.obj("addResults" -> adds, "updateResults" -> updates, "deleteResults" -> deletes)
  }

  private def failed(results: JsValue): Boolean = (results \\ "success").exists(_ == JsBoolean(false))

  private def layerEdits(c: Connection, svc: Service, layer: Layer, e: JsObject, useGlobalIds: Boolean, user: Option[String]): JsObject = {
    val adds = (e \ "adds").asOpt[Seq[JsObject]].getOrElse(Nil).map(f => one(c)(addOne(c, svc, layer, f, useGlobalIds, user)))
    val updates = (e \ "updates").asOpt[Seq[JsObject]].getOrElse(Nil).map(f => one(c)(updateOne(c, svc, layer, f, useGlobalIds, user)))
    val deletes = (e \ "deletes").asOpt[JsValue].map {
      case JsString(s) => s.split(",").map(_.trim).filter(_.nonEmpty).toSeq.map(x => if (useGlobalIds) JsString(x) else JsNumber(x.toLong))
      case JsArray(a) => a.toSeq
      case _ => Nil
    }.getOrElse(Nil).map(id => one(c)(deleteOne(c, svc, layer, id, useGlobalIds)))
    val attachments = (e \ "attachments").asOpt[JsObject].filter(_.fields.nonEmpty).map(a => Json.obj("attachments" -> attachmentEdits(c, svc, layer, a))).getOrElse(Json.obj())
    Json.obj("addResults" -> adds, "updateResults" -> updates, "deleteResults" -> deletes) ++ attachments
  }

  private def rollbackIfFailed(c: Connection, r: RestRequest, result: JsValue, default: Boolean): Unit =
    if (r.bool("rollbackOnFailure", default) && failed(result)) {
      c.rollback()
      throw RestError(400, "Unable to complete operation.")
    }

  def applyEdits(svc: Service, layerId: Option[Int], r: RestRequest, user: Option[String]): JsValue = tx { c =>
    val useGlobalIds = r.bool("useGlobalIds", false)
    val result: JsValue = layerId match {
      case Some(id) =>
        // applyEdits here ignores gdbVersion, sessionID and returnEditMoment, so results never
        // carry an editMoment and edits always land in the single table.
        val e = Json.obj() ++ Seq("adds", "updates", "deletes", "attachments").flatMap(k => r.json(k).map(k -> _)).foldLeft(Json.obj())(_ + _)
        layerEdits(c, svc, svc.layer(id), e, useGlobalIds, user)
      case None =>
        JsArray(r.json("edits").flatMap(_.asOpt[Seq[JsObject]]).getOrElse(Nil).map(e => Json.obj("id" -> (e \ "id").as[Int]) ++
          layerEdits(c, svc, svc.layer((e \ "id").as[Int]), e, useGlobalIds, user)))
    }
    rollbackIfFailed(c, r, result, default = true)
    result
  }

  def addFeatures(svc: Service, layerId: Int, r: RestRequest, user: Option[String]): JsObject = tx { c =>
    val layer = svc.layer(layerId)
    val res = Json.obj("addResults" -> r.json("features").flatMap(_.asOpt[Seq[JsObject]]).getOrElse(Nil).map(f => one(c)(addOne(c, svc, layer, f, r.bool("useGlobalIds", false), user))))
    rollbackIfFailed(c, r, res, default = false)
    res
  }

  def updateFeatures(svc: Service, layerId: Int, r: RestRequest, user: Option[String]): JsObject = tx { c =>
    val layer = svc.layer(layerId)
    val res = Json.obj("updateResults" -> r.json("features").flatMap(_.asOpt[Seq[JsObject]]).getOrElse(Nil).map(f => one(c)(updateOne(c, svc, layer, f, r.bool("useGlobalIds", false), user))))
    rollbackIfFailed(c, r, res, default = false)
    res
  }

  def deleteFeatures(svc: Service, layerId: Int, r: RestRequest): JsObject = tx { c =>
    val layer = svc.layer(layerId)
    val results = if (r.get("objectIds").isDefined && r.get("where").isEmpty)
      r("objectIds").split(",").map(_.trim).filter(_.nonEmpty).toSeq.map(id => one(c)(deleteOne(c, svc, layer, JsNumber(id.toLong), useGlobalIds = false)))
    else {
      val (where, values) = conditions(layer, r)
      deleteRows(c, svc, layer, where, values)
    }
    if (r.bool("returnDeleteResults", true)) Json.obj("deleteResults" -> results) else Json.obj("success" -> !failed(JsArray(results)))
  }

  def calculate(svc: Service, layerId: Int, r: RestRequest): JsObject = tx { c =>
    val layer = svc.layer(layerId)
    val exprs = r.json("calcExpression").flatMap(_.asOpt[Seq[JsObject]]).getOrElse(throw RestError(400, "'calcExpression' parameter is required"))
    val sets = exprs.map { e =>
      val f = layer.field((e \ "field").as[String]).getOrElse(throw RestError(400, s"Invalid field ${(e \ "field").as[String]}"))
      (e \ "sqlExpression").asOpt[String] match {
        case Some(sql) => (s"${q(fName(f))} = ($sql)", None)
        case None => (s"${q(fName(f))} = ?", Some((Some(f), (e \ "value").asOpt[JsValue].getOrElse(JsNull))))
      }
    }
    val (where, values) = conditions(layer, r)
    val n = update(c, s"UPDATE ${tableRef(svc, layer)} SET ${sets.map(_._1).mkString(", ")} WHERE $where", sets.flatMap(_._2) ++ values)
    Json.obj("success" -> true, "updatedFeatureCount" -> n)
  }

  /**
   * The attachmentTypes, keywords and size filters that ArcGIS honours are ignored here, and every
   * attachment reports an empty keywords value.
   */
  def queryAttachments(svc: Service, layerId: Int, r: RestRequest, layerUrl: String): JsObject = tx { c =>
    val layer = svc.layer(layerId)
    if (!layer.hasAttachments) throw RestError(400, s"Layer ${layer.name} does not support attachments")
    val gidCol = q(layer.globalIdField.get)
    val (where, values) = r.get("globalIds") match {
      case Some(g) => val ids = g.split(",").map(_.trim).filter(_.nonEmpty).toSeq; (s"$gidCol IN (${ids.map(_ => "?").mkString(",")})", ids)
      case None => conditions(layer, r.copy(params = r.params ++ r.get("definitionExpression").map("where" -> _)))
    }
    val parents = select(c, s"SELECT ${q(layer.oidField)}, $gidCol FROM ${tableRef(svc, layer)} WHERE $where ORDER BY 1", values)
    val groups = parents.flatMap { p =>
      val infos = select(c, s"SELECT ${Seq("attachmentid", "globalid", "att_name", "content_type", "data_size").map(q).mkString(", ")} FROM ${attachRef(svc, layer)} WHERE ${q("rel_globalid")} = ? ORDER BY 1",
        Seq(p(1).as[String])).map { a =>
        Json.obj("id" -> a(0), "globalId" -> a(1), "parentGlobalId" -> p(1), "name" -> a(2), "attName" -> a(2), "contentType" -> a(3),
          "size" -> a(4), "dataSize" -> a(4), "keywords" -> "") ++
          (if (r.bool("returnUrl", false)) Json.obj("url" -> s"$layerUrl/${p(0)}/attachments/${a(0)}") else Json.obj())
      }
      if (infos.isEmpty) None else Some(Json.obj("parentObjectId" -> p(0), "parentGlobalId" -> p(1), "attachmentInfos" -> infos))
    }
    Json.obj("fields" -> Json.arr(), "attachmentGroups" -> groups)
  }

  def attachment(svc: Service, layerId: Int, oid: Long, attachmentId: Long): BytesReply = tx { c =>
    val layer = svc.layer(layerId)
    if (!layer.hasAttachments) throw RestError(400, s"Layer ${layer.name} does not support attachments")
    val ps = c.prepareStatement(s"SELECT a.${q("att_name")}, a.${q("content_type")}, a.${q("data")} FROM ${attachRef(svc, layer)} a JOIN ${tableRef(svc, layer)} f " +
      s"ON a.${q("rel_globalid")} = f.${q(layer.globalIdField.get)} WHERE f.${q(layer.oidField)} = ? AND a.${q("attachmentid")} = ?")
    try {
      ps.setLong(1, oid); ps.setLong(2, attachmentId)
      val rs = ps.executeQuery()
      if (!rs.next()) throw RestError(404, "Attachment not found")
      BytesReply(rs.getBytes(3), rs.getString(2), Some(rs.getString(1)))
    } finally ps.close()
  }

  /** Counts the features that each validation rule marks, and applies the calculation rules. */
  def evaluateRules(svc: Service, types: Seq[String]): Int = tx { c =>
    // Rules here are SQL: a validation or topology rule is a where clause whose matching rows are
    // counted, and a calculation rule is an UPDATE that adds nothing to the total. ArcGIS
    // attribute rules are Arcade scripts, and its constraint rules are not handled here.
    svc.layers.values.toSeq.map { layer =>
      val calc = if (types.contains("calculationRules")) (layer.json \ "calculationRules").asOpt[Seq[JsObject]].getOrElse(Nil).map { rule =>
        update(c, s"UPDATE ${tableRef(svc, layer)} SET ${q((rule \ "field").as[String])} = (${(rule \ "sqlExpression").as[String]}) WHERE ${(rule \ "where").asOpt[String].getOrElse("1=1")}", Nil)
        0
      }.sum else 0
      val errors = Seq("validationRules", "topologyRules").filter(types.contains).flatMap(t => (layer.json \ t).asOpt[Seq[JsObject]].getOrElse(Nil)).map { rule =>
        select(c, s"SELECT COUNT(*) FROM ${tableRef(svc, layer)} WHERE ${(rule \ "where").as[String]}", Nil).head.head.as[Int]
      }.sum
      calc + errors
    }.sum
  }

  def close(): Unit = keeper.close()
}
