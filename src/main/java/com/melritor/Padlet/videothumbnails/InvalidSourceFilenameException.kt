/*
 * Exception signalling that the video source URI was not accepted.
 */
package com.melritor.padlet.videothumbnails

import expo.modules.kotlin.exception.CodedException

internal class InvalidSourceFilenameException
  : CodedException(message = "Invalid source URI")
