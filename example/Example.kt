/*
 * Reads the module class names from the "android.modules" array of expo-module.config.json, loads
 * each through ModuleHost and keys the hosts by their definition name. It then drives TomugiShare
 * against itself: it starts the TLS server and pins the fingerprint that call returns. Then it
 * drives TomugiFormats: it writes two text pages, zips them and lists the result. Every host is
 * destroyed at the end.
 */
package example

import expo.modules.kotlin.ModuleHost
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Loads the modules that expo-module.config.json registers and drives them as JS would. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    val hosts = (0 until names.length()).map { ModuleHost(app, names.getString(it)) }.associateBy { it.definition.name }

    val share = hosts.getValue("TomugiShare")
    // The listener must be set before secureRequest, because that request only completes once
    // respond answers the onRequest event; it echoes the request body back as JSON.
    share.listener = { event, body ->
      println("event $event $body")
      if (event == "onRequest") share.call("respond", body!!["id"], 200, """{"echo":"${body["body"]}"}""")
    }
    val tls = await(share.call("startTlsServer", 0)) as Map<*, *>
    println("startTlsServer -> $tls")
    val host = "127.0.0.1:${tls["port"]}"
    // The arguments are the request id, the host, the pin, the method, the path, the body and a
    // timeout of 10_000 ms.
    println("secureRequest -> " + await(share.call("secureRequest", "hello", host, tls["fingerprint"], "POST", "/share/hello", "hi", 10_000)))

    val formats = hosts.getValue("TomugiFormats")
    val pages = listOf("page1.txt", "page2.txt").map { File(app.filesDir, it).apply { writeText("this is $it") } }
    val cbz = File(app.filesDir, "example.cbz").path
    println("zipCreate -> " + await(formats.call("zipCreate", pages.map { it.path }, pages.map { it.name }, cbz)))
    println("archiveList -> " + await(formats.call("archiveList", cbz)))
    hosts.values.forEach { it.destroy() }
  }

  /**
   * An AsyncFunction call returns a CompletableFuture; a rejection surfaces as ExecutionException
   * and a hang as TimeoutException after 30 s.
   */
  private fun await(call: Any?) = (call as CompletableFuture<*>).get(30, TimeUnit.SECONDS)
}
