/*
 * Output form of a thumbnail, passed from and to JavaScript by these strings.
 */
package com.melritor.padlet.videothumbnails

import expo.modules.kotlin.types.Enumerable

enum class VideoThumbnailsUriType(val value: String) : Enumerable {
  FILE("file"),
  DATA("data")
}
