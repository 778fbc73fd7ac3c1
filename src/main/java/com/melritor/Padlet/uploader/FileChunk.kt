/*
 * Holds one chunk of file bytes with its position and inclusive range.
 */
package com.melritor.padlet.uploader

internal class FileChunk(
    val index: Int,
    val startOffset: Long,
    val data: ByteArray,
) {
    val endOffsetInclusive: Long = startOffset + data.size - 1

    private val size: Int = data.size
}
