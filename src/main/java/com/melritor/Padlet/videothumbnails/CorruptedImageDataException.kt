/*
 * Exception signalling that thumbnail image data could not be produced for saving.
 */
package com.melritor.padlet.videothumbnails

import expo.modules.kotlin.exception.CodedException

internal class CorruptedImageDataException
  : CodedException("Cannot create image data for saving of the thumbnail of the given video")
