/*
 * Stand-in for the Expo runtime (a host program): the base class of a native module. The host
 * sets appContext before it reads definition().
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.onEvent(name, body)
  }
}
