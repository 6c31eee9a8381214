/*
 * Stores Play's injector in a static field when instantiated, so code outside injection can reach
 * it.
 */
package esri.workflow.utils.inject

import javax.inject.{Inject, Singleton}
import play.api.inject.Injector

@Singleton
class GlobalContext @Inject()(playInjector: Injector) {
  GlobalContext.injectorRef = playInjector
}

object GlobalContext {

  /**
   * This is null until a GlobalContext is constructed; Providers binds it eagerly so the field is
   * set at startup.
   */
  private var injectorRef: Injector = _

  /** Returns the application's injector */
  def injector: Injector = injectorRef

}
