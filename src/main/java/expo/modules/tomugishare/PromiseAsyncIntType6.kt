/*
 * Singleton zero-argument function that returns the reflected KType for Int.
 */
package expo.modules.tomugishare

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseAsyncIntType6 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
