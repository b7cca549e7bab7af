/*
 * Returns the reflected KType for non-null String whenever invoked, with no state.
 */
package expo.modules.chattiosecurity

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionStringType8 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
