package expo.modules.tomugishare

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext

/**
 * A small listener that speaks only enough HTTP/1.1 for the share routes.
 *
 * Each request is emitted to JS as `onRequest`, and the connection waits for JS to answer through
 * [respond]. For `PUT /share/upload/...` the request is emitted with `upload = true` before the body
 * is read: JS either answers with [acceptUpload], giving the file the body streams into, or with a
 * plain [respond], which rejects the body. Bodies are always bounded by their Content-Length;
 * chunked request bodies are refused rather than mis-parsed.
 *
 * Every response sends `Connection: close`, so one socket carries one exchange.
 *
 * Runs plaintext, or TLS when [tls] is given: the server socket is then created through its
 * factory, so everything above it reads and writes the decrypted stream.
 */
internal class ShareServer(
  private val tls: SSLContext? = null,
  private val prefix: String = "r",
  private val emit: (event: String, body: Map<String, Any?>) -> Unit,
) {
  private var socket: ServerSocket? = null
  private val pool = Executors.newCachedThreadPool()
  private val seq = AtomicInteger()
  private val pending = ConcurrentHashMap<String, LinkedBlockingQueue<Answer>>()

  /**
   * Bind [port] (falling back to a free port when it is taken) and start accepting. Idempotent.
   * Returns the port actually bound.
   */
  @Synchronized
  fun start(port: Int): Int {
    socket?.let { if (!it.isClosed) return it.localPort }
    // On any bind failure, port 0 lets the OS pick a free port.
    val s = try { bind(port) } catch (e: Exception) { bind(0) }
    socket = s
    Thread({ acceptLoop(s) }, "tomugi-share-server").apply { isDaemon = true }.start()
    return s.localPort
  }

  /** Server socket bound directly, or through [tls]'s factory when one is given. */
  private fun bind(port: Int): ServerSocket {
    val s = tls?.serverSocketFactory?.createServerSocket() ?: ServerSocket()
    s.reuseAddress = true
    try { s.bind(InetSocketAddress(port)) } catch (e: Exception) { s.close(); throw e }
    return s
  }

  @Synchronized
  fun stop() {
    try { socket?.close() } catch (_: Exception) {}
    socket = null
    // Wakes every handler still waiting on JS so it replies 503 instead of waiting out ANSWER_MS.
    for (q in pending.values) q.offer(Answer.Respond(503, """{"error":"stopped"}"""))
  }

  /** JS answered a pending request with a plain response (also the rejection path of an upload). */
  fun respond(id: String, status: Int, body: String) {
    pending[id]?.offer(Answer.Respond(status, body))
  }

  /** JS accepted an upload: [path] is the file the streamed body lands in. */
  fun acceptUpload(id: String, path: String) {
    pending[id]?.offer(Answer.Upload(path))
  }

  private fun acceptLoop(s: ServerSocket) {
    while (!s.isClosed) {
      val client = try { s.accept() } catch (_: Exception) { return }
      // Unique per connection within this server; prefix keeps ids apart between servers.
      val id = prefix + seq.incrementAndGet()
      pool.execute { handle(id, client) }
    }
  }

  private fun handle(id: String, client: Socket) {
    val answers = LinkedBlockingQueue<Answer>()
    // Registered before anything is read so respond/acceptUpload can find it; the finally removal
    // makes later answers for this id no-ops.
    pending[id] = answers
    try {
      // Applies to every read: head, buffered body and streamed upload.
      client.soTimeout = IDLE_MS
      val input = client.getInputStream().buffered(256 * 1024)
      val head = readHead(input) ?: return reply(client, 400, """{"error":"bad request"}""")
      val lines = head.split("\r\n")
      val requestLine = lines.first().split(" ")
      if (requestLine.size < 2) return reply(client, 400, """{"error":"bad request"}""")
      val method = requestLine[0].uppercase()
      val target = requestLine[1]
      val path = target.substringBefore('?')
      val query = if ('?' in target) target.substringAfter('?') else ""
      var contentLength = -1L
      var chunked = false
      for (line in lines.drop(1)) {
        val name = line.substringBefore(':').trim().lowercase()
        val value = line.substringAfter(':', "").trim()
        // A malformed value counts as absent: uploads then get 411 and other requests are read
        // with an empty body.
        if (name == "content-length") contentLength = value.toLongOrNull() ?: -1L
        if (name == "transfer-encoding" && !value.equals("identity", true)) chunked = true
      }
      // Any transfer coding other than identity is refused, because the body would have no known
      // length.
      if (chunked) return reply(client, 411, """{"error":"Content-Length required"}""")
      val remote =
        client.inetAddress?.hostAddress?.substringBefore('%').orEmpty() // drop the IPv6 scope id

      val request = mapOf(
        "id" to id,
        "method" to method,
        "path" to path,
        "query" to query,
        "contentLength" to contentLength.toDouble(),
        "remote" to remote,
        "secure" to (tls != null),
      )

      if (method == "PUT" && path.startsWith("/share/upload/")) {
        if (contentLength < 0) return reply(client, 411, """{"error":"Content-Length required"}""")
        emit("onRequest", request + mapOf("body" to "", "upload" to true))
        // A null poll, meaning JS did not answer within ANSWER_MS, falls to the 503 branch.
        when (val answer = answers.poll(ANSWER_MS, TimeUnit.MILLISECONDS)) {
          is Answer.Respond -> return reply(client, answer.status, answer.body)
          is Answer.Upload -> {
            val result = receive(id, input, File(answer.path.removePrefix("file://")), contentLength)
            emit(
              "onUploadDone",
              mapOf(
                "id" to id,
                "ok" to result.ok,
                "bytes" to result.written.toDouble(),
                "error" to result.error,
              ),
            )
            // A failed receive leaves the connection in an unknown wire state — close without answering.
            if (!result.ok) return
            // After the body is stored, JS must send a second answer through respond; anything
            // else, or a timeout, yields 503.
            val final = answers.poll(ANSWER_MS, TimeUnit.MILLISECONDS) as? Answer.Respond
            return reply(client, final?.status ?: 503, final?.body ?: """{"error":"busy"}""")
          }
          else -> return reply(client, 503, """{"error":"busy"}""")
        }
      }

      if (contentLength > MAX_BODY) return reply(client, 413, """{"error":"too large"}""")
      val body = if (contentLength > 0) {
        // toInt cannot overflow here because contentLength is at most MAX_BODY. A cut-off body
        // closes the connection without a reply.
        readBody(input, contentLength.toInt()) ?: return
      } else {
        ""
      }
      emit("onRequest", request + mapOf("body" to body, "upload" to false))
      val answer = answers.poll(ANSWER_MS, TimeUnit.MILLISECONDS) as? Answer.Respond
      reply(client, answer?.status ?: 503, answer?.body ?: """{"error":"busy"}""")
    } catch (_: Exception) {
      // Protocol or socket error — drop the connection.
    } finally {
      pending.remove(id)
      try { client.close() } catch (_: Exception) {}
    }
  }

  /** The request line + headers, up to the blank line; null when oversized or cut off. */
  private fun readHead(input: InputStream): String? {
    val buf = ByteArrayOutputStream()
    val terminator = byteArrayOf(13, 10, 13, 10)
    var matched = 0
    while (matched < 4) {
      val b = input.read()
      // The size check runs before each write, so a head may grow to MAX_HEADER + 1 bytes before
      // it is rejected.
      if (b < 0 || buf.size() > MAX_HEADER) return null
      buf.write(b)
      // A CR that breaks a partial match restarts the match at 1, so "\r\n\r\r\n\r\n" still ends
      // at its final four bytes.
      matched = when {
        b.toByte() == terminator[matched] -> matched + 1
        b == 13 -> 1
        else -> 0
      }
    }
    val bytes = buf.toByteArray()
    // Drops the four terminator bytes; ISO-8859-1 maps each byte to one char, so no header byte is
    // lost or rejected.
    return String(bytes, 0, bytes.size - 4, Charsets.ISO_8859_1)
  }

  private fun readBody(input: InputStream, length: Int): String? {
    val bytes = ByteArray(length)
    var read = 0
    while (read < length) {
      val n = input.read(bytes, read, length - read)
      if (n < 0) return null
      read += n
    }
    return String(bytes, Charsets.UTF_8)
  }

  private fun receive(id: String, input: InputStream, dest: File, length: Long): Received {
    var written = 0L
    return try {
      dest.parentFile?.mkdirs()
      dest.outputStream().use { out ->
        val buffer = ByteArray(256 * 1024)
        var lastProgress = 0L
        while (written < length) {
          // Never asks for more than the remaining Content-Length, e.g. 300 KiB arrives as 256 KiB
          // then 44 KiB.
          val n = input.read(buffer, 0, minOf(buffer.size.toLong(), length - written).toInt())
          if (n < 0) return Received(false, written, "The sender stopped")
          out.write(buffer, 0, n)
          written += n
          val now = System.currentTimeMillis()
          // Throttles progress events to one per 250 ms; lastProgress starts at 0, so the first
          // chunk always reports.
          if (now - lastProgress > 250) {
            emit("onUploadProgress", mapOf("id" to id, "bytes" to written.toDouble()))
            lastProgress = now
          }
        }
      }
      Received(true, written, null)
    } catch (_: SocketTimeoutException) {
      Received(false, written, "The sender stopped")
    } catch (e: Exception) {
      Received(false, written, e.message ?: "Could not write the file")
    }
  }

  private fun reply(client: Socket, status: Int, body: String) {
    val bytes = body.toByteArray(Charsets.UTF_8)
    val head = "HTTP/1.1 $status ${reason(status)}\r\n" +
      "Content-Type: application/json\r\n" +
      "Content-Length: ${bytes.size}\r\n" +
      "Connection: close\r\n\r\n"
    val out = client.getOutputStream()
    out.write(head.toByteArray(Charsets.ISO_8859_1))
    out.write(bytes)
    out.flush()
  }

  private fun reason(status: Int) = when (status) {
    200 -> "OK"
    400 -> "Bad Request"
    404 -> "Not Found"
    409 -> "Conflict"
    410 -> "Gone"
    411 -> "Length Required"
    413 -> "Payload Too Large"
    503 -> "Service Unavailable"
    500 -> "Internal Server Error"
    else -> "Status"
  }

  private sealed class Answer {
    data class Respond(val status: Int, val body: String) : Answer()
    data class Upload(val path: String) : Answer()
  }

  private data class Received(val ok: Boolean, val written: Long, val error: String?)

  companion object {
    /** Largest non-upload body the server will buffer. */
    private const val MAX_BODY = 2L * 1024 * 1024
    private const val MAX_HEADER = 64 * 1024

    /** Read timeout on each client socket. */
    private const val IDLE_MS = 60_000

    /** How long a request waits for JS to answer before the connection gives up. */
    private const val ANSWER_MS = 120_000L
  }
}
