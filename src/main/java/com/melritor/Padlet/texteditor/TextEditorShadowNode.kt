/*
 * Layout-side node for the text editor that records the multiline and preventNewLine props. It
 * uses them to adjust the text input local data it receives before handing that data to the base
 * shadow node.
 */
package com.melritor.padlet.texteditor

import android.text.InputType
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.views.text.ReactTextViewManagerCallback
import com.facebook.react.views.textinput.ReactTextInputLocalData
import com.facebook.react.views.textinput.ReactTextInputShadowNode

@Suppress("unused")
class TextEditorShadowNode(callback: ReactTextViewManagerCallback?) :
  ReactTextInputShadowNode(callback) {
  constructor(): this(null)

  private var isMultiline: Boolean = false
  private var preventNewLine: Boolean = false

  @ReactProp(name = "multiline")
  fun setMultiline(multiline: Boolean) {
    isMultiline = multiline
  }

  @ReactProp(name = "preventNewLine")
  fun setPreventNewLine(preventNewLine: Boolean) {
    this.preventNewLine = preventNewLine
  }

  /**
   * For a single-line input with `preventNewLine` set, the local data is rebuilt from a
   * scratch EditText that has the multi-line input flag added.
   */
  override fun setLocalData(data: Any?) {
    // Anything other than text input local data goes to the base class untouched.
    val localData = data as? ReactTextInputLocalData
    if (localData == null) {
      super.setLocalData(data)
      return
    }

    // Only the single-line preventNewLine case is rewritten. The real view has the multi-line flag
    // cleared, so the scratch copy adds it back while keeping the other values applied from the
    // incoming data.
    if (!isMultiline && preventNewLine) {
      val dummyForEditText = createInternalEditText()
      localData.apply(dummyForEditText)
      dummyForEditText.inputType = dummyForEditText.inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE
      val defaultLocalData = ReactTextInputLocalData(dummyForEditText)
      super.setLocalData(defaultLocalData)
    } else {
      super.setLocalData(data)
    }
  }
}
