/*
 * Coded exception for when data cannot be read from a share intent.
 */
package com.melritor.padlet.shareextension

import expo.modules.kotlin.exception.CodedException

class FailedToGetDataException : CodedException("Failed to get data from the share intent.")
