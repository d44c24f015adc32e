// Stand-in for Expo's AppContext (expo-modules-core) and for the part of the host that Expo plays
// in an app: ModuleHost loads a module class by name, gives it an AppContext whose reactContext
// wraps the application's Context, reads its definition, calls its functions by name as JS would,
// hands every event to the listener the caller sets and runs OnDestroy.
package expo.modules.kotlin

import android.content.Context
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors

class AppContext(val reactContext: Context?, val onEvent: (String, Map<String, Any?>?) -> Unit)

class ModuleHost(context: Context, className: String) {
  /** Receives every event the module sends, from whichever thread sends it. */
  @Volatile var listener: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
  val definition: ModuleDefinitionData
  private val queue = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

  init {
    module.appContext = AppContext(ReactContext(context)) { name, body -> listener(name, body) }
    definition = module.definition()
  }

  /**
   * A Function returns its value. An AsyncFunction runs off the caller's thread and returns a
   * CompletableFuture that completes with its value, or with what its Promise is given, and fails
   * with a CodedException on reject or with what the body threw. JS numbers may come as any Number.
   */
  fun call(name: String, vararg args: Any?): Any? {
    val function = definition.functions[name] ?: throw IllegalArgumentException("no function $name")
    val values = args.mapIndexed { i, v -> if (function.types[i].classifier == Int::class) (v as Number).toInt() else v }
    if (!function.async) return function.body(values)
    val result = CompletableFuture<Any?>()
    val promised = function.types.lastOrNull()?.classifier == Promise::class
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        result.complete(value)
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        result.completeExceptionally(CodedException(code, message, cause))
      }
    }
    queue.execute {
      try {
        val value = function.body(if (promised) values + promise else values)
        if (!promised) result.complete(value.takeUnless { it == Unit })
      } catch (e: Throwable) {
        result.completeExceptionally(e)
      }
    }
    return result
  }

  fun destroy() = definition.onDestroy()
}
