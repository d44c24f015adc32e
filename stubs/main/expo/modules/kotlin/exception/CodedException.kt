// Stand-in for Expo's CodedException (expo-modules-core), which cannot be had here: an error that
// reaches JS with a code. Without a code, the class's simple name is the code.
package expo.modules.kotlin.exception

open class CodedException(code: String?, message: String?, cause: Throwable?) : Exception(message, cause) {
  constructor(message: String?, cause: Throwable? = null) : this(null, message, cause)

  val code: String = code ?: javaClass.simpleName
}
