/*
 * Returns the reflected KType for non-null Boolean each time it is invoked.
 */
package expo.modules.chattiosecurity

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionBooleanType16 : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean>()
}
