/*
 * Exposes an Expo module that advertises and browses `_tomugi._tcp` through NsdManager, runs a
 * plain and a TLS ShareServer, and runs ShareClient HTTPS calls on a thread pool. Advertising,
 * browsing and the resolve queue are driven by posts to the main-looper Handler, so their fields
 * are changed only there. Found services wait in a queue and are resolved one at a time through
 * NextResolveListener. Resolved services reach `report`, which emits onServiceFound. Keep-alive
 * pairs a foreground service with a headless JS task, and `setBusy` separately holds wake and
 * Wi-Fi locks during transfers.
 */
package expo.modules.tomugishare

import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.Inet4Address
import java.util.concurrent.Executors

// Android のネイティブ LAN 共有ブリッジ。NsdManager（mDNS）で `_tomugi._tcp` を広告・発見する。
// Android 固有の追加は Headless JS のキープアライブ（foreground service + wake/wifi lock）。
class TomugiShareModule : Module() {
  /**
   * Filled lazily by `manager()` and kept for the module's lifetime.
   */
  private var nsd: NsdManager? = null
  private var registration: NsdManager.RegistrationListener? = null
  private var listener: NsdManager.DiscoveryListener? = null
  private val main = Handler(Looper.getMainLooper())
  /**
   * Pending discoveries plus a flag that stays true from `resolveService` until its completion is
   * posted back, so at most one resolve runs at a time.
   */
  private val queue = ArrayDeque<NsdServiceInfo>()
  private var resolving = false

  // Headless JS のキープアライブタスク id（null は未開始）。
  private var keepAliveTask: Int? = null

  /**
   * Every event from the plain server is forwarded to JS under the same name.
   */
  private val server = ShareServer { event, body -> sendEvent(event, body) }
  /**
   * The TLS server is built on the first `startTlsServer` and reused after that. `tlsFp` keeps the
   * fingerprint from the identity that built it.
   */
  private var tlsServer: ShareServer? = null
  private val client = ShareClient { event, body -> sendEvent(event, body) }
  private var tlsFp = ""
  companion object {
    private const val SERVICE = "_tomugi._tcp"
    private const val IDLE_MS = 30_000
    private const val ANSWER_MS = 120_000
  }
  private val calls = Executors.newCachedThreadPool()  // クライアント呼び出し用スレッドプール
  private var wakeLock: PowerManager.WakeLock? = null
  private var wifiLock: WifiManager.WifiLock? = null

  override fun definition() = ModuleDefinition {
    Name("TomugiShare")

    Events(
      "onServiceFound",
      "onServiceLost",
      "onRequest",
      "onUploadProgress",
      "onUploadDone",
      "onKeepAliveStopped",
      "onTransferProgress",
    )

    // Resolves false if there is no React context or if starting the service throws. The stop
    // callback is installed before the service starts.
    AsyncFunction("startKeepAlive") { title: String, text: String ->
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      // Runs on the main looper, like `startKeepAliveTask`. A failing `endKeepAlive` is swallowed
      // so the JS event is still sent.
      ShareForegroundService.onStopped = {
        main.post {
          try {
            endKeepAlive()
          } catch (_: Exception) {
          }
          sendEvent("onKeepAliveStopped", emptyMap<String, Any>())
        }
      }
      val intent = Intent(ctx, ShareForegroundService::class.java)
        .putExtra("title", title).putExtra("text", text)
      try {
        // From API 26 a service started from the background has to be started with
        // `startForegroundService`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          ctx.startForegroundService(intent)
        } else {
          ctx.startService(intent)
        }
      } catch (e: Exception) {
        return@AsyncFunction false
      }
      // The headless task is started only after the service start has succeeded.
      main.post { startKeepAliveTask() }
      true
    }
    AsyncFunction("stopKeepAlive") {
      // Clearing the callback first means this stop no longer ends the task through that callback
      // or emits onKeepAliveStopped.
      ShareForegroundService.onStopped = null
      appContext.reactContext?.let { it.stopService(Intent(it, ShareForegroundService::class.java)) }
      main.post { endKeepAlive() }
    }

    Function("setBusy") { busy: Boolean -> setBusy(busy) }

    AsyncFunction("startServer") { port: Int -> 
      server.start(port)
    }
    // `requireNotNull` throws, rejecting the call, when there is no React context. Returns the
    // bound port from `start` and the stored fingerprint.
    AsyncFunction("startTlsServer") { port: Int ->
      val tls = tlsServer ?: tlsIdentity(requireNotNull(appContext.reactContext).applicationContext).let { (ssl, fp) ->
        tlsFp = fp
        ShareServer(ssl, "t") { event, body -> sendEvent(event, body) }
      }.also { tlsServer = it }
      mapOf("port" to tls.start(port), "fingerprint" to tlsFp)
    }
    AsyncFunction("stopServer") { server.stop(); tlsServer?.stop() }
    // This module does not track which server holds an id, so the reply goes to both servers.
    Function("respond") { id: String, status: Int, body: String ->
      server.respond(id, status, body)
      tlsServer?.respond(id, status, body)
    }
    Function("acceptUpload") { id: String, path: String ->
      server.acceptUpload(id, path)
      tlsServer?.acceptUpload(id, path)
    }
    
