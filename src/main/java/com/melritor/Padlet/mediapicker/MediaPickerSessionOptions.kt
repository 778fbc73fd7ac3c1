/*
 * Models a pick as either camera capture or library picking, and gives both one
 * mediaLibraryOptions so shared code needs no type check.
 */
package com.melritor.padlet.mediapicker

import com.melritor.padlet.mediapicker.models.CameraOptions
import com.melritor.padlet.mediapicker.models.MediaLibraryOptions

sealed class MediaPickerSessionOptions {
  data class Camera(val options: CameraOptions) : MediaPickerSessionOptions() {
    /**
     * Camera mode reads its library options from inside CameraOptions.
     */
    override val mediaLibraryOptions: MediaLibraryOptions = options.libraryOptions
  }
  data class Library(val options: MediaLibraryOptions) : MediaPickerSessionOptions() {
    override val mediaLibraryOptions: MediaLibraryOptions = options
  }

  abstract val mediaLibraryOptions: MediaLibraryOptions


}
