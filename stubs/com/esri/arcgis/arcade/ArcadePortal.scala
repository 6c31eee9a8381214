// Stand-in for com.esri.arcgis.arcade.ArcadePortal: the portal value ($currentPortal) that an
// expression can be given, known by its URL.
package com.esri.arcgis.arcade

class ArcadePortal(val url: String) {
  override def toString: String = url
}
