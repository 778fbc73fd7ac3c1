/*
 * Names the four corners an attribution can align to, each with the string value it is exchanged
 * as.
 */
package com.melritor.padlet.camera

import expo.modules.kotlin.types.Enumerable

enum class SnapAttributionAlignment(val value: String) : Enumerable {
  TOP_START("top-start"),
  TOP_END("top-end"),
  BOTTOM_START("bottom-start"),
  BOTTOM_END("bottom-end");

  /**
   * Each constant is exactly one of top or bottom and one of start or end.
   */
  val isTop
    get() = this == TOP_START || this == TOP_END

  val isBottom
    get() = this == BOTTOM_START || this == BOTTOM_END

  val isEnd
    get() = this == TOP_END || this == BOTTOM_END

  val isStart
    get() = this == TOP_START || this == BOTTOM_START
}
