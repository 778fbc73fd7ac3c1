package com.melritor.padlet.texteditor

/**
 * A listener that receives selection changes of an EditText (a TextInput).
 */
interface AugmentedSelectionWatcher {
  /**
   * @param start Selection start (may be greater than [end] if the selection is reversed)
   * @param end Selection end
   * @param force Whether the listener should emit an event even if the selection
   *              hasn't changed.
   */
  fun onSelectionChanged(start: Int, end: Int, force: Boolean)
}
