// Stand-in for com.esri.arcgis.st.geometry: the same MapGeometry and ProjectionTransformation as
// com.esri.core.geometry (one type for both packages).
package com.esri.arcgis.st

package object geometry {
  type MapGeometry = com.esri.core.geometry.MapGeometry

  type ProjectionTransformation = com.esri.core.geometry.ProjectionTransformation
  val ProjectionTransformation: com.esri.core.geometry.ProjectionTransformation.type =
    com.esri.core.geometry.ProjectionTransformation
}
