/*
 * Returns the reflected Kotlin type for a nullable String.
 */
package expo.modules.chattiosecurity

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DraneliaSecurityModuleDefinitionLambda36Function9 : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
