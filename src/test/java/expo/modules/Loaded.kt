package expo.modules

import expo.modules.kotlin.ModuleHost
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment

/** A module loaded through the stand-in host, with the events it sent and an optional JS answer. */
class Loaded(className: String) {
  val host = ModuleHost(RuntimeEnvironment.getApplication(), className)
  val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>>>()
  @Volatile var onRequest: (Map<String, Any?>) -> Unit = {}

  init {
    host.listener = { name, body ->
      events.add(name to body.orEmpty())
      if (name == "onRequest") onRequest(body.orEmpty())
    }
  }

  fun call(name: String, vararg args: Any?) = host.call(name, *args)

  /** Calls an AsyncFunction and waits for it; a rejection is thrown as it is. */
  fun await(name: String, vararg args: Any?): Any? = try {
    (host.call(name, *args) as CompletableFuture<*>).get(20, TimeUnit.SECONDS)
  } catch (e: ExecutionException) {
    throw e.cause!!
  }

  /** The next event called [name], skipping others. */
  fun next(name: String): Map<String, Any?> {
    while (true) {
      val (n, body) = events.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("no $name event")
      if (n == name) return body
    }
  }
}

/**
 * Whether connections to [port] on this machine are refused within a second: a listening socket
 * closed while its accept thread is blocked can still take a connection for a moment.
 */
fun refused(port: Int) = (1..50).any {
  runCatching { Socket("127.0.0.1", port).close() }.isFailure.also { closed -> if (!closed) Thread.sleep(20) }
}
