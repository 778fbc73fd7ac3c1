/*
 * Inherits FileProvider's content URI sharing unchanged, under a clipboard-specific class.
 */
package com.melritor.padlet.clipboard

import androidx.core.content.FileProvider

internal class ClipboardFileProvider : FileProvider()
