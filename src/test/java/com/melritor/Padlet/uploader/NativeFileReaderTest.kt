/*
 * Checks, through the script host, that constructFile describes a content URI as a file object
 * with name, size, type, uri and nativeType file. readFile, given that same object with start 6
 * and length 6, resolves with a blob descriptor naming the range; the answer holds no read bytes.
 */
package com.melritor.padlet.uploader

import host.JsHost
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeFileReaderTest {

  @After
  fun stopApp() {
    stopKoin()
  }

  @Test
  fun aFileIsDescribedAndItsOwnDescriptionIsSlicedIntoABlob() {
    val note = Files.createTempDirectory("reader").resolve("note.txt").toFile().apply { writeText("hello native fetch") }
    val uri = "content://org.example.documents/media_picker/documents/note.txt"
    // size 18 is the byte length of the text written above.
    val file = """{"name":"note.txt","size":18,"type":"text/plain","uri":"$uri","nativeType":"file"}"""
    val output = JsHost.outputOf(
      """{"document":"$note"}""",
      """{"call":"PLNativeFileReader.constructFile","args":["$uri"]}""",
      """{"call":"PLNativeFileReader.readFile","args":[$file,6,6]}""",
    )
    // drop(1) removes the one line printed ahead of the two answers.
    assertEquals(
      listOf(
        """{"call":"PLNativeFileReader.constructFile","resolve":$file}""",
        """{"call":"PLNativeFileReader.readFile","resolve":{"length":6,"uri":"$uri","nativeType":"blob","startByte":6}}""",
      ),
      output.drop(1),
    )
    note.parentFile!!.deleteRecursively()
  }
}
