/*
 * Holds the settings for one recording session as a kotlinx.serialization class, so a payload with
 * keys such as sampleRate and channels decodes straight into it. The nested source enum decodes
 * from its serialized name and turns into the MediaRecorder audio source integer through
 * getRecorderAudioSource, which also holds the platform-version check.
 */
package com.melritor.padlet.audio

import android.media.MediaRecorder
import android.os.Build
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AudioSessionOptions(
    val audioSource: AudioSource,
    @SerialName("sampleRate")
    val samplingRate: Int,
    @SerialName("channels")
    val audioChannels: Int,
    val bitRate: Int,
    val includeBase64: Boolean,
) {
    @Serializable
    enum class AudioSource {
        @SerialName("default") DEFAULT,
        @SerialName("mic") MIC,
        @SerialName("voiceUplink") VOICE_UPLINK,
        @SerialName("voiceDownlink") VOICE_DOWNLINK,
        @SerialName("voiceCall") VOICE_CALL,
        @SerialName("camcorder") CAMCORDER,
        @SerialName("voiceRecognition") VOICE_RECOGNITION,
        @SerialName("voiceCommunication") VOICE_COMMUNICATION,
        @SerialName("remoteSubmix") REMOTE_SUBMIX,
        @SerialName("unprocessed") UNPROCESSED;

        fun getRecorderAudioSource(): Int {
            return when (this) {
                DEFAULT -> MediaRecorder.AudioSource.DEFAULT
                MIC -> MediaRecorder.AudioSource.MIC
                VOICE_UPLINK -> MediaRecorder.AudioSource.VOICE_UPLINK
                VOICE_DOWNLINK -> MediaRecorder.AudioSource.VOICE_DOWNLINK
                VOICE_CALL -> MediaRecorder.AudioSource.VOICE_CALL
                CAMCORDER -> MediaRecorder.AudioSource.CAMCORDER
                VOICE_RECOGNITION -> MediaRecorder.AudioSource.VOICE_RECOGNITION
                VOICE_COMMUNICATION -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
                REMOTE_SUBMIX -> MediaRecorder.AudioSource.REMOTE_SUBMIX
                // MediaRecorder.AudioSource.UNPROCESSED exists only from API 24 (N), so on older
                // devices this option maps to DEFAULT instead.
                UNPROCESSED -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        MediaRecorder.AudioSource.UNPROCESSED
                    } else {
                        MediaRecorder.AudioSource.DEFAULT
                    }
                }
            }
        }
    }
}
