/*
 * Declares a FileProvider subclass with no behaviour of its own.
 */
package com.melritor.padlet.mediapicker

import androidx.core.content.FileProvider

public class MediaPickerProvider : FileProvider()
