/*
 * A process-wide singleton module holding the launch shortcut and the shortcut limit, both null
 * until the activity is created.
 */
package expo.modules.quickactions

import expo.modules.core.interfaces.SingletonModule

object QuickActionsSingleton : SingletonModule {
  override fun getName(): String = "QuickActions"

  var launchAction: ActionObject? = null
  var maxCount: Number? = null
}
