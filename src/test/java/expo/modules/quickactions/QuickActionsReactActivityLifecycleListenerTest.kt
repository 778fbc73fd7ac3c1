/*
 * Checks that launching MainActivity with a quick-action shortcut intent sets the module's initial
 * action. Read before the launch, it is null. Afterwards it holds the shortcut's id and title,
 * with icon, params and subtitle null.
 */
package expo.modules.quickactions

import android.content.pm.ShortcutManager
import host.JsHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QuickActionsReactActivityLifecycleListenerTest {

  @After
  fun stopApp() {
    stopKoin()
  }

  @Test
  fun shortcutIntentBecomesTheLaunchAction() {
    // filter drops every line except the get records, such as the started activity's line.
    val out = JsHost.outputOf(
      """{"get":"ExpoQuickActions.initial"}""",
      """{"start":{"action":"expo.modules.quickactions.SHORTCUT","component":"com.melritor.Padlet/.MainActivity","extras":{"shortcut_data":{"id":"new-post","title":"New post"}}}}""",
      """{"get":"ExpoQuickActions.initial"}""",
    ).filter { it.startsWith("""{"get"""") }

    assertEquals(
      listOf(
        """{"get":"ExpoQuickActions.initial","value":null}""",
        """{"get":"ExpoQuickActions.initial","value":{"icon":null,"id":"new-post","title":"New post","params":null,"subtitle":null}}""",
      ),
      out,
    )
    val shortcutManager = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager::class.java)
    // The singleton's maxCount must equal the per-activity shortcut limit that the platform's
    // ShortcutManager reports.
    assertEquals(shortcutManager.maxShortcutCountPerActivity, QuickActionsSingleton.maxCount)
  }
}
