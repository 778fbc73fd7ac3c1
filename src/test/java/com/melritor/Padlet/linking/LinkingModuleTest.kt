/*
 * Checks that openURL starts a VIEW intent for the URL and rejects while no activity handles it.
 * The first call rejects with ActivityNotFound, naming the action. A browser activity is then
 * installed for the BROWSABLE and DEFAULT categories and the http and https schemes. The same call
 * then resolves null, and the started intent carries the action and the URL.
 */
package com.melritor.padlet.linking

import host.JsHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkingModuleTest {

  @After
  fun stopApp() {
    stopKoin()
  }

  @Test
  fun openURLStartsTheBrowsableViewAndRejectsWithoutAnApp() {
    assertEquals(
      listOf(
        """{"call":"Linking.openURL","reject":{"code":"ActivityNotFound","message":"android.intent.action.VIEW"}}""",
        """{"installed":"org.example.browser/.Browser"}""",
        """{"call":"Linking.openURL","resolve":null}""",
        """{"started":{"action":"android.intent.action.VIEW","data":"https://padlet.test/x"}}""",
      ),
      JsHost.outputOf(
        """{"call":"Linking.openURL","args":["https://padlet.test/x"]}""",
        """{"installActivity":{"component":"org.example.browser/.Browser","action":"android.intent.action.VIEW","categories":["android.intent.category.BROWSABLE","android.intent.category.DEFAULT"],"schemes":["http","https"]}}""",
        """{"call":"Linking.openURL","args":["https://padlet.test/x"]}""",
      ),
    )
  }
}
