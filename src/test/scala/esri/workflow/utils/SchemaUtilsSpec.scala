/*
 * Checks how SchemaUtils compares versions held as Seq[Int] and how it parses dotted strings into
 * them.
 */
package esri.workflow.utils

import org.scalatest.funsuite.AnyFunSuite

class SchemaUtilsSpec extends AnyFunSuite {
  private val utils = new SchemaUtils

  test("the first differing part decides, and missing parts count as 0") {
    // 1.5 against 2.0: the first parts already differ, and 1 is less than 2, so the later parts
    // are not reached.
    assert(utils.isSchemaOutOfDate(Seq(1, 5), Seq(2, 0)))
    assert(utils.isSchemaNewer(Seq(2, 0), Seq(1, 5)))
    assert(utils.compareSchemas(Seq(1, 2), Seq(1, 2, 0)) == 0)
  }

  test("a schema string parses part by part, a part that is no number reading as 0") {
    assert(utils.parseSchemaString("1.2.x") == Seq(1, 2, 0))
  }
}
