/*
 * Stand-in for what the device's media framework reads from media, which Robolectric's
 * MediaMetadataRetriever and MediaExtractor do not decode: a `media` line in ./run declares a
 * file's duration and tracks, and the retriever and the extractor find them by the bytes of what
 * the app opens (a file, a content Uri, or a web address, fetched with the headers the app gives,
 * as the device fetches it). As on a device, a source that can't be read fails to open. A declared
 * file's bytes, split evenly among its tracks, are the tracks' samples.
 */
package host

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.nio.ByteBuffer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

object MediaFiles {
  private val declared = ArrayList<File>()

  fun clear() = declared.clear()

  /** Declares `{"file":…,"duration":ms,"tracks":["video/avc",…]}`. */
  fun declare(json: JSONObject) {
    val file = File(json.getString("file"))
    val source = DataSource.toDataSource(file.path)
    if (json.has("duration")) {
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, json.get("duration").toString())
    }
    val tracks = json.optJSONArray("tracks")?.let { t -> (0 until t.length()).map { t.getString(it) } }.orEmpty()
    val bytes = file.readBytes()
    tracks.forEachIndexed { index, mime ->
      val part = bytes.copyOfRange(bytes.size * index / tracks.size, bytes.size * (index + 1) / tracks.size)
      ShadowMediaExtractor.addTrack(source, MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }, part)
    }
    declared.add(file)
  }

  /** Reads the source as the device does; a declared file with the same bytes stands for it. */
  fun open(source: String, headers: Map<String, String>?): String {
    val uri = Uri.parse(source)
    val bytes = when (uri.scheme) {
      "http", "https" -> (URL(source).openConnection(Proxy.NO_PROXY) as HttpURLConnection).run {
        headers?.forEach { (name, value) -> setRequestProperty(name, value) }
        if (responseCode !in 200..299) throw IOException("HTTP $responseCode for $source")
        inputStream.use { it.readBytes() }
      }
      null, "file" -> File(uri.path!!).readBytes()
      else -> RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }
    return declared.firstOrNull { it.readBytes().contentEquals(bytes) }?.path ?: source
  }
}

@Implements(MediaMetadataRetriever::class)
class ShadowMediaRetriever : ShadowMediaMetadataRetriever() {
  @Implementation
  override fun setDataSource(context: Context, uri: Uri) = setDataSource(DataSource.toDataSource(MediaFiles.open(uri.toString(), null)))

  @Implementation
  override fun setDataSource(uri: String, headers: Map<String, String>) = setDataSource(DataSource.toDataSource(MediaFiles.open(uri, headers)))

  @Implementation
  override fun setDataSource(path: String) = setDataSource(DataSource.toDataSource(MediaFiles.open(path, null)))
}

@Implements(MediaExtractor::class)
class ShadowMediaFileExtractor : ShadowMediaExtractor() {
  @Implementation
  override fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) = super.setDataSource(MediaFiles.open(uri.toString(), headers))

  @Implementation
  override fun setDataSource(path: String) = super.setDataSource(MediaFiles.open(path, null))

  /** As on a device, the sample is stored at the offset, whatever the buffer's position, and is what the buffer then holds. */
  @Implementation
  override fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
    buffer.clear().position(offset)
    return super.readSampleData(buffer, offset).also { if (it >= 0) buffer.limit(offset + it).position(offset) }
  }
}
