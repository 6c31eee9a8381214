package esri.workflow.models.rest

/**
 * An extended property definition whose values may be limited by a coded value or range domain.
 */
trait ExtendedPropertyDefinitionDomain[+A] extends ExtendedPropertyDefinition[A] {

  val domain: Option[ExtendedPropertyDomain]

}
