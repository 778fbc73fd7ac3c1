package com.melritor.padlet.audio

import androidx.core.content.FileProvider

/**
 * A [FileProvider] used to share recorded audio files.
 */
class AudioFileProvider() : FileProvider()
