/*
 * Reads three positional String arguments and hands them to MediaVault.decryptFile, returning Unit
 * once that call returns.
 */
package expo.modules.chattiosecurity

class AsyncFunctionDecryptFile : Function1<Array<Any?>, Any> {
  override fun invoke(args: Array<Any?>): Any {
    // Order is fixed: index 0 is the encrypted source, 1 the target, 2 the key; a missing index or
    // non-String value throws.
    val key = args[2] as String
    val targetPath = args[1] as String
    val encryptedPath = args[0] as String
    MediaVault.decryptFile(encryptedPath, targetPath, key)
    return Unit
  }
}
