package expo.modules.chattiosecurity

import it.dranelia.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: does what the Expo runtime does in the app, with Robolectric as Android. It creates
 * the module, hands it the application and the activity, runs OnCreate, calls functions by name as
 * the JavaScript side would and prints each result. It asserts nothing, so `mvn -B test` leaves it
 * out; run it with `mvn -B test -Dtest=ExampleHost`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val definition = DraneliaSecurityModule().start(activity.application, activity)
        fun call(name: String, vararg args: Any?): Any? {
            val result = runCatching { definition.call(name, *args) }
            println("$name(${args.joinToString()}) -> ${result.getOrElse { "error: $it" }}")
            return result.getOrNull()
        }

        val dir = activity.cacheDir
        val clip = File(dir, "clip.mp4").apply { writeText("Ciao da Dranelia") }
        val encrypted = File(dir, "clip.vault")
        call("protectWindow")
        call("getReport")
        val key = (call("encryptFile", clip.path, encrypted.path) as Map<*, *>)["key"]
        val decrypted = File(dir, "clip.out.mp4")
        call("decryptFile", encrypted.path, decrypted.path, key)
        println("decrypted: ${decrypted.readText()}")
        call("createNotificationChannel", "messages", "Messaggi", null, listOf(300.0, 200.0, 300.0))
        call("showNotification", "chat-1", "Anna", "Ci vediamo alle otto", "messages", true)
        call("setLauncherIcon", "calculator")
        definition.activityEntersForeground()
        println("OnActivityEntersForeground fired")
        definition.destroy()
        println("OnDestroy fired")
    }
}
