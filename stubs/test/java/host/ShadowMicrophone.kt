/*
 * Stand-in for the device's microphone, which Robolectric's MediaRecorder does not have: what a
 * recorder records is the sound the host gives (`{"microphone":…}` in ./run). When the recorder
 * stops, that sound is written to the recorder's output file and its duration is what the media
 * framework reads from the file.
 */
package host

import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import androidx.core.content.FileProvider
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

@Implements(MediaRecorder::class)
class ShadowMicrophone : ShadowMediaRecorder() {
  @RealObject
  private lateinit var recorder: MediaRecorder

  @Implementation
  override fun stop() {
    // As on a device, a recorder stops only while it records.
    check(state == STATE_RECORDING) { "stop() called in an invalid state: $state" }
    super.stop()
    val output = MediaRecorder::class.java.getDeclaredField("mFile").apply { isAccessible = true }.get(recorder) as File
    val (from, duration) = sound ?: return
    from.copyTo(output, overwrite = true)
    // The app shares its recordings through a file provider; the duration is read from that Uri.
    val context = RuntimeEnvironment.getApplication()
    for (provider in context.packageManager.getPackageInfo(context.packageName, android.content.pm.PackageManager.GET_PROVIDERS).providers.orEmpty()) {
      val uri = runCatching { FileProvider.getUriForFile(context, provider.authority, output) }.getOrNull() ?: continue
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "$duration")
    }
  }

  companion object {
    /** The sound the microphone picks up, and its length in milliseconds. */
    var sound: Pair<File, Long>? = null
  }
}
