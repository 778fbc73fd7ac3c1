/*
 * Registers the PLAndroidTextEditor view, a React Native text input whose views are TextEditorView
 * instances paired with TextEditorShadowNode. New views start without the multi-line input flag
 * and with a done return key. preventNewLine then lets the text wrap instead of scrolling, and
 * onSelectionChange swaps in a watcher that reports cursor coordinates.
 */
package com.melritor.padlet.texteditor

import android.text.InputType
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.LayoutShadowNode
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.views.text.ReactBaseTextShadowNode
import com.facebook.react.views.text.ReactTextViewManagerCallback
import com.facebook.react.views.textinput.ReactEditText
import com.facebook.react.views.textinput.ReactTextInputManager

@ReactModule(name = TextEditorViewManager.REACT_CLASS)
class TextEditorViewManager : ReactTextInputManager() {
  override fun createViewInstance(context: ThemedReactContext): ReactEditText {
    return TextEditorView(context).apply {
      // Clears only the multi-line bit and keeps every other input type flag.
      inputType = inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE.inv()
      setReturnKeyType("done")
    }
  }

  override fun createShadowNodeInstance(): ReactBaseTextShadowNode {
    return TextEditorShadowNode()
  }

  override fun createShadowNodeInstance(reactTextViewManagerCallback: ReactTextViewManagerCallback?): ReactBaseTextShadowNode {
    return TextEditorShadowNode(reactTextViewManagerCallback)
  }

  /***
   * Installs or removes the watcher that emits selection events with the cursor position.
   */
  @ReactProp(name = "onSelectionChange", defaultBoolean = false)
  override fun setOnSelectionChange(view: ReactEditText?, onSelectionChange: Boolean) {
    if (view == null) return

    // Throws when the view is any other ReactEditText, because setAugmentedSelectionWatcher is
    // called on TextEditorView.
    require(view is TextEditorView) {
      "Expected to find a view of class ${TextEditorView::class.java.simpleName}, got $view instead."
    }

    view.apply {
      if (onSelectionChange) {
        setAugmentedSelectionWatcher(TextEditorSelectionWatcher(view))
      } else {
        setAugmentedSelectionWatcher(null)
      }
    }
  }

  @ReactProp(name = "preventNewLine", defaultBoolean = false)
  fun setPreventNewLine(view: ReactEditText?, preventNewLine: Boolean) {
    // With preventNewLine true the view may show unlimited wrapped lines and does not scroll
    // sideways. False restores a single horizontally scrolling line.
    view?.maxLines = if (preventNewLine) Int.MAX_VALUE else 1
    view?.setHorizontallyScrolling(!preventNewLine)
  }

  override fun getName(): String {
    return REACT_CLASS
  }

  /**
   * Lets React Native find the multiline and preventNewLine setters declared on
   * TextEditorShadowNode.
   */
  override fun getShadowNodeClass(): Class<out LayoutShadowNode> {
    return TextEditorShadowNode::class.java
  }

  companion object {
    const val REACT_CLASS = "PLAndroidTextEditor"
  }
}
