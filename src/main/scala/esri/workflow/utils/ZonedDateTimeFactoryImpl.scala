/*
 * Concrete class bound to ZonedDateTimeFactory; both now methods come from the trait.
 */
package esri.workflow.utils

class ZonedDateTimeFactoryImpl extends ZonedDateTimeFactory
