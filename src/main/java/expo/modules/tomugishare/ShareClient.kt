/*
 * Runs outbound HTTP(S) transfers to one peer, each tracked by a caller-chosen id: short requests
 * that return their body as text, downloads streamed to a file, and uploads streamed from a file.
 * All three go through run, which opens the connection, applies the certificate pin, registers it
 * in active, connects, runs the per-call work and always cleans up. Bulk data passes through copy,
 * which reports progress through emit and stops between chunks once the id is in cancelled. Every
 * error leaves as a Failure whose kind is "pin", "connect", "cancelled" or "io".
 */
package expo.modules.tomugishare

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLHandshakeException

/**
 * Outbound transfers to a peer whose certificate is pinned by fingerprint: plain requests,
 * streamed downloads to disk and streamed uploads from disk, each cancellable by id.
 */
internal class ShareClient(private val emit: (String, Map<String, Any?>) -> Unit) {

  /** One outbound request's result. */
  data class Reply(val status: Int, val body: String)

  /**
   * A classified transfer failure. `pin` means the peer's certificate did not match the
   * expected fingerprint.
   */
  class Failure(val kind: String, message: String, cause: Throwable? = null) : IOException(message, cause)

  /**
   * Holds each id's live connection only while run is executing, so cancel can disconnect it from
   * another thread.
   */
  private val active = ConcurrentHashMap<String, HttpURLConnection>()
  /**
   * Ids asked to stop. Cleared when run starts and when it ends, so a flag only affects the
   * transfer that is running.
   */
  private val cancelled: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

  /**
   * A body is written only for POST and PUT. The fixed length is the UTF-8 byte count, not the
   * character count, so "é" counts as 2.
   */
  fun request(id: String, url: String, method: String, body: String, fp: String, timeoutMs: Int): Reply {
    val bytes = body.toByteArray(StandardCharsets.UTF_8)
    val hasBody = method == "POST" || method == "PUT"
    return run(id, url, fp, timeoutMs, setup = {
      it.requestMethod = method
      if (hasBody) {
        it.doOutput = true
        it.setRequestProperty("Content-Type", "application/json")
        it.setFixedLengthStreamingMode(bytes.size)
      }
    }) {
      if (hasBody) it.outputStream.use { out -> out.write(bytes) }
      Reply(it.responseCode, readText(it))
    }
  }

  /**
   * idleMs becomes the read timeout, so a gap between reads longer than that fails as "io" with
   * "the transfer stalled". The whole transfer has no overall limit.
   */
  fun download(id: String, url: String, path: String, fp: String, idleMs: Int): Reply {
    return run(id, url, fp, idleMs, setup = { }) { c ->
      val status = c.responseCode
      // Non-2xx responses return the peer's body and never create or touch the destination file.
      if (status !in 200..299) return@run Reply(status, readText(c))
      // Stream straight to disk.
      val dest = File(path.removePrefix("file://"))
      dest.parentFile?.mkdirs()
      c.inputStream.use { input ->
        dest.outputStream().use { out ->
          copy(id, input) { buf, off, len -> out.write(buf, off, len) }
        }
      }
      // The body is empty on success because the content is already on disk.
      Reply(status, "")
    }
  }

  fun upload(id: String, url: String, path: String, fp: String, idleMs: Int): Reply {
    // The length is read once during setup. The declared Content-Length must match the bytes copy
    // later writes.
    val src = File(path.removePrefix("file://"))
    return run(id, url, fp, idleMs, setup = {
      it.requestMethod = "PUT"
      it.doOutput = true
      it.setRequestProperty("Content-Type", "application/octet-stream")
      it.setFixedLengthStreamingMode(src.length())
    }) { c ->
      send(id, c, src)
    }
  }

  /**
   * The response code is read only after the whole file has been written and the stream closed.
   */
  private fun send(id: String, c: HttpURLConnection, src: File): Reply {
    src.inputStream().use { input ->
      c.outputStream.use { out -> copy(id, input) { buf, off, len -> out.write(buf, off, len) } }
    }
    return Reply(c.responseCode, readText(c))
  }

  /**
   * Safe to call from any thread. A cancel for an id with no running transfer is cleared when that
   * id's next run starts.
   */
  fun cancel(id: String) {
    cancelled.add(id)
    // Closing the live connection is what actually unblocks a read stuck on slow Wi-Fi; the
    // flag alone would leave the thread parked in a read until the next timeout.
    active[id]?.disconnect()
  }

