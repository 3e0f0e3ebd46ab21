/*
 * Stand-in for the Expo runtime (a host program): what a module sees of its app. The host hands
 * in the context, the current activity and where the modules' events go.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
  val onEvent: (name: String, body: Map<String, Any?>?) -> Unit,
)
