/*
 * Singleton zero-argument function that returns the reflected KType for Boolean.
 */
package expo.modules.tomugishare

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionBooleanType1 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
