/*
 * Stops the ringback through CallAudio and returns Unit; the first argument must be a String or
 * null.
 */
package expo.modules.chattiosecurity

class StopRingbackFunction : Function1<Array<Any?>, Any> {
  override fun invoke(args: Array<Any?>): Any {
    val callId = args[0] as String?
    CallAudio.stopRingback()
    return Unit
  }
}
