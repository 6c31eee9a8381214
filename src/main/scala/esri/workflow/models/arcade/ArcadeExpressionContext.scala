/*
 * Common supertype for the context values an expression carries.
 */
package esri.workflow.models.arcade

trait ArcadeExpressionContext
