/*
 * Turns raw EditText selection changes into TextEditorSelectionEvent dispatches and adds the
 * on-screen position of the selection start. It remembers the last normalized range so that a
 * repeated identical range is skipped unless forced.
 */
package com.melritor.padlet.texteditor

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.views.textinput.ReactEditText

class TextEditorSelectionWatcher(private val editText: ReactEditText) : AugmentedSelectionWatcher {
  private var previousSelectionStart: Int? = null
  private var previousSelectionEnd: Int? = null

  /**
   * Resolved once at construction, and requireNotNull throws if the view's tag has no dispatcher.
   */
  private val eventDispatcher =
    requireNotNull(getEventDispatcher(UIManagerHelper.getReactContext(editText), editText))

  override fun onSelectionChanged(start: Int, end: Int, force: Boolean) {
    // A reversed selection such as start 7, end 3 is normalized to 3..7.
    val mappedStart = minOf(start, end)
    val mappedEnd = maxOf(start, end)
    if (!force && previousSelectionStart == mappedStart && previousSelectionEnd == mappedEnd) return

    // No event is dispatched while the view has no layout.
    editText.layout?.let { layout ->
      val cursorX = layout.getPrimaryHorizontal(mappedStart)
      val line = layout.getLineForOffset(mappedStart)
      // Ascent is negative, so a baseline of 40 with an ascent of -30 gives 10, the top of the
      // cursor's line.
      val cursorY = (layout.getLineBaseline(line) + layout.getLineAscent(line)).toFloat()

      eventDispatcher.dispatchEvent(
        TextEditorSelectionEvent(
          editText.id,
          selectionStart = mappedStart,
          selectionEnd = mappedEnd,
          cursorPosX=  PixelUtil.toDIPFromPixel(cursorX).toDouble(),
          cursorPosY = PixelUtil.toDIPFromPixel(cursorY).toDouble()
        )
      )
    }

    // Stored even when no event was sent for lack of layout, so the same range later is skipped
    // unless force is true.
    previousSelectionStart = mappedStart
    previousSelectionEnd = mappedEnd
  }

  private companion object {
    fun getEventDispatcher(reactContext: ReactContext, editText: ReactEditText): EventDispatcher? =
      UIManagerHelper.getEventDispatcherForReactTag(reactContext, editText.id)
  }
}
