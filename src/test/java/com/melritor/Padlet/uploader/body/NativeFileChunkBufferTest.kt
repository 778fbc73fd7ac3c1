/*
 * Checks that the chunk buffer returns complete byte ranges from a content URI. The stream given
 * here reads at most 3 bytes and skips at most 2 per call, so single reads or skips cannot be
 * relied on.
 */
package com.melritor.padlet.uploader.body

import android.net.Uri
import java.io.ByteArrayInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeFileChunkBufferTest {

  @After
  fun stopApp() {
    stopKoin()
  }

  @Test
  fun chunksAreReadWholeFromAStreamThatSkipsAndReadsAFewBytesAtATime() {
    val uri = Uri.parse("content://org.example.pipe/file")
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    // Robolectric's shadow resolver asks this supplier for each stream it opens, so every open
    // starts at byte 0.
    shadowOf(resolver).registerInputStreamSupplier(uri) {
      object : ByteArrayInputStream("0123456789abcdefghij".toByteArray()) {
        /**
         * A read returns at most 3 bytes even when more are asked for.
         */
        override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 3))
        override fun skip(n: Long) = super.skip(minOf(n, 2))
      }
    }
    val buffer = NativeFileChunkBuffer(uri, resolver)
    // Bytes 4 to 11 of the 20-character text take skips of 2 and 2, then reads of 3, 3 and 2.
    assertEquals("456789ab", String(buffer.readBlobData(4, 8)))
    // Bytes 13 to 19 run to the end of the data: 7 bytes, "defghij".
    assertEquals("defghij", String(buffer.readBlobData(13, 7)))
  }
}
