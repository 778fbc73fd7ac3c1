/*
 * Stand-in for the web servers that JavaScript's native fetch talks to: one local server on
 * 127.0.0.1, started by `./run`'s `server` line, that answers each request with what it received,
 * as JSON: {"method","path","type" (its Content-Type),"length","body" (as UTF-8 text)}. A path under
 * /text gets that answer as text/plain; one under /slow gets none until the client gives up. A path
 * under /files serves the file at the rest of the path, and each such request is reported to `log`
 * with its User-Agent.
 */
package host

import java.io.File
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONObject

class EchoServer(log: (JSONObject) -> Unit = {}) : AutoCloseable {
  private val server = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path ?: "/"
        if (path.startsWith("/slow")) return MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE).also { held.incrementAndGet() }
        if (path.startsWith("/files/")) {
          log(JSONObject().put("served", path).put("userAgent", request.getHeader("User-Agent")))
          val file = File(path.removePrefix("/files"))
          return if (file.isFile) MockResponse().setBody(Buffer().write(file.readBytes())) else MockResponse().setResponseCode(404)
        }
        val echo = JSONObject().put("method", request.method).put("path", path).put("type", request.getHeader("Content-Type"))
          .put("length", request.bodySize).put("body", request.body.readUtf8())
        return MockResponse().setHeader("Content-Type", if (path.startsWith("/text")) "text/plain" else "application/json; charset=utf-8")
          .setBody(echo.toString())
      }
    }
  }

  /** Requests that get no answer. */
  val held = AtomicInteger()

  val url: String get() = "http://127.0.0.1:${server.port}"

  fun start(): EchoServer = apply { server.start(InetAddress.getByName("127.0.0.1"), 0) }

  override fun close() = server.shutdown()
}