  /**
   * setup runs before connect because the method and streaming mode cannot change once connected.
   * The finally block runs on every path, including failures inside connect.
   */
  private fun <T> run(
    id: String,
    url: String,
    fp: String,
    timeoutMs: Int,
    setup: (HttpURLConnection) -> Unit,
    work: (HttpURLConnection) -> T,
  ): T {
    cancelled.remove(id)
    val c = URL(url).openConnection() as HttpURLConnection
    if (c is HttpsURLConnection) {
      // The socket factory from pinnedContext(fp) replaces the default one, and a mismatch
      // surfaces as PinMismatch somewhere in a cause chain.
      c.sslSocketFactory = pinnedContext(fp).socketFactory
      // The pin already checks the exact certificate; the hostname will not match a LAN IP.
      c.hostnameVerifier = HostnameVerifier { _, _ -> true }
    }
    // The connect timeout is fixed at 5 s. timeoutMs only bounds each individual read.
    c.connectTimeout = 5000
    c.readTimeout = timeoutMs
    c.useCaches = false
    setup(c)
    // Registered before connect, so a cancel during the handshake can still disconnect.
    active[id] = c
    try {
      try {
        c.connect()
      } catch (e: Exception) {
        // Connect failures get their own kind, unless it was a pin mismatch or a cancel.
        throw if (classify(e).kind == "pin") classify(e)
        else if (id in cancelled) Failure("cancelled", "cancelled", e)
        else Failure("connect", e.message ?: "couldn't connect", e)
      }
      return work(c)
    } catch (f: Failure) {
      throw f
    } catch (e: Exception) {
      // The cancel flag wins over the underlying error. For example, the exception thrown by a
      // read after disconnect becomes "cancelled" instead of "io".
      if (id in cancelled) throw Failure("cancelled", "cancelled", e)
      throw classify(e)
    } finally {
      active.remove(id)
      cancelled.remove(id)
      c.disconnect()
    }
  }

  private fun copy(id: String, input: InputStream, write: (ByteArray, Int, Int) -> Unit) {
    // Each read moves at most 262144 bytes.
    val buf = ByteArray(256 * 1024)
    var sent = 0L
    var lastEmit = 0L
    while (true) {
      // Checked only between reads. A read already blocked is ended by the disconnect in cancel.
      if (id in cancelled) throw IOException("cancelled")
      val n = input.read(buf)
      if (n < 0) break
      write(buf, 0, n)
      sent += n
      val now = System.currentTimeMillis()
      // Events are throttled to at most one per 250 ms. lastEmit starts at 0, so the first chunk
      // always reports. With chunks at 0, 100 and 300 ms, only the first and third emit.
      if (now - lastEmit > 250) {
        lastEmit = now
        emit("onTransferProgress", mapOf("id" to id, "bytes" to sent.toDouble()))
      }
    }
    // One last emit so the final byte count is always reported.
    emit("onTransferProgress", mapOf("id" to id, "bytes" to sent.toDouble()))
  }

  private fun readText(c: HttpURLConnection): String {
    // Bodies for codes of 400 and above come from errorStream. It can be null, which yields "".
    val stream = if (c.responseCode >= 400) c.errorStream else c.inputStream
    return stream?.use { String(it.readBytes(), StandardCharsets.UTF_8) } ?: ""
  }

  // Maps an exception to a Failure kind: a pin mismatch anywhere in the cause chain wins,
  // then connect errors, then everything else as "io".
  companion object {
    /**
     * A pin mismatch anywhere in the cause chain takes priority, even when the outer exception is
     * already a Failure of another kind.
     */
    fun classify(e: Throwable): Failure {
      var c: Throwable? = e
      while (c != null) {
        if (c is PinMismatch) return Failure("pin", c.message ?: "certificate mismatch", e)
        c = c.cause
      }
      return when (e) {
        is Failure -> e
        is ConnectException, is NoRouteToHostException ->
          Failure("connect", e.message ?: "couldn't connect", e)
        is SocketTimeoutException -> Failure("io", "the transfer stalled", e)
        is SSLHandshakeException -> Failure("io", e.message ?: "TLS handshake failed", e)
        else -> Failure("io", e.message ?: e.toString(), e)
      }
    }
  }
}
