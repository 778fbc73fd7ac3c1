/*
 * Exception signalling that the FilePermissions module could not be obtained.
 */
package com.melritor.padlet.videothumbnails

import expo.modules.kotlin.exception.CodedException

internal class FilePermissionsModuleNotFound
  : CodedException(message = "FilePermissions module not found")
