// Stand-in for com.esri.arcgis.arcade.types.ArcadeType: turns host (Scala/Java) values into the
// values an expression works with (text, number as Double, Boolean, null, lists, dictionaries).
package com.esri.arcgis.arcade.types

import scala.collection.JavaConverters._

object ArcadeType {
  def normalize(value: Any): AnyRef = value match {
    case null | None | () => null
    case Some(v) => normalize(v)
    case s: String => s
    case c: Char => c.toString
    case b: Boolean => java.lang.Boolean.valueOf(b)
    case b: java.lang.Boolean => b
    case n: BigDecimal => java.lang.Double.valueOf(n.toDouble)
    case n: BigInt => java.lang.Double.valueOf(n.toDouble)
    case n: Byte => java.lang.Double.valueOf(n.toDouble)
    case n: Short => java.lang.Double.valueOf(n.toDouble)
    case n: Int => java.lang.Double.valueOf(n.toDouble)
    case n: Long => java.lang.Double.valueOf(n.toDouble)
    case n: Float => java.lang.Double.valueOf(n.toDouble)
    case n: Double => java.lang.Double.valueOf(n)
    case n: java.lang.Number => java.lang.Double.valueOf(n.doubleValue())
    case m: scala.collection.Map[_, _] =>
      val out = new java.util.LinkedHashMap[String, AnyRef]()
      m.foreach { case (k, v) => out.put(String.valueOf(k), normalize(v)) }
      out
    case s: Iterable[_] => new java.util.ArrayList[AnyRef](s.map(normalize).toSeq.asJava)
    case a: Array[_] => new java.util.ArrayList[AnyRef](a.toSeq.map(normalize).asJava)
    case other: AnyRef => other
  }
}
