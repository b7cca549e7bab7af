/*
 * Drives DraneliaSecurityModule through its definition under Robolectric, calling each function by
 * name with the arguments the JavaScript side would pass. Each test then checks the Android state
 * left behind: window flags, security report, launcher components, clipboard, sound pool,
 * lock-screen flags, looping call players and audio mode. JUnit builds a new test instance per
 * method, so every test gets a fresh activity and module, and start in Host.kt has already run
 * OnCreate. Private state (the module's soundPool, CallAudio's players) is read by field name
 * through reflection, so renaming those fields breaks these tests.
 */
package expo.modules.chattiosecurity

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.media.MediaPlayer
import android.media.SoundPool
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinition
import it.dranelia.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DraneliaSecurityModuleTest {
    /**
     * setup() takes the activity through create, start and resume; the controller is kept so one
     * test can recreate the activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Kept apart from the definition so tests can replace its appContext and read its private
     * fields.
     */
    private val module = DraneliaSecurityModule()
    private lateinit var definition: ModuleDefinition

    @Before
    fun start() {
        // start grants HIDE_OVERLAY_WINDOWS, sets appContext to this activity and runs the
        // OnCreate handlers before any test body.
        definition = module.start(activity.application, activity)
    }

    /**
     * Infix and binds tighter than !=, so this reads (flags and FLAG_SECURE) != 0; flags holding
     * 0x2000 give 0x2000 != 0, true.
     */
    private fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    @Test
    fun protectWindowSecuresItAndMakesFocusedFieldsIncognito() {
        // Two fields give focus somewhere to move; the IME flag is checked only after second gains
        // focus, the case the test name describes.
        val first = EditText(activity)
        val second = EditText(activity)
        activity.setContentView(LinearLayout(activity).apply { addView(first); addView(second) })
        definition.call("protectWindow")
        assertTrue(secure())
        // Expected on the decor view, so touches arriving while another window covers it are
        // dropped.
        assertTrue(activity.window.decorView.filterTouchesWhenObscured)
        // Asks that the window's content be kept from accessibility services that are not marked
        // as accessibility tools.
        assertTrue(activity.window.decorView.isAccessibilityDataSensitive)
        second.requestFocus()
        // This IME option asks the keyboard not to learn from what is typed into the field.
        assertTrue(second.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0)
    }

    @Test
    fun protectWindowMakesFieldsIncognitoInARecreatedActivityToo() {
        definition.call("protectWindow")
        // recreate() gives a new activity instance, while the module still holds the old one in
        // its appContext.
        val recreated = controller.recreate().get()
        val first = EditText(recreated)
        val second = EditText(recreated)
        recreated.setContentView(LinearLayout(recreated).apply { addView(first); addView(second) })
        // Without rebinding appContext to the recreated activity, protectWindow would act on the
        // destroyed window, not on these fields.
        module.appContext = AppContext(recreated.application, recreated)
        definition.call("protectWindow")
        second.requestFocus()
        assertTrue(second.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0)
    }

    @Test
    fun enteringTheForegroundProtectsTheWindowAgain() {
        definition.call("protectWindow")
        // Clearing the flag stands for the window losing protection; only the foreground handlers
        // run before the assertion, so they must set it again.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        definition.activityEntersForeground()
        assertTrue(secure())
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun reportNamesInstalledRootAppsAndAdb() {
        // The shadow package manager now lists this package as installed, which the report must
        // name among its root reasons.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.topjohnwu.magisk" })
        Settings.Global.putInt(activity.contentResolver, Settings.Global.ADB_ENABLED, 1)
        val report = definition.call("getReport") as Map<String, Any?>
        // Exact set equality, so adding or dropping a report key fails the test.
        assertEquals(
            setOf("rootReasons", "hookReasons", "emulator", "debugger", "adbEnabled", "signature", "accessibilityServices", "keyboard"),
            report.keys
        )
        assertTrue("App di root installata (com.topjohnwu.magisk)" in report["rootReasons"] as List<String>)
        assertEquals(true, report["adbEnabled"])
    }

    @Test(expected = IllegalStateException::class)
    fun reportWithoutContextRejects() {
        // With no context or activity, getReport must throw IllegalStateException; the stub
        // definition lets the exception reach the caller.
        DraneliaSecurityModule().start(null, null).call("getReport")
    }

    @Test
    fun launcherIconSwitchesTheAliasesAndTheTaskTitle() {
        val pm = activity.packageManager
        val chat = ComponentName(activity, "it.dranelia.app.LauncherDranelia")
        val calc = ComponentName(activity, "it.dranelia.app.LauncherCalculator")
        // The task label is read by reflection from the activity's mTaskDescription field.
        fun title() = ReflectionHelpers.getField<ActivityManager.TaskDescription>(activity, "mTaskDescription").label

        definition.call("setLauncherIcon", "calculator")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(calc))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(chat))
        // The launch intent must resolve to the calculator alias, the only launcher alias left
        // enabled.
        assertEquals(calc, pm.getLaunchIntentForPackage(activity.packageName)?.component)
        assertEquals("Calcolatrice", title())

        definition.call("setLauncherIcon", "dranelia")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(chat))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(calc))
        assertEquals("Dranelia", title())
    }

    @Test
    fun copyTextMarksTheClipSensitive() {
        definition.call("copyText", "codice 1234")
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("codice 1234", clip.getItemAt(0).text)
        // EXTRA_IS_SENSITIVE in the clip's description extras tells the system not to show the
        // copied text in clipboard previews.
        assertTrue(clip.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
    }

    @Test
    fun soundsPlayOnlyWithNormalRingerAndOutsideDoNotDisturb() {
        val audio = activity.getSystemService(AudioManager::class.java)
        val notifications = activity.getSystemService(NotificationManager::class.java)
        // The shadow of the module's private soundPool records which raw resources were played.
        val pool = shadowOf(ReflectionHelpers.getField<SoundPool>(module, "soundPool"))

        // The name "sent:zen" is expected to map to R.raw.dranelia_sent_zen while the ringer is
        // normal and no filter is set.
        definition.call("playSound", "sent:zen")
        assertTrue(pool.wasResourcePlayed(R.raw.dranelia_sent_zen))

        // Forgets earlier plays, so the checks below see only sounds played after this point.
        pool.clearPlayed()
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        definition.call("playSound", "notify")
        assertFalse(pool.wasResourcePlayed(R.raw.dranelia_notify))

        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        // setInterruptionFilter needs notification policy access, so the shadow grants it before
        // the priority filter is set.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        definition.call("playSound", "notify")
        assertFalse(pool.wasResourcePlayed(R.raw.dranelia_notify))
    }

    @Test
    fun destroyingTheModuleReleasesItsSounds() {
        val pool = ReflectionHelpers.getField<SoundPool>(module, "soundPool")
        definition.destroy()
        // After destroy the pool's mState must read PLAYER_STATE_RELEASED, the state release
        // leaves it in.
        assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_RELEASED, ReflectionHelpers.getField<Int>(pool, "mState"))
    }

    @Test
    fun callWindowOnShowsOverTheLockScreenAndOffUndoesIt() {
        fun keepOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        definition.call("setCallWindow", "on")
        assertTrue(keepOn() && shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        definition.call("setCallWindow", "off")
        // The || form fails if any one of the three flags is still set after "off".
        assertFalse(keepOn() || shadowOf(activity).showWhenLocked || shadowOf(activity).turnScreenOn)
    }

    /**
     * Reads CallAudio's private ringtone or ringback field by name; after a stop the field is
     * expected to be null.
     */
    private fun player(name: String) = ReflectionHelpers.getStaticField<MediaPlayer?>(CallAudio::class.java, name)

    private fun assertLooping(player: MediaPlayer?) {
        assertTrue(player!!.isPlaying && player.isLooping)
    }

    private fun assertReleased(player: MediaPlayer) {
        // ShadowMediaPlayer enters END once release() has been called.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun ringtoneAndRingbackLoopUntilStopped() {
        // Without media info for a data source the shadow player cannot take it; this provider
        // answers every source with default info.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }

        definition.call("startRingtone", "call-1")
        val ringtone = player("ringtone")!!
        assertLooping(ringtone)
        // CallAudio plays RingtoneManager.getDefaultUri(TYPE_RINGTONE), which is
        // Settings.System.DEFAULT_RINGTONE_URI.
        assertEquals(DataSource.toDataSource(activity, Settings.System.DEFAULT_RINGTONE_URI), shadowOf(ringtone).dataSource)
        definition.call("stopRingtone", "call-1")
        assertReleased(ringtone)
        assertNull(player("ringtone"))

        definition.call("startRingback", "call-1")
        val ringback = player("ringback")!!
        assertLooping(ringback)
        definition.call("stopRingback", "call-1")
        assertReleased(ringback)

        definition.call("startRingback", "call-2")
        val again = player("ringback")!!
        // Calling StopRingbackFunction directly with the id array must release the player just as
        // the definition's stopRingback does.
        StopRingbackFunction().invoke(arrayOf("call-2"))
        assertReleased(again)
    }

    @Suppress("DEPRECATION")
    @Test
    fun callAudioRoutesToSpeakerEarpieceAndBack() {
        val audio = activity.getSystemService(AudioManager::class.java)
        definition.call("setCallAudio", "speaker")
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(audio.isSpeakerphoneOn)
        definition.call("setCallAudio", "earpiece")
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertFalse(audio.isSpeakerphoneOn)
        // Any value other than "speaker" or "earpiece" must return the mode to MODE_NORMAL; the
        // speaker state is not checked here.
        definition.call("setCallAudio", "normal")
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }
}
