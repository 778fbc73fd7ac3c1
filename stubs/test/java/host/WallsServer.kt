/*
 * Stand-in for the two outside hosts that the widgets name: the walls API (padlet.com/api/7/walls)
 * and the image proxy (v1.img-proxy.example/1/image). One local server on 127.0.0.1 acts as the
 * JVM's HTTPS proxy: it accepts the tunnel, presents a certificate for both host names (which the
 * JVM's trust store is pointed at) and answers by host. The code's URLs stay as written.
 *
 * The walls come from a data file: {"token":"…","walls":[{"id":…,"type":…,"attributes":{…}}]}.
 * Besides the fields the app reads, a wall's attributes may hold isFavorite, updatedAt and
 * lastPresentAt (ISO times), which the filter and sort of the query use. A request without
 * "Authorization: Bearer <token>" gets 401. The image proxy reads the image at the url parameter
 * (a file: or local url) and fits it within the w and h of the t parameter times its dpr.
 */
package host

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.URL
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class WallsServer(private val data: JSONObject) : AutoCloseable {
  private val certificate = HeldCertificate.Builder()
    .addSubjectAlternativeName("padlet.com")
    .addSubjectAlternativeName("v1.img-proxy.example")
    .build()
  private val server = MockWebServer().apply {
    useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
    dispatcher = object : Dispatcher() {
      // Every connection opens with the proxy's tunnel, then speaks TLS.
      override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
      override fun dispatch(request: RecordedRequest) = answer(request)
    }
  }
  private val saved = PROPERTIES.associateWith { System.getProperty(it) }

  /** Requests so far, the tunnels' included. */
  val requestCount get() = server.requestCount

  /** Starts the server and points the JVM's HTTPS proxy and trust store at it. */
  fun start(): WallsServer {
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    System.setProperty("https.proxyHost", "127.0.0.1")
    System.setProperty("https.proxyPort", server.port.toString())
    JvmTrust.trust(certificate)
    return this
  }

  override fun close() {
    JvmTrust.restore(saved)
    server.shutdown()
  }

  private fun answer(request: RecordedRequest): MockResponse {
    if (request.method == "CONNECT") return MockResponse()
    val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
    // HTTP/2 names the host in :authority, HTTP/1.1 in Host.
    return when ((request.getHeader(":authority") ?: request.getHeader("Host"))?.substringBefore(':')) {
      "padlet.com" -> if (url.encodedPath == "/api/7/walls") walls(request) else notFound()
      "v1.img-proxy.example" -> if (url.encodedPath == "/1/image") image(request) else notFound()
      else -> notFound()
    }
  }

  private fun walls(request: RecordedRequest): MockResponse {
    if (request.getHeader("Authorization") != "Bearer ${data.getString("token")}") {
      return json(401, JSONObject().put("errors", JSONArray().put(JSONObject().put("title", "Unauthorized"))))
    }
    val url = request.requestUrl!!
    val all = data.getJSONArray("walls").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
    val filtered = when (url.queryParameter("filter")) {
      "favorites" -> all.filter { it.getJSONObject("attributes").optBoolean("isFavorite") }
      "combined_recents" -> all.filter { !it.getJSONObject("attributes").isNull("lastPresentAt") }
      null -> all
      else -> return json(400, JSONObject().put("errors", JSONArray().put(JSONObject().put("title", "Unknown filter"))))
    }
    val sort = url.queryParameter("sort") ?: ""
    val field = mapOf("updated_at" to "updatedAt", "last_present_at" to "lastPresentAt")[sort.removePrefix("-")]
    val sorted = if (field == null) filtered else filtered.sortedBy { it.getJSONObject("attributes").optString(field) }
      .let { if (sort.startsWith("-")) it.reversed() else it }
    val size = url.queryParameter("page[size]")?.toInt() ?: 20
    val number = url.queryParameter("page[number]")?.toInt() ?: 0
    return json(200, JSONObject().put("data", JSONArray(sorted.drop(number * size).take(size))))
  }

  private fun image(request: RecordedRequest): MockResponse {
    val url = request.requestUrl!!
    val source = url.queryParameter("url")?.let { runCatching { URL(it).openStream().use(ImageIO::read) }.getOrNull() }
      ?: return notFound()
    val options = (url.queryParameter("t") ?: "").split(',')
      .associate { it.substringBefore('_') to it.substringAfter('_', "") }
    val dpr = options["dpr"]?.toDoubleOrNull() ?: 1.0
    val width = options["w"]?.toDoubleOrNull()?.times(dpr) ?: source.width.toDouble()
    val height = options["h"]?.toDoubleOrNull()?.times(dpr) ?: source.height.toDouble()
    // c_limit: fit within the box, keeping the ratio, never enlarging.
    val scale = minOf(1.0, width / source.width, height / source.height)
    val image = BufferedImage(maxOf(1, (source.width * scale).toInt()), maxOf(1, (source.height * scale).toInt()), BufferedImage.TYPE_INT_ARGB)
    image.createGraphics().apply {
      setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
      drawImage(source, 0, 0, image.width, image.height, null)
      dispose()
    }
    val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(bytes))
  }

  private fun notFound() = MockResponse().setResponseCode(404)

  private fun json(code: Int, body: JSONObject) =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

  private companion object {
    val PROPERTIES = listOf("https.proxyHost", "https.proxyPort") + JvmTrust.PROPERTIES
  }
}
