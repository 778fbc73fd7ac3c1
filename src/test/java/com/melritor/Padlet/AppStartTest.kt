/*
 * Checks a cold start from the launcher entry inside Robolectric. One start command goes to
 * JsHost. The test then checks three things: Koin's global context holds the application as its
 * Context, Sentry is enabled, and JsHost's output shows the expected start sequence. In that
 * sequence the launch activity finishes, MainActivity starts once and runs the "main" JS app, and
 * the launch activity finishes again for the repeated tap.
 */
package com.melritor.Padlet

import android.content.Context
import host.JsHost
import io.sentry.Sentry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

  @After
  fun stopApp() {
    // Stops the global Koin context after each test so that the next test's app start can start
    // Koin again; starting a global context that is already running throws.
    stopKoin()
  }

  @Test
  fun launcherStartsMainActivityOnceAndMainRuns() {
    val out = ArrayList<String>()
    // The app starts from its launcher entry; then the launcher is tapped again.
    JsHost { out.add(it) }.run(listOf(
      """{"start":{"action":"android.intent.action.MAIN","categories":["android.intent.category.LAUNCHER"]}}"""
    ))

    val app = RuntimeEnvironment.getApplication()
    // assertSame demands the very Robolectric application instance, not just an equal Context.
    assertSame(app, GlobalContext.get().get<Context>())
    assertTrue(Sentry.isEnabled())
    // The second LaunchActivity line has no started MainActivity before it, so the repeated
    // launcher tap finishes without starting MainActivity a second time.
    assertEquals(
      listOf(
        """{"activity":"com.melritor.Padlet.LaunchActivity","finishing":true}""",
        """{"started":{"component":"com.melritor.Padlet/.MainActivity"}}""",
        """{"activity":"com.melritor.Padlet.MainActivity","finishing":false}""",
        """{"js":"AppRegistry.runApplication","args":["main",{"rootTag":N}]}""",
        """{"activity":"com.melritor.Padlet.LaunchActivity","finishing":true}""",
      ),
      // Root view tags count up across the tests of one run.
      out.map { it.replace(Regex(""""rootTag":\d+"""), """"rootTag":N""") },
    )
  }
}
