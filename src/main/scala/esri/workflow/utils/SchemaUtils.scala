package esri.workflow.utils

import scala.util.Try

class SchemaUtils {
  /**
   * Takes in two schemas (lists of integers) and determines if the current schema is at least as new as what is
   * required. Version numbers are assumed to be ordered left-to-right with each digit being progressively less
   * significant. It is assumed that a missing digit is a 0.
   * e.g. 0.4.2.1, 0.4.2.3, 0.5, and 1.1.0 are all newer than 0.4.2.0
   *
   * @param currentSchema The schema to check
   * @param requiredSchema The schema to check against
   * @return An integer indicating how the currentSchema compares to the requiredSchema.
   *         0 indicates they are the same version.
   *         A negative integer indicates that the currentSchema is older.
   *         A positive integer indicates that the currentSchema is newer.
   */
  def compareSchemas(currentSchema: Seq[Int], requiredSchema: Seq[Int]): Int = {
    // Missing trailing parts are padded with 0, so 1.2 and 1.2.0 compare equal and two empty
    // schemas give 0.
    val schemaPairs = currentSchema.zipAll(requiredSchema, 0, 0)
    // Index of the first part where current is lower than required, or -1 if there is none.
    val greaterVer = schemaPairs.indexWhere {
      case (s,req) => s < req
    }
    // Index of the first part where current is higher than required, or -1 if there is none.
    val lesserVer = schemaPairs.indexWhere {
      case (s,req) => s > req
    }

    if (lesserVer >= 0 && greaterVer >= 0) greaterVer.compareTo(lesserVer)
    else if (lesserVer >= 0) 1 //this > required
    else if (greaterVer >= 0) -1 //this < required
    else 0 //this == required
  }

  /**
   * Takes in two schemas and decides if the first represents a version that is older than what is required
   *
   * Version numbers are assumed to be ordered left-to-right with each digit being progressively less
   * significant. It is assumed that a missing digit is a 0.
   * e.g. 0.4.2.1, 0.4.2.3, 0.5, and 1.1.0 are all newer than 0.4.2.0
   *
   * @param currentSchema The schema to check
   * @param requiredSchema The schema to check against
   * @return True if the currentSchema is older than the requiredSchema
   */
  def isSchemaOutOfDate(currentSchema: Seq[Int], requiredSchema: Seq[Int]): Boolean = {
    compareSchemas(currentSchema, requiredSchema) < 0
  }

  /**
   * Takes in two schemas and decides if the first represents a version that is newer than what is required
   *
   * Version numbers are assumed to be ordered left-to-right with each digit being progressively less
   * significant. It is assumed that a missing digit is a 0.
   * e.g. 0.4.2.1, 0.4.2.3, 0.5, and 1.1.0 are all newer than 0.4.2.0
   *
   * @param currentSchema The schema to check
   * @param requiredSchema The schema to check against
   * @return True if the currentSchema is newer than the requiredSchema
   */
  def isSchemaNewer(currentSchema: Seq[Int], requiredSchema: Seq[Int]): Boolean = {
    compareSchemas(currentSchema, requiredSchema) > 0
  }

  /**
   * Translates a String representation of a schema to a Seq of Ints
   *
   * @param schemaString The String schema to parse. Should be a series of integers separated by periods
   * @return A Seq[Int] representation of the passed in String schema where each element of the Seq is one level
   *         of the hierarchy. Any part of the schema that was not an integer will be replaced with a 0.
   */
  def parseSchemaString(schemaString: String): Seq[Int] = schemaString.split('.').map(s => Try(s.toInt).getOrElse(0)).toSeq
}
