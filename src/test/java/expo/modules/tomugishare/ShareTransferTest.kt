/*
 * Tests the transfer side of TomugiShareModule with two instances in one app: peer runs the
 * servers and me calls them on 127.0.0.1. A request reaches JS as an onRequest event with an id,
 * and it is answered with respond(id, status, body). For uploads, acceptUpload(id, file) comes
 * before respond. Loaded calls onRequest on the thread that sends the event, so each test sets it
 * before any request is made; otherwise requests stay unanswered. The tests check results and
 * rejection codes, and they use raw sockets for heads that an HTTP client would not send.
 */
package expo.modules.tomugishare

import expo.modules.Loaded
import expo.modules.refused
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Two module instances over one app: [peer] serves, [me] calls it on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ShareTransferTest {
  private val peer = Loaded("expo.modules.tomugishare.TomugiShareModule")
  private val me = Loaded("expo.modules.tomugishare.TomugiShareModule")
  private val dir = RuntimeEnvironment.getApplication().filesDir

  @After
  fun tearDown() {
    peer.host.destroy()
    me.host.destroy()
  }

  /** The peer's TLS server as a host and the fingerprint to pin. */
  private fun tls(): Pair<String, String> {
    // Port 0 lets the server pick its port; the returned map holds that port and the fingerprint
    // of the certificate.
    val tls = peer.await("startTlsServer", 0) as Map<*, *>
    return "127.0.0.1:${tls["port"]}" to tls["fingerprint"] as String
  }

  /**
   * Reads until the server closes the connection, so this only returns for answers after which the
   * server closes.
   */
  private fun raw(port: Int, request: String): String = Socket("127.0.0.1", port).use {
    it.getOutputStream().write(request.toByteArray())
    it.getInputStream().readBytes().decodeToString()
  }

  /**
   * Loaded.await rethrows the cause of an ExecutionException, so the CodedException is caught
   * directly and its code returned.
   */
  private fun code(call: () -> Any?): String = assertThrows(CodedException::class.java) { call() }.code

  @Test
  fun plainServerHandsRequestsToJsAndFallsBackFromABusyPort() {
    peer.onRequest = { peer.call("respond", it["id"], 201, "got ${it["body"]}") }
    ServerSocket(0).use { busy ->
      val port = peer.await("startServer", busy.localPort.toDouble()) as Int
      assertNotEquals(busy.localPort, port)
      val c = URL("http://127.0.0.1:$port/share/hello?x=1").openConnection() as HttpURLConnection
      c.requestMethod = "POST"
      c.doOutput = true
      c.outputStream.use { it.write("yo".toByteArray()) }
      assertEquals(201, c.responseCode)
      assertEquals("got yo", c.inputStream.reader().readText())
    }
    val request = peer.next("onRequest")
    // The query comes without its "?", and remote is the caller's address; neither secure nor
    // upload applies to a plain POST.
    assertEquals(listOf("POST", "/share/hello", "x=1", "yo", "127.0.0.1", false, false),
      listOf("method", "path", "query", "body", "remote", "secure", "upload").map { request[it] })
  }

  @Test
  fun tlsServerKeepsItsFingerprintAndSecureRequestGetsTheAnswer() {
    peer.onRequest = { peer.call("respond", it["id"], 200, """{"hi":"${it["body"]}"}""") }
    val (host, fp) = tls()
    // Both instances share the app's files dir, where the TLS identity is stored, so both report
    // the same fingerprint.
    assertEquals(fp, (me.await("startTlsServer", 0) as Map<*, *>)["fingerprint"])
    // The secureRequest arguments are id, host, pin, method, path, body and a timeout in ms; the
    // result maps status and body.
    assertEquals(mapOf("status" to 200, "body" to """{"hi":"yo"}"""),
      me.await("secureRequest", "q1", host, fp, "POST", "/share/hello", "yo", 5000))
    val secure = peer.next("onRequest")
    assertEquals(true, secure["secure"])
    val port = peer.await("startServer", 0) as Int
    raw(port, "GET / HTTP/1.1\r\n\r\n")
    // Request ids stay unique across the TLS and the plain server.
    assertNotEquals(secure["id"], peer.next("onRequest")["id"])
  }

  @Test
  fun secureRequestRejectsAWrongPinAndAPortWhereNothingListens() {
    peer.onRequest = { peer.call("respond", it["id"], 200, "") }
    val (host, fp) = tls()
    // Reversing the fingerprint gives a pin that cannot match, since its characters are the same
    // ones reordered.
    val wrong = fp.reversed()
    assertEquals("ERR_SHARE_PIN", code { me.await("secureRequest", "q1", host, wrong, "GET", "/", "", 5000) })
    // The port is free once the ServerSocket closes, so the connection is refused and the code is
    // ERR_SHARE_CONNECT rather than ERR_SHARE_PIN.
    val closed = ServerSocket(0).use { it.localPort }
    assertEquals("ERR_SHARE_CONNECT", code { me.await("secureRequest", "q2", "127.0.0.1:$closed", fp, "GET", "/", "", 5000) })
  }

  @Test
  fun secureUploadArrivesWholeInTheFileThatJsAccepted() {
    val src = File(dir, "src.bin").apply { writeBytes(Random.nextBytes(300 * 1024)) }
    val dest = File(dir, "in/dest.bin")
    val (host, fp) = tls()
    // The upload is started without waiting, because it cannot finish until JS accepts it and
    // responds.
    val sent = me.call("secureUpload", "u1", host, fp, "/share/upload/src.bin", src.path) as CompletableFuture<*>
    val request = peer.next("onRequest")
    assertEquals(true, request["upload"])
    peer.call("acceptUpload", request["id"], "file://" + dest.path)
    assertEquals(request["id"], peer.next("onUploadProgress")["id"])
    val done = peer.next("onUploadDone")
    // Event numbers arrive as Double, so 300 × 1024 = 307200 bytes is compared as 307200.0.
    assertEquals(listOf(true, src.length().toDouble()), listOf(done["ok"], done["bytes"]))
    peer.call("respond", request["id"], 200, "stored")
    assertEquals(mapOf("status" to 200, "body" to "stored"), sent.get(20, TimeUnit.SECONDS))
    assertArrayEquals(src.readBytes(), dest.readBytes())
  }

  @Test
  fun uploadRefusedWithAPlainAnswerWritesNothing() {
    peer.onRequest = { peer.call("respond", it["id"], 409, "no") }
    val port = peer.await("startServer", 0) as Int
    // A Content-Length of 5 is announced but nothing is sent. The reply still arrives, so the
    // upload is refused before the body is read.
    val reply = raw(port, "PUT /share/upload/a HTTP/1.1\r\nContent-Length: 5\r\n\r\n")
    assertTrue(reply, reply.startsWith("HTTP/1.1 409") && reply.endsWith("no"))
    assertTrue(peer.events.none { it.first == "onUploadDone" })
  }

  @Test
  fun stopServerClosesThePortsAndAnswersWaitingRequestsWith503() {
    val port = peer.await("startServer", 0) as Int
    val (host, fp) = tls()
    // No onRequest handler is set here, so this request stays unanswered until stopServer.
    val waiting = me.call("secureRequest", "q1", host, fp, "GET", "/", "", 20_000) as CompletableFuture<*>
    peer.next("onRequest")
    peer.await("stopServer")
    // A request still waiting when its server stops gets status 503 instead of hanging.
    assertEquals(503, (waiting.get(5, TimeUnit.SECONDS) as Map<*, *>)["status"])
    assertTrue(refused(port))
  }

  @Test
  fun secureDownloadWritesTheBodyOnlyForA2xxAnswer() {
    peer.onRequest = {
      if (it["path"] == "/share/file") peer.call("respond", it["id"], 200, "contents") else peer.call("respond", it["id"], 404, "gone")
    }
    val (host, fp) = tls()
    val dest = File(dir, "out/file.txt")
    // The out directory does not exist yet, and the download must create it.
    assertEquals(200, (me.await("secureDownload", "d1", host, fp, "/share/file", dest.path) as Map<*, *>)["status"])
    assertEquals("contents", dest.readText())
    // Progress reports the bytes written: "contents" is 8 bytes.
    assertEquals(mapOf("id" to "d1", "bytes" to 8.0), me.next("onTransferProgress"))
    val missing = File(dir, "out/missing.txt")
    // A non-2xx answer comes back as status and body, and no file is created.
    assertEquals(mapOf("status" to 404, "body" to "gone"), me.await("secureDownload", "d2", host, fp, "/share/nope", missing.path))
    assertFalse(missing.exists())
  }

  @Test
  fun cancelTransferRejectsATransferThePeerHasNotAnswered() {
    val (host, fp) = tls()
    // peer has no onRequest handler yet, so this download stays unanswered.
    val download = me.call("secureDownload", "c1", host, fp, "/share/file", File(dir, "c.bin").path) as CompletableFuture<*>
    peer.next("onRequest")
    // The JDK's HttpURLConnection may resend a GET on a new connection once its first one is
    // closed: such a request is answered, and the cancel must still win.
    peer.onRequest = { peer.call("respond", it["id"], 200, "late") }
    me.call("cancelTransfer", "c1")
    val e = assertThrows(ExecutionException::class.java) { download.get(5, TimeUnit.SECONDS) }
    assertEquals("ERR_SHARE_CANCELLED", (e.cause as CodedException).code)
    // A cancel while the TLS handshake waits on a peer that never answers it.
    ServerSocket(0).use { silent ->
      val request = me.call("secureRequest", "c2", "127.0.0.1:${silent.localPort}", fp, "GET", "/", "", 10000) as CompletableFuture<*>
      // Reading one byte of the ClientHello makes sure the handshake has begun before the cancel.
      silent.accept().use { hello ->
        hello.getInputStream().read()
        me.call("cancelTransfer", "c2")
        val e2 = assertThrows(ExecutionException::class.java) { request.get(5, TimeUnit.SECONDS) }
        assertEquals("ERR_SHARE_CANCELLED", (e2.cause as CodedException).code)
      }
    }
  }

  @Test
  fun faultyHeadsAreAnsweredWithoutReachingJs() {
    val port = peer.await("startServer", 0) as Int
    // These are the expected refusals: an upload with no length and a chunked body both get 411, a
    // declared length of 3000000 gets 413, and a line that is no request gets 400.
    val cases = mapOf(
      "PUT /share/upload/a HTTP/1.1\r\n\r\n" to 411,
      "POST /x HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n" to 411,
      "POST /x HTTP/1.1\r\nContent-Length: 3000000\r\n\r\n" to 413,
      "NONSENSE\r\n\r\n" to 400,
    )
    for ((request, status) in cases) assertTrue(request, raw(port, request).startsWith("HTTP/1.1 $status "))
    // None of these heads produced an event for JS.
    assertTrue(peer.events.isEmpty())
  }

  @Test
  fun classifyLetsAPinMismatchAnywhereInTheCauseChainWin() {
    val pin = PinMismatch("other certificate")
    // The outer Failure says "connect", but a PinMismatch two causes deep wins and the kind
    // becomes "pin".
    assertEquals("pin", ShareClient.classify(ShareClient.Failure("connect", "x", Exception(pin))).kind)
    assertEquals("connect", ShareClient.classify(ConnectException("refused")).kind)
    assertEquals("the transfer stalled", ShareClient.classify(SocketTimeoutException()).message)
    // A Failure that is already classified keeps its own kind.
    assertEquals("io", ShareClient.classify(ShareClient.Failure("io", "x")).kind)
  }
}
