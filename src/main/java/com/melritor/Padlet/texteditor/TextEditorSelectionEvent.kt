/*
 * Carries a selection range and cursor position to JavaScript as the topSelectionChange event for
 * the view given by viewId.
 */
package com.melritor.padlet.texteditor

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter

class TextEditorSelectionEvent(
    viewId: Int,
    private val selectionStart: Int,
    private val selectionEnd: Int,
    private val cursorPosX: Double,
    private val cursorPosY: Double
) : Event<TextEditorSelectionEvent>(viewId) {
  override fun getEventName() = "topSelectionChange"

  override fun dispatch(rctEventEmitter: RCTEventEmitter) {
    rctEventEmitter.receiveEvent(viewTag, eventName, serializeEventData())
  }

  /**
   * Builds {selection: {cursorPosition: {x, y}, end, start}}. The coordinates are passed through
   * unchanged, so callers must supply them in the unit JavaScript expects.
   */
  private fun serializeEventData(): WritableMap = Arguments.createMap().apply {
    val selectionPayload = Arguments.createMap().also {
      val cursorPosition = Arguments.createMap().apply {
        putDouble("x", cursorPosX)
        putDouble("y", cursorPosY)
      }
      it.putMap("cursorPosition", cursorPosition)
      it.putInt("end", selectionEnd)
      it.putInt("start", selectionStart)
    }
    putMap("selection", selectionPayload)
  }
}
