/*
 * Exception signalling that a thumbnail-related file could not be read.
 */
package com.melritor.padlet.videothumbnails

import expo.modules.kotlin.exception.CodedException

internal class ThumbnailFileException
  : CodedException(message = "Can't read file")
