package expo.modules.chattiosecurity

/**
 * Expects at least three String arguments, passed in order to decryptFile.
 */
class AsyncFunctionDecryptFile : Function1<Array<Any?>, Any> {
  override fun invoke(args: Array<Any?>): Any {
    // Fewer than three args throws here, before any cast; a null or non-String element throws
    // ClassCastException.
    val third = args[2] as String
    val second = args[1] as String
    val first = args[0] as String
    MediaVault.decryptFile(first, second, third)
    // Returns Unit, because decryptFile's result is not passed back.
    return Unit
  }
}
