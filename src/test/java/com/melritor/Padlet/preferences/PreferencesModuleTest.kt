/*
 * Checks, through the script host, that preference writes are queued per file. A read of key k
 * returns null until finalize runs for the null file. After that it returns "v". The write to
 * "other" stays unseen because that file is never finalized. A delete followed by finalize makes
 * reads null again, and the key is gone from the stored SharedPreferences file named
 * app_preferences.
 */
package com.melritor.padlet.preferences

import host.JsHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesModuleTest {

  @After
  fun stopApp() {
    // Koin keeps one global context, so it is stopped after each test; the next test can then
    // start the app again instead of failing on a context that is already started.
    stopKoin()
  }

  @Test
  fun queuedWritesShowOnlyAfterFinalizeOfTheirFile() {
    // The filter keeps only the four getString answers, in call order. Requests to other methods
    // and their replies drop out.
    val out = JsHost.outputOf(
      """{"call":"Preferences.setString","args":[null,"k","v"]}""",
      """{"call":"Preferences.setString","args":["other","k","w"]}""",
      """{"call":"Preferences.getString","args":[null,"k"]}""",
      """{"call":"Preferences.finalize","args":[null]}""",
      """{"call":"Preferences.getString","args":[null,"k"]}""",
      """{"call":"Preferences.getString","args":["other","k"]}""",
      """{"call":"Preferences.deleteValue","args":[null,"k"]}""",
      """{"call":"Preferences.finalize","args":[null]}""",
      """{"call":"Preferences.getString","args":[null,"k"]}""",
    ).filter { it.contains("getString") }

    assertEquals(
      listOf(
        """{"call":"Preferences.getString","return":null}""",
        """{"call":"Preferences.getString","return":"v"}""",
        """{"call":"Preferences.getString","return":null}""",
        """{"call":"Preferences.getString","return":null}""",
      ),
      out,
    )
    // Mode 0 is Context.MODE_PRIVATE. The check reads the real file, so the finalized delete must
    // reach disk, not only the module's reads.
    val stored = RuntimeEnvironment.getApplication().getSharedPreferences("app_preferences", 0)
    assertEquals(false, stored.contains("k"))
  }
}
