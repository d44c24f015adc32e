// Stand-in for Expo's Promise (expo-modules-core): what an AsyncFunction with a trailing Promise
// argument settles its call through.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
