/*
 * Pairs a priority's name with its integer rank, one per lookup entry.
 */
package esri.workflow.utils

/**
 * When a name or rank has no match, the lowest-ranked entry is the fallback.
 */
case class Priority(name: String, rank: Int)
