/*
 * Checks setServer and the observer gate around the SetServer event. setServer always returns
 * null, and only one call emits SetServer. The first setServer comes before startObserving and
 * emits nothing. While observing, the first call with a new server emits one event carrying the
 * server map, and an identical second call emits nothing. After stopObserving, a changed server
 * again emits nothing.
 */
package com.melritor.padlet.appsupport

import host.JsHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSupportModuleTest {

  @After
  fun stopApp() {
    stopKoin()
  }

  @Test
  fun changedServerIsEmittedOnceWhileObserved() {
    // Sent twice while observed, so the second, equal server shows that no event repeats; the
    // emitted map holds the same keys in a different order than this input.
    val server = """{"rootHostName":"padlet.test","tenantedDomainSuffix":".padlet.test","apiClientInjectedHeaders":{"X-A":"1"}}"""
    assertEquals(
      listOf(
        """{"get":"PadletAppSupport.APP_SECRET","value":"<APP_SECRET>"}""",
        """{"call":"PadletAppSupport.setServer","return":null}""",
        """{"call":"PadletAppSupport.startObserving","resolve":null}""",
        """{"js":"PadletAppSupport.emit","args":["SetServer",{"rootHostName":"padlet.test","apiClientInjectedHeaders":{"X-A":"1"},"tenantedDomainSuffix":".padlet.test"}]}""",
        """{"call":"PadletAppSupport.setServer","return":null}""",
        """{"call":"PadletAppSupport.setServer","return":null}""",
        """{"call":"PadletAppSupport.stopObserving","resolve":null}""",
        """{"call":"PadletAppSupport.setServer","return":null}""",
      ),
      JsHost.outputOf(
        """{"get":"PadletAppSupport.APP_SECRET"}""",
        """{"call":"PadletAppSupport.setServer","args":[{"rootHostName":"old.test","tenantedDomainSuffix":".old.test"}]}""",
        """{"call":"PadletAppSupport.startObserving"}""",
        """{"call":"PadletAppSupport.setServer","args":[$server]}""",
        """{"call":"PadletAppSupport.setServer","args":[$server]}""",
        """{"call":"PadletAppSupport.stopObserving"}""",
        """{"call":"PadletAppSupport.setServer","args":[{"rootHostName":"new.test","tenantedDomainSuffix":".new.test"}]}""",
      ),
    )
  }
}
