package esri.workflow

/**
 * Declares no members.
 */
package object exceptions {

}
