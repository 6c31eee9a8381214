/*
 * An Arcade expression context variant that carries no fields at all.
 */
package esri.workflow.models.arcade

case class BaseArcadeExpressionContext() extends ArcadeExpressionContext
