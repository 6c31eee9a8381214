/*
 * Checks the secure flag that asDataStoreExtendedPropertyTableDefinition stores as a Short for a
 * table read from a feature service. The stored value depends on the service's portal type and on
 * the secure flag given with it.
 */
package esri.workflow.models.rest

import org.scalatest.funsuite.AnyFunSuite

class ExtendedPropertyTableDefinitionSpec extends AnyFunSuite {
  /**
   * Builds a one-to-one table in which only the portal type and secure flag vary, converts it, and
   * returns just the stored flag.
   */
  private def storedSecure(portalType: Option[PortalType], secure: Option[Boolean]): Option[Short] =
    ExtendedPropertyTableDefinition("permits", "Permits", 0, RelationshipType.OneToOne,
      Some(FeatureServiceProperties("item1", None, "0", portalType, Some("https://localhost/portal"), "GlobalID", secure)),
      Seq(), None, None, None)
      .asDataStoreExtendedPropertyTableDefinition("t1").secure

  test("an external table on another portal keeps the caller's secure flag, false when unset") {
    assert(storedSecure(Some(PortalType.Other), Some(true)).contains(1))
    assert(storedSecure(Some(PortalType.Other), None).contains(0))
  }

  test("an external table on the current portal is always stored as secure") {
    assert(storedSecure(None, Some(false)).contains(1))
    assert(storedSecure(Some(PortalType.Current), None).contains(1))
  }
}
