// Stand-in for Expo's module definition DSL (expo-modules-core): Name, Events, Function (1 to 3
// arguments), AsyncFunction (0 to 8 arguments, a trailing Promise one settling the call) and
// OnDestroy, collected into the ModuleDefinitionData that the host reads.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** One JS-callable function: its argument types, and its body taking the converted arguments. */
class FunctionDefinition(val async: Boolean, val types: List<KType>, val body: (List<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionDefinition>,
  val onDestroy: () -> Unit,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = ArrayList<String>()
  private val functions = LinkedHashMap<String, FunctionDefinition>()
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  @PublishedApi
  internal fun define(name: String, async: Boolean, types: List<KType>, body: (List<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(async, types, body)
  }

  /**
   * Function here takes only 1 to 3 arguments, unlike Expo, whose Function also has a 0-argument
   * overload and longer ones.
   */
  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) =
    define(name, false, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> Any?) =
    define(name, false, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> Any?) =
    define(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    define(name, true, listOf()) { body() }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) =
    define(name, true, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) =
    define(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> Any?) =
    define(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified P0, reified P1, reified P2, reified P3> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3) -> Any?) =
    define(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4) -> Any?) =
    define(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4, P5) -> Any?) =
    define(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4, P5, P6) -> Any?) =
    define(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5, it[6] as P6) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6, reified P7> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4, P5, P6, P7) -> Any?) =
    define(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>(), typeOf<P7>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5, it[6] as P6, it[7] as P7) }

  fun build() = ModuleDefinitionData(name, events, functions, onDestroy)
}

/**
 * ModuleDefinition here is a top-level function with no receiver, unlike Expo, where it is an
 * extension on Module and gives its builder that module.
 */
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
