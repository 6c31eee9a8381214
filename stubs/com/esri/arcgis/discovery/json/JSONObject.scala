// Stand-in for the JSONObject and JSONArray of the site runtime's com.esri.arcgis.discovery.json
// package: the JSON values the site's configuration is read into (portal properties, Ignite data
// regions). Parsing is handed on to play-json.
package com.esri.arcgis.discovery.json

import java.util.{ArrayList => JArrayList, LinkedHashMap => JLinkedHashMap}

import play.api.libs.json._

import scala.collection.JavaConverters._

class JSONObject(private[json] val map: JLinkedHashMap[String, AnyRef]) {

  def this() = this(new JLinkedHashMap[String, AnyRef]())

  def this(text: String) = this(JSONObject.parseObject(text).map)

  /** The value under key; throws when the key is absent, as the callers' fallbacks expect. */
  def get(key: String): AnyRef =
    if (map.containsKey(key)) map.get(key) else throw new NoSuchElementException(s"JSONObject[$key] not found")

  def has(key: String): Boolean = map.containsKey(key)

  def put(key: String, value: Any): JSONObject = { map.put(key, value.asInstanceOf[AnyRef]); this }

  def keys: Seq[String] = map.keySet.asScala.toSeq

  def optString(key: String): Option[String] = Option(map.get(key)).map(_.toString)

  override def toString: String = Json.stringify(JSONObject.toJs(this))
}

class JSONArray(private[json] val list: JArrayList[AnyRef]) {

  def this() = this(new JArrayList[AnyRef]())

  def put(value: Any): JSONArray = { list.add(value.asInstanceOf[AnyRef]); this }

  def get(index: Int): AnyRef = list.get(index)

  def length(): Int = list.size()

  override def toString: String = Json.stringify(JSONObject.toJs(this))
}

object JSONObject {

  def parseObject(text: String): JSONObject = fromJs(Json.parse(text)) match {
    case o: JSONObject => o
    case other => throw new IllegalArgumentException(s"Not a JSON object: $text")
  }

  private[discovery] def fromJs(js: JsValue): AnyRef = js match {
    case JsObject(fields) =>
      val m = new JLinkedHashMap[String, AnyRef]()
      fields.foreach { case (k, v) => m.put(k, fromJs(v)) }
      new JSONObject(m)
    case JsArray(items) =>
      val l = new JArrayList[AnyRef]()
      items.foreach(v => l.add(fromJs(v)))
      new JSONArray(l)
    case JsString(s) => s
    case JsNumber(n) => if (n.isValidLong) java.lang.Long.valueOf(n.toLong) else java.lang.Double.valueOf(n.toDouble)
    case JsBoolean(b) => java.lang.Boolean.valueOf(b)
    case _ => null
  }

  private[discovery] def toJs(value: Any): JsValue = value match {
    case null => JsNull
    case o: JSONObject => JsObject(o.map.asScala.toSeq.map { case (k, v) => k -> toJs(v) })
    case a: JSONArray => JsArray(a.list.asScala.map(v => toJs(v)))
    case s: String => JsString(s)
    case b: java.lang.Boolean => JsBoolean(b)
    case n: java.lang.Number => JsNumber(BigDecimal(n.toString))
    case other => JsString(other.toString)
  }
}
