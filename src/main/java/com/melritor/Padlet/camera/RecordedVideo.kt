/*
 * Holds a recorded video as an ordered list of segments, each a URI with a length in seconds.
 * toMap turns the video into nested maps keyed "segments", "uri" and "duration". toFileSegment
 * turns one segment into a File with an optional Duration.
 */
package com.melritor.padlet.camera

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import android.net.Uri
import androidx.core.net.toFile
import java.io.File
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class RecordedVideo(
    @Field
    var segments: List<Segment> = listOf()
) : Record {

    fun toMap(): Map<String, Any> {
        return mapOf(
            "segments" to segments.map { it.toMap() }
        )
    }

    class Segment(
        @Field
        val uri: Uri,
        @Field(key = "duration")
        var duration: Double,
    ) : Record {
        fun toMap(): Map<String, Any> {
            return mapOf(
                "uri" to uri,
                "duration" to duration,
            )
        }

        // A non-positive duration means the length is unknown.
        fun toFileSegment(): FileSegment {
            // toFile only accepts a file-scheme URI and throws IllegalArgumentException for any
            // other scheme; a duration of 2.5 becomes 2.5 seconds, while 0.0 becomes null.
            return FileSegment(
                file = uri.toFile(),
                duration = if (duration > 0.0) duration.toDuration(DurationUnit.SECONDS) else null
            )
        }
    }

    data class FileSegment(val file: File, val duration: Duration?)
}
