/*
 * Exposes a measureText function to JavaScript that returns a string's pixel width and line height
 * for a font family and size. Typefaces are looked up once per family and style through React
 * Native's font manager and then reused from a map.
 */
package com.melritor.padlet.textmeasurement

import android.graphics.Paint
import android.graphics.Typeface

import com.facebook.react.views.text.ReactFontManager

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class TextMeasurementModule : Module() {
  // Cache for typeface creation
  private val typefaceCache = mutableMapOf<TypefaceIdentifier, Typeface>()

  private data class TypefaceIdentifier(
    val name: String,
    val style: Int
  )

  private fun getTypeface(name: String, style: Int): Typeface {
    val identifier = TypefaceIdentifier(name, style)
    return typefaceCache.getOrPut(identifier) {
      // Use React Native's ReactFontManager to find custom fonts
      val fontManager = ReactFontManager.getInstance()
      // Needs an attached React context, because requireNotNull throws when a typeface is first
      // requested without one.
      fontManager.getTypeface(name, style, requireNotNull(appContext.reactContext).assets)
    }
  }

  override fun definition() =
    ModuleDefinition {
      Name("TextMeasurement")

      Function("measureText") { text: String, options: TextMeasurementOptions ->

        val typeface = getTypeface(options.fontFamily, Typeface.NORMAL)

        val paint =
          Paint().apply {
            this.typeface = typeface
            this.textSize = options.fontSize
          }

        val width = paint.measureText(text)
        // Height is the font's full top-to-bottom extent, so it is the same for any text,
        // including an empty string.
        val height = paint.fontMetrics.bottom - paint.fontMetrics.top

        mapOf("width" to width, "height" to height)
      }
    }
}
