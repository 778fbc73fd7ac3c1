/*
 * Stand-in for the upload service behind the server setting (its upload-attributes endpoint) and
 * for the storage it hands uploads to. One local TLS server on 127.0.0.1, whose certificate the run
 * makes the JVM trust. It speaks the protocol the uploader speaks:
 *   GET  /media/upload_attributes.json  (Bearer token)  how to upload: resumable, or one form post
 *   POST /upload/start?id=…  (X-Goog-Resumable: start)  opens a session: 201, Location
 *   PUT  /upload/session/…  (Content-Range: bytes a-b/total)  308 with the Range stored, or 200 at the end
 *   POST /media/complete  (Bearer token, JSON)  the stored file's URL
 *   POST /media/upload  (multipart, part "file")  the stored file's URL
 * Settings: {"token","resumable","store" (folder the files are written to),"fail" (chunk index
 * answered 503 once),"hold" (chunk index never answered)}.
 */
package host

import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class UploadServer(private val settings: JSONObject) : AutoCloseable {
  private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
  private val server = MockWebServer().apply {
    useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = answer(request)
    }
  }
  private val saved = JvmTrust.PROPERTIES.associateWith { System.getProperty(it) }
  private val sessions = ConcurrentHashMap<String, ByteArray>()
  private val chunks = AtomicInteger()
  private var failed = false

  /** Requests that get no answer. */
  val held = AtomicInteger()

  val host: String get() = "127.0.0.1:${server.port}"

  /** Makes the store folder, starts the server and makes the JVM trust its certificate. */
  fun start(): UploadServer {
    File(settings.getString("store")).mkdirs()
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    JvmTrust.trust(certificate)
    return this
  }

  override fun close() {
    JvmTrust.restore(saved)
    server.shutdown()
  }

  private fun answer(request: RecordedRequest): MockResponse {
    val url = request.requestUrl!!
    val authorized = request.getHeader("Authorization") == "Bearer ${settings.getString("token")}"
    return when ("${request.method} ${url.encodedPath}") {
      "GET /media/upload_attributes.json" -> if (!authorized) json(401, JSONObject()) else attributes(url.queryParameter("unique")!!, url.queryParameter("filename")!!)
      "POST /upload/start" -> MockResponse().setResponseCode(201).setHeader("Location", "https://$host/upload/session/${url.queryParameter("id")}")
      "POST /media/complete" -> complete(authorized, JSONObject(request.body.readUtf8()))
      "POST /media/upload" -> form(request)
      else -> if (request.method == "PUT" && url.encodedPath.startsWith("/upload/session/")) chunk(url.pathSegments.last(), request)
        else MockResponse().setResponseCode(404)
    }
  }

  private fun attributes(id: String, name: String): MockResponse {
    val uploaded = "https://$host/files/$id/$name"
    return json(200, if (settings.optBoolean("resumable")) JSONObject()
      .put("resumable", true)
      .put("signed_init_url", "https://$host/upload/start?id=$id")
      .put("fields", JSONObject().put("completion_url", "https://$host/media/complete").put("postback_url", "https://$host/postback")
        .put("max_file_size", MAX_SIZE).put("uploader_id", 7).put("uploaded_url", uploaded).put("hard_file_size_limit", true))
    else JSONObject()
      .put("resumable", JSONObject.NULL)
      .put("url", "https://$host/media/upload").put("expiration", "2100-01-01T00:00:00Z").put("max_size", MAX_SIZE)
      .put("fields", JSONObject().put("key", "uploads/$id/$name").put("destination_directory", "uploads").put("transcode", false)
        .put("app_id", 1).put("uploader_id", 7).put("max_file_size", MAX_SIZE)))
  }

  /** Stores a chunk at its offset: 308 with the bytes held so far, or 200 once all have come. */
  private fun chunk(id: String, request: RecordedRequest): MockResponse {
    val index = chunks.getAndIncrement()
    if (settings.optInt("hold", -1) == index) return MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE).also { held.incrementAndGet() }
    if (settings.optInt("fail", -1) == index && !failed) return MockResponse().setResponseCode(503).also { failed = true }
    val (first, last, total) = Regex("""bytes (\d+)-(\d+)/(\d+)""").find(request.getHeader("Content-Range")!!)!!.destructured
    val bytes = request.body.readByteArray()
    val stored = sessions[id] ?: ByteArray(0)
    if (first.toInt() != stored.size || last.toInt() - first.toInt() + 1 != bytes.size) {
      return MockResponse().setResponseCode(308).setHeader("Range", "bytes=0-${stored.size - 1}")
    }
    sessions[id] = stored + bytes
    return if (stored.size + bytes.size == total.toInt()) MockResponse().setResponseCode(200)
      else MockResponse().setResponseCode(308).setHeader("Range", "bytes=0-${stored.size + bytes.size - 1}")
  }

  private fun complete(authorized: Boolean, body: JSONObject): MockResponse {
    val uploaded = body.getString("uploaded_url")
    val bytes = sessions[uploaded.split("/").dropLast(1).last()]
    if (!authorized || !body.optBoolean("completeResumable") || bytes == null) return json(400, JSONObject())
    File(settings.getString("store"), uploaded.substringAfterLast('/')).writeBytes(bytes)
    return json(200, JSONObject().put("url", uploaded))
  }

  private fun form(request: RecordedRequest): MockResponse {
    val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=")
    MultipartReader(request.body, boundary).use { reader ->
      val part = reader.nextPart() ?: return json(400, JSONObject())
      val name = part.headers["Content-Disposition"]!!.substringAfter("filename=\"").substringBefore('"')
      File(settings.getString("store"), name).writeBytes(part.body.readByteArray())
      return json(200, JSONObject().put("url", "https://$host/files/form/$name"))
    }
  }

  private fun json(code: Int, body: JSONObject) =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

  private companion object {
    const val MAX_SIZE = 1L shl 30
  }
}
