/*
 * Returns the KType for a nullable List of Double, so null is allowed.
 */
package expo.modules.chattiosecurity

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionDoubleListType10 : Function0<KType> {
  override fun invoke(): KType = typeOf<List<Double>?>()
}
