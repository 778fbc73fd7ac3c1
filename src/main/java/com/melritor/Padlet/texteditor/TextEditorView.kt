package com.melritor.padlet.texteditor

import android.content.Context
import com.facebook.react.views.textinput.ReactEditText

/**
 * The editor's text input: besides React Native's own selection handling, it tells one
 * AugmentedSelectionWatcher of each selection change.
 */
class TextEditorView(context: Context) : ReactEditText(context) {
  private var augmentedSelectionWatcher: AugmentedSelectionWatcher? = null

  fun setAugmentedSelectionWatcher(watcher: AugmentedSelectionWatcher?) {
    augmentedSelectionWatcher = watcher
  }

  override fun onSelectionChanged(selStart: Int, selEnd: Int) {
    super.onSelectionChanged(selStart, selEnd)
    augmentedSelectionWatcher?.onSelectionChanged(selStart, selEnd, false)
  }
}
