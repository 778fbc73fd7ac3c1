/*
 * Round-trips serializable types through the React Native coders. decode builds a ReactDecoder for
 * the value and the serializer's descriptor. encode runs a ReactEncoder, then converts its
 * reactValue to bridge values with DefaultReactFactory. The types above the test class cover a
 * sealed class tagged under its own key with a child inlined into its map, an optional key, a
 * free-form ReactValue, tuples and an object. A decode error is turned into a promise rejection
 * through rejectReactError.
 */
package com.melritor.padlet.foundation.serialization

import android.app.Application
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.melritor.padlet.foundation.promise.rejectReactError
import com.melritor.padlet.foundation.serialization.annotations.ReactClassDiscriminator
import com.melritor.padlet.foundation.serialization.annotations.ReactNestedInline
import com.melritor.padlet.foundation.serialization.annotations.ReactUndefined
import com.melritor.padlet.foundation.serialization.decoding.ReactDecoder
import com.melritor.padlet.foundation.serialization.encoding.ReactEncoder
import com.melritor.padlet.foundation.serialization.utilities.Tuple
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Shaped like the uploader's NativeModel: a sealed class tagged under its own key. */
@ReactClassDiscriminator("nativeType")
@Serializable
sealed class Model {
  /**
   * Tagged as file under nativeType; FileInfo's keys sit beside part in the same map instead of
   * under a file key.
   */
  @Serializable
  @SerialName("file")
  data class File(@ReactNestedInline val file: FileInfo, val part: Int) : Model()
}

@Serializable
data class FileInfo(val name: String, val size: Long)

/** Shaped like the uploader's NativeRequestInit: optional keys may be left out by JavaScript. */
@Serializable
data class RequestInit(val requestId: String, @ReactUndefined val method: String?, val observe: Boolean)

/**
 * data takes any JavaScript value, including maps and arrays.
 */
@Serializable
data class Event(val data: ReactValue)

/**
 * A type with no properties, which decodes from an empty map.
 */
@Serializable
object Marker

/** The coder needs React Native's maps, not the app: a plain Application is enough. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReactCoderTest {

  private fun <T> decode(value: Any?, serializer: KSerializer<T>): T =
    ReactDecoder.for_(value, serializer.descriptor).decodeSerializableValue(serializer)

  /**
   * The encoder collects the value into reactValue, which is then turned into bridge maps and
   * arrays.
   */
  private fun <T> encode(value: T, serializer: KSerializer<T>): Any? =
    ReactEncoder(serializer.descriptor, DefaultReactFactory).run {
      encodeSerializableValue(serializer, value)
      reactValue.toNativeValue(DefaultReactFactory)
    }

  @Test
  fun sealedClassWithNestedInlineChildRoundTrips() {
    // size arrives as the JavaScript number 1234.0 and decodes to the Long 1234.
    val map = JavaOnlyMap.of("nativeType", "file", "name", "a.png", "size", 1234.0, "part", 2)

    val model = decode(map, serializer<Model>())

    assertEquals(Model.File(FileInfo("a.png", 1234L), 2), model)
    // A Long leaves as a JavaScript number, whole even past the Int range.
    assertEquals(
      mapOf("nativeType" to "file", "name" to "a.png", "size" to 3_000_000_000.0, "part" to 2.0),
      (encode(Model.File(FileInfo("a.png", 3_000_000_000L), 2), serializer<Model>()) as ReadableMap).toHashMap(),
    )
  }

  @Test
  fun undefinedKeyDecodesAsNullAndIsLeftOutOnEncode() {
    // method is absent from the map.
    val request = decode(JavaOnlyMap.of("requestId", "r1", "observe", true), serializer<RequestInit>())

    assertEquals(RequestInit("r1", null, true), request)
    // Encoding leaves the null method out instead of writing a null.
    assertEquals(
      mapOf("requestId" to "r1", "observe" to true),
      (encode(request, serializer<RequestInit>()) as ReadableMap).toHashMap(),
    )
  }

  @Test
  fun missingRequiredKeyRejectsWithTheCodersError() {
    // observe is missing and not marked ReactUndefined, so decoding throws.
    val error = assertThrows(ReactNoValueForKeyError::class.java) {
      decode(JavaOnlyMap.of("requestId", "r1"), serializer<RequestInit>())
    }
    var rejection: ReadableMap? = null
    // The reject callback receives the error map as its first argument.
    PromiseImpl({ }, { rejection = it[0] as ReadableMap }).rejectReactError(error)

    // The rejection carries code missing_key, the error's own message and NativeSerializationError
    // as the userInfo name.
    assertEquals("missing_key", rejection!!.getString("code"))
    assertEquals(error.message, rejection!!.getString("message"))
    assertEquals("NativeSerializationError", rejection!!.getMap("userInfo")!!.getString("name"))
  }

  @Test
  fun listInsideAReactValueRoundTrips() {
    // A list nested inside the free-form value comes back as a list of doubles.
    val map = JavaOnlyMap.of("data", JavaOnlyMap.of("k", JavaOnlyArray.of(1.0, 2.0)))

    val event = decode(map, serializer<Event>())

    assertEquals(mapOf("data" to mapOf("k" to listOf(1.0, 2.0))), (encode(event, serializer<Event>()) as ReadableMap).toHashMap())
  }

  @Test
  fun formDataTuplesRoundTripAsTwoElementArrays() {
    // Each Tuple travels as a two-element array.
    val array = JavaOnlyArray.of(JavaOnlyArray.of("title", "hello"), JavaOnlyArray.of("note", "world"))
    val serializer = serializer<List<Tuple<String, String>>>()

    val formData = decode(array, serializer)

    assertEquals(listOf(Tuple("title", "hello"), Tuple("note", "world")), formData)
    assertEquals(listOf(listOf("title", "hello"), listOf("note", "world")), (encode(formData, serializer) as ReadableArray).toArrayList())
  }

  @Test
  fun sameDecodeBehavesTheSameEachTime() {
    // A string cannot decode as Marker, and it fails the same way on the second try; an empty map
    // decodes to Marker twice.
    repeat(2) {
      assertThrows(SerializationException::class.java) { decode("not an object", serializer<Marker>()) }
    }
    repeat(2) { assertEquals(Marker, decode(Arguments.createMap(), serializer<Marker>())) }
  }
}
