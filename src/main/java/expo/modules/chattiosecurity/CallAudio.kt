/*
 * Plays the ringtone of an incoming call and the ringback tone of an outgoing one, each looping
 * until it is stopped, and routes the call audio between speaker and earpiece. A new start of the
 * same sound replaces the one playing.
 */
package expo.modules.chattiosecurity

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri

object CallAudio {

    private var ringtone: MediaPlayer? = null
    private var ringback: MediaPlayer? = null

    /** Suoneria di sistema in loop, finché non arriva stopRingtone. */
    fun startRingtone(context: Context) {
        stopRingtone(context)
        ringtone = loop(
            context,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            AudioAttributes.USAGE_NOTIFICATION_RINGTONE
        )
    }

    fun stopRingtone(@Suppress("UNUSED_PARAMETER") context: Context) {
        ringtone?.release()
        ringtone = null
    }

    /** Tono di attesa mentre squilla il telefono dall'altra parte. */
    fun startRingback(context: Context) {
        stopRingback()
        ringback = loop(
            context,
            Uri.parse("android.resource://${context.packageName}/${R.raw.dranelia_ringback}"),
            AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING
        )
    }

    fun stopRingback() {
        ringback?.release()
        ringback = null
    }

    /** "speaker" o "earpiece" durante la chiamata; qualsiasi altro valore torna alla normalità. */
    @Suppress("DEPRECATION")
    fun setMode(context: Context, mode: String) {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val inCall = mode == "speaker" || mode == "earpiece"
        audio.mode = if (inCall) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
        audio.isSpeakerphoneOn = mode == "speaker"
    }

    private fun loop(context: Context, uri: Uri, usage: Int): MediaPlayer =
        MediaPlayer().apply {
            // The attributes must be set before prepare to take effect.
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            setDataSource(context, uri)
            isLooping = true
            prepare()
            start()
        }
}
