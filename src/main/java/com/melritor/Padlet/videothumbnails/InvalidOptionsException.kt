/*
 * Exception for rejected options; the given detail follows the "Invalid options:" prefix.
 */
package com.melritor.padlet.videothumbnails

import expo.modules.kotlin.exception.CodedException

internal class InvalidOptionsException(message: String)
  : CodedException(message = "Invalid options: $message")
