/*
 * Checks camera session wiring under Robolectric. Building a session attaches its processor to the
 * image source, applying a lens reports true, and closing the session detaches it. A TextureView
 * output attaches only once its surface exists and detaches on close, and inputs or outputs with a
 * size of 0 or below, or a negative rotation, are refused with exact messages.
 */
package com.belrorix.camerakit

import android.graphics.SurfaceTexture
import android.view.TextureView
import com.belrorix.camerakit.common.Consumer
import com.belrorix.camerakit.lenses.LensesComponent
import java.io.Closeable
import java.util.concurrent.Callable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionsTest {
  /**
   * The Robolectric application, used as the Context for sessions, views and the cache directory.
   */
  private val context = RuntimeEnvironment.getApplication()

  @After
  fun stopApp() = stopKoin()

  /** An image processor that keeps the outputs attached to it, as a session's does. */
  private class Outputs : ImageProcessor {
    val attached = mutableListOf<ImageProcessor.Output>()

    // Adds the output when attached and returns a handle that removes it. A second close finds
    // nothing to remove and leaves the list as it is.
    override fun attachOutput(output: ImageProcessor.Output) = Closeable { attached.remove(output) }.also { attached.add(output) }

    // Inputs and consumers are not tracked; their handles do nothing when closed.
    override fun attachInput(input: ImageProcessor.Input) = Closeable { }

    override fun attachConsumer(consumer: Consumer<*>) = Closeable { }
  }

  /**
   * A lens with empty media, previews, properties and icons; only its facing, group, id and name
   * carry values.
   */
  private val lens = object : LensesComponent.Lens {
    override fun getMedia() = emptySet<Any>()
    override fun getPreviews() = emptySet<Any>()
    override fun getProperties() = emptyMap<Any, Any>()
    override fun getIcons() = emptySet<Any>()
    override fun getFacing() = LensesComponent.Lens.Facing.FRONT
    override fun getGroupId() = "group"
    override fun getId() = "lens-1"
    override fun getName() = "Lens"
  }

  @Test
  fun aSessionAttachesItsImageSourceAndItsLensProcessorAppliesALens() {
    val attachedTo = mutableListOf<Processor>()
    // Records each processor attached to the source and removes it when that attachment's handle
    // is closed.
    val source = Source { processor -> attachedTo.add(processor); Closeable { attachedTo.remove(processor) } }
    val session = newBuilder(context, null).apiToken("token-1").imageProcessorSource(source).build()
    // Building the session alone attaches its processor to the source, once.
    assertEquals(listOf<Processor>(session.processor), attachedTo)

    val results = mutableListOf<Boolean>()
    // The next assertion expects the callback to have run by the time applyLensAsync returns.
    session.lenses.getProcessor().applyLensAsync(lens, LensesComponent.Lens.Extras.Empty) { results.add(it) }
    assertEquals(listOf(true), results)

    session.close()
    // Closing the session closed the handle the source returned.
    assertTrue(attachedTo.isEmpty())
  }

  @Test
  fun aTextureViewsOutputIsAttachedWhileItsSurfaceExistsAndDetachedOnClose() {
    val processor = Outputs()
    val view = TextureView(context)
    // Connecting only watches the view; nothing is attached until its surface exists.
    val handle = processor.connectOutput(view)
    assertTrue(processor.attached.isEmpty())
    // The system makes the view's surface once the view is drawn.
    view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 320, 240)
    // The output attached for the view is a preview.
    assertEquals(ImageProcessor.Output.Purpose.PREVIEW, processor.attached.single().purpose)
    handle.close()
    // A second close must neither throw nor disturb the list.
    handle.close()
    assertTrue(processor.attached.isEmpty())
  }

  @Test
  fun framesAndRecordingsWithoutASizeAreRefused() {
    val texture = SurfaceTexture(false)
    // Both field-of-view arguments share this one callable returning 60.
    val fieldOfView = Callable { 60f }
    // Width 0 is rejected, and the message quotes the value.
    assertEquals("Expected width to be greater than 0 but got: 0",
      assertThrows(IllegalArgumentException::class.java) { inputFrom(texture, 0, 480, 0, false, fieldOfView, fieldOfView) }.message)
    // Rotation may be 0 but not negative.
    assertEquals("Expected rotationDegrees to be equal or greater than 0 but got: -90",
      assertThrows(IllegalArgumentException::class.java) { inputFrom(texture, 640, 480, -90, false, fieldOfView, fieldOfView) }.message)
    // toBitmap checks its height as well as its width.
    assertEquals("Expected height to be greater than 0 but got: -1",
      assertThrows(IllegalArgumentException::class.java) { Outputs().toBitmap(640, -1) }.message)
    // A recording to a file in the cache directory is refused for width 0.
    assertEquals("Expected width to be greater than 0 but got: 0",
      assertThrows(IllegalArgumentException::class.java) { Outputs().connectOutput(context.cacheDir.resolve("clip.mp4"), 0, 720, false) }.message)
  }
}
