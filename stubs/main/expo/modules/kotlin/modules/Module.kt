// Stand-in for Expo's Module (expo-modules-core): the host gives it an AppContext, reads its
// definition and receives what it sends with sendEvent.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.onEvent(name, body)
}
