/*
 * Drives the app-index module through JsHost's JSON calls and then checks Firebase's state. Each
 * added note is indexed under its URL and starts a view action. A delete by URL drops only that
 * index entry, and deleteAllIndexes empties the index.
 */
package com.melritor.RNAppIndex

import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.FirebaseUserActions
import host.JsHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RNAppIndexTest {

  /**
   * Koin's global context must be stopped after each test so that the next test's app can start it
   * again.
   */
  @After
  fun stopApp() {
    stopKoin()
  }

  @Test
  fun indexedNotesAreAddedViewedAndRemoved() {
    val context = RuntimeEnvironment.getApplication()
    JsHost.outputOf(
      """{"call":"RNAppIndex.addIndex","args":["Note","https://padlet.test/n/1","Hello"]}""",
      """{"call":"RNAppIndex.addIndex","args":["Other","https://padlet.test/n/2","World"]}""",
      """{"call":"RNAppIndex.deleteIndexForKey","args":["https://padlet.test/n/1"]}""",
    )
    assertEquals(listOf("https://padlet.test/n/2"), FirebaseAppIndex.getInstance(context).indexed.keys.toList())
    // Deleting the first note's index does not take back its started view action. takeLast(2)
    // looks only at the two actions this test started, in call order.
    assertEquals(
      "[ViewAction{name=Note, url=https://padlet.test/n/1}, ViewAction{name=Other, url=https://padlet.test/n/2}]",
      FirebaseUserActions.getInstance(context).started.takeLast(2).toString(),
    )

    JsHost.outputOf("""{"call":"RNAppIndex.deleteAllIndexes"}""")
    assertEquals(emptyMap<String, Any>(), FirebaseAppIndex.getInstance(context).indexed)
  }
}
