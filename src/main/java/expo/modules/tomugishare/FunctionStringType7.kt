/*
 * Singleton zero-argument function whose invoke builds String's KType with typeOf.
 */
package expo.modules.tomugishare

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionStringType7 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
