/*
 * Adds merge to maps of collection pairs: entries fold into a mutable copy, and a key already
 * present has both collections appended instead of replaced.
 */
package esri.workflow.utils

object CollectionUtils {
  implicit class MultiElementMap[A, B, C](map: Map[A, (Traversable[B], Traversable[C])]) {
    def merge(elements: Traversable[(A, (Traversable[B], Traversable[C]))]): Map[A, (Traversable[B], Traversable[C])] = {
      val startMap = collection.mutable.Map(map.toSeq: _*)
      val endMap = (startMap /: elements) {(mm, e) =>
        val key = e._1
        val values = e._2
        if (mm.contains(key)) {
          val oldVal = mm(key)
          // E.g. (Seq(1), Seq(x)) plus (Seq(2), Nil) gives (Seq(1, 2), Seq(x)); repeated keys in
          // elements accumulate in order.
          mm(key) = (oldVal._1 ++ values._1, oldVal._2 ++ values._2)
        } else {
          mm += e
        }
        mm
      }
      endMap.toMap
    }

    def merge(map: Map[A, (Traversable[B], Traversable[C])]): Map[A, (Traversable[B], Traversable[C])] = {
      merge(map.toSeq)
    }

    def merge(elem: (A, (Traversable[B], Traversable[C])), elems: (A, (Traversable[B], Traversable[C]))*): Map[A, (Traversable[B], Traversable[C])] = merge(elem +: elems)
  }
}
