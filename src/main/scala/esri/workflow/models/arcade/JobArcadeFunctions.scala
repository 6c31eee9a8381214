/*
 * Arcade functions for a job, plus methods returning a set with another diagram or progress
 * records.
 */
package esri.workflow.models.arcade

import esri.workflow.models.da.diagram.Diagram
import esri.workflow.utils.LatestJobProgressRecords

trait JobArcadeFunctions extends ArcadeFunctions {
  def withDiagram(d: Diagram): JobArcadeFunctions

  def withJobProgressRecords(r: LatestJobProgressRecords): JobArcadeFunctions
}
