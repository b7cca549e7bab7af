/*
 * Returns the reflected Kotlin type for a non-null String.
 */
package expo.modules.chattiosecurity

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DraneliaSecurityModuleDefinitionLambda36Function8 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
