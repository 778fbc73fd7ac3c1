/*
 * The entry of `./run`: boots the app under Robolectric and plays the JavaScript side (JsHost) with
 * the lines of the file named by the system property run.input, or of standard input.
 */
package host

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunScript {
  @Test
  fun run() {
    val input = System.getProperty("run.input")
    val lines = if (input.isNullOrEmpty()) System.`in`.bufferedReader().readLines() else File(input).readLines()
    val stdout = System.out
    System.setOut(System.err)
    try {
      JsHost { stdout.println(it); stdout.flush() }.run(lines)
    } finally {
      System.setOut(stdout)
    }
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore().run(RunScript::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