    // The URL is plain concatenation, so `path` must begin with "/". Requests use the caller's
    // timeout, while downloads and uploads use IDLE_MS.
    AsyncFunction("secureRequest") { id: String, host: String, pin: String, method: String, path: String, body: String, timeoutMs: Int, promise: Promise ->
      call(promise) { client.request(id, "https://$host$path", method, body, pin, timeoutMs) }
    }
    AsyncFunction("secureDownload") { id: String, host: String, pin: String, path: String, destPath: String, promise: Promise ->
      call(promise) { client.download(id, "https://$host$path", destPath, pin, IDLE_MS) }
    }
    AsyncFunction("secureUpload") { id: String, host: String, pin: String, path: String, srcPath: String, promise: Promise ->
      call(promise) { client.upload(id, "https://$host$path", srcPath, pin, IDLE_MS) }
    }
    Function("cancelTransfer") { id: String -> client.cancel(id) }
    // The promise settles once the work is posted, so it does not tell whether registration or
    // discovery succeeded.
    AsyncFunction("advertise") { name: String, port: Int, map: Map<String, String> ->
      main.post { advertise(name, port, map) }
    }
    AsyncFunction("stopAdvertise") { main.post { stopAdvertise() } }
    AsyncFunction("startBrowse") { main.post { startBrowse() } }
    AsyncFunction("stopBrowse") { main.post { stopBrowse() } }
    // Servers and locks stop at once, while NSD and headless-task teardown is posted to the main
    // looper.
    OnDestroy {
      server.stop()
      tlsServer?.stop()
      ShareForegroundService.onStopped = null
      setBusy(false)
      main.post {
        endKeepAlive()
        stopAdvertise()
        stopBrowse()
      }
    }
  }

  /**
   * Resolves with status and body. A failure is mapped by `classify` into a code built from its
   * kind; for example, kind "pin" gives "ERR_SHARE_PIN", and the message defaults to "failed".
   */
  private fun call(promise: Promise, work: () -> ShareClient.Reply) {
    calls.execute {
      try {
        val r = work()
        promise.resolve(mapOf("status" to r.status, "body" to r.body))
      } catch (e: Exception) {
        val f = ShareClient.classify(e)
        promise.reject("ERR_SHARE_${f.kind.uppercase()}", f.message ?: "failed", e)
      }
    }
  }

  private fun startKeepAliveTask() {
    // Only one task id is tracked, so a second start is a no-op.
    if (keepAliveTask != null) return
    val ctx = appContext.reactContext as? ReactContext ?: return
    keepAliveTask = try {
      // Timeout 0 with the final flag set to allow the task while the app is in the foreground.
      HeadlessJsTaskContext.getInstance(ctx).startTask(
        HeadlessJsTaskConfig("TomugiShareKeepAlive", Arguments.createMap(), 0, true),
      )
    } catch (e: Exception) {
      null   // headless JS タスクの失敗でも foreground service の通知は残る
    }
  }
  private fun endKeepAlive() {
    // The id is cleared first, so repeat calls return early even if finishing throws.
    val id = keepAliveTask ?: return
    keepAliveTask = null
    val ctx = appContext.reactContext as? ReactContext ?: return
    try {
      val hc = HeadlessJsTaskContext.getInstance(ctx)
      if (hc.isTaskRunning(id)) hc.finishTask(id)
    } catch (_: Exception) {
    }
  }

  /**
   * Synchronized because JS calls and OnDestroy can reach it from different threads. Busy with no
   * context does nothing.
   */
  private fun setBusy(busy: Boolean) {
    val app = appContext.reactContext?.applicationContext
    synchronized(this) {
      if (busy && app != null) {
        // never ref-counted; 1h timeout as a safety net
        wakeLock = wakeLock ?: (app.getSystemService(Context.POWER_SERVICE) as PowerManager)
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tomugi:share").apply { setReferenceCounted(false); acquire(60L * 60 * 1000) }
        // An existing lock is kept as is, and only a newly created lock is acquired.
        wifiLock = wifiLock ?: (app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
          .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "tomugi:share").apply { setReferenceCounted(false); acquire() }
      } else if (!busy) {
        // The isHeld check skips a wake lock already dropped by its one-hour timeout.
        wakeLock?.takeIf { it.isHeld }?.release(); wakeLock = null
        wifiLock?.takeIf { it.isHeld }?.release(); wifiLock = null
      }
    }
  }

  private fun manager(): NsdManager? {
    nsd?.let { return it }
    val ctx = appContext.reactContext ?: return null
    val m = ctx.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return null
    nsd = m
    return m
  }

  private fun advertise(name: String, port: Int, txt: Map<String, String>) {
    // Re-advertising unregisters any previous registration first.
    stopAdvertise()
    val manager = manager() ?: return
    val info = NsdServiceInfo().apply {
      serviceName = name
      serviceType = SERVICE
      setPort(port)
      txt.forEach { (k, v) -> setAttribute(k, v) }
    }
    registration = object : NsdManager.RegistrationListener {
      override fun onServiceRegistered(s: NsdServiceInfo) {}
      override fun onRegistrationFailed(s: NsdServiceInfo, code: Int) {
        // The identity check stops a failure from an older listener clearing a newer registration.
        main.post { if (registration === this) registration = null }
      }

      override fun onServiceUnregistered(s: NsdServiceInfo) {}
      override fun onUnregistrationFailed(s: NsdServiceInfo, code: Int) {}
    }
    try {
      manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration!!)
    } catch (e: Exception) {
      // Cleared so a later `stopAdvertise` does not unregister a listener that was never
      // registered.
      registration = null
    }
  }

  private fun stopAdvertise() {
    val reg = registration ?: return
    // The field is cleared before unregistering, so it stays null even if unregistering throws.
    registration = null
    try {
      nsd?.unregisterService(reg)
    } catch (e: Exception) {
    }
  }

  /**
   * For example, the name "Desk" gives "Desk._tomugi._tcp", the same key for found and lost
   * events.
   */
  private fun key(info: NsdServiceInfo): String = "${info.serviceName}.$SERVICE"

  private fun startBrowse() {
    if (listener != null) return
    val manager = manager() ?: return
    val l = object : NsdManager.DiscoveryListener {
      override fun onDiscoveryStarted(regType: String) {}
      override fun onDiscoveryStopped(serviceType: String) {}
      // Sent straight from the NSD callback, without passing through the resolve queue.
      override fun onServiceLost(service: NsdServiceInfo) {
        sendEvent("onServiceLost", mapOf("key" to key(service)))
      }

      override fun onServiceFound(service: NsdServiceInfo) {
        // Posted so that the queue is touched only on the main looper.
        main.post { enqueue(service) }
      }

      override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        main.post { if (listener === this) listener = null }
      }

      override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
    }
    // Set before `discoverServices` so a repeated `startBrowse()` returns early and failure
    // callbacks can match it.
    listener = l
    try {
      manager.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, l)
    } catch (e: Exception) {
      listener = null
    }
  }

  private fun stopBrowse() {
    val l = listener ?: return
    listener = null
    // Drops pending services. A resolve already in flight still posts `next`, which then returns
    // because `listener` is null.
    queue.clear()
    try {
      nsd?.stopServiceDiscovery(l)
    } catch (e: Exception) {
    }
  }

  // 1 件ずつ解決するキュー。NsdManager の resolve は同時に走らせない。
  private fun enqueue(service: NsdServiceInfo) {
    // Services that arrive after `stopBrowse` are ignored.
    if (listener == null) return
    queue.addLast(service)
    next()
  }

  private fun next() {
    if (resolving || listener == null) return
    val service = queue.removeFirstOrNull() ?: return
    val manager = nsd ?: return
    resolving = true
    // Called by NextResolveListener, or directly if `resolveService` throws; it clears the flag
    // and pulls the next service on the main looper.
    val done = { main.post { resolving = false; next() } }
    try {
      manager.resolveService(service, NextResolveListener(done, this))
    } catch (e: Exception) {
      done()
    }
  }

  /**
   * Skips services with no host or a port of 0 or less.
   */
  internal fun report(service: NsdServiceInfo) {
    val host = service.host ?: return
    val port = service.port
    if (port <= 0) return
    val address = if (host is Inet4Address) {
      host.hostAddress
    } else {
      // IPv6 のゾーン ID（% 以降）を落とす。
      host.hostAddress?.substringBefore('%')
    }
    val txt = mutableMapOf<String, String>()
    // TXT values are decoded as UTF-8, and an attribute with a null value becomes "".
    service.attributes.forEach { (k, v) -> txt[k] = v?.let { String(it, Charsets.UTF_8) } ?: "" }
    if (address != null) {
      sendEvent(
        "onServiceFound",
        mapOf("key" to key(service), "name" to service.serviceName, "host" to address, "port" to port, "txt" to txt),
      )
    }
  }
}
