/*
 * Fills the shared QuickActionsSingleton when the React activity is created. It records the
 * per-activity shortcut limit reported by ShortcutManager. It also converts the launching intent
 * into the launch action, so later readers of the singleton see both values.
 */
package expo.modules.quickactions

import android.app.Activity
import android.content.Context
import android.content.pm.ShortcutManager
import android.os.Bundle
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * Records the shortcut limit and the shortcut from the start intent when the activity is created.
 */
class QuickActionsReactActivityLifecycleListener(activityContext: Context) :
    ReactActivityLifecycleListener {

  override fun onCreate(activity: Activity?, bundle: Bundle?) {
    super.onCreate(activity, bundle)

    // Activity is created, check how many shortcuts it supports per activity
    activity?.applicationContext?.let {
      // Looked up through the application context. The result is cast directly to ShortcutManager.
      val shortcutManager = it.getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
      QuickActionsSingleton.maxCount = shortcutManager.maxShortcutCountPerActivity
    }

    // The intent is always passed to the conversion when present, and launchAction takes whatever
    // it returns, replacing any earlier value.
    activity?.intent?.let {
      // Then check the shortcut pressed
      QuickActionsSingleton.launchAction = ExpoQuickActionsModule.convertShortcutIntent(it)
    }
  }
}
