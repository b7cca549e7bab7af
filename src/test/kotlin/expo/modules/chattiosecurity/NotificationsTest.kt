/*
 * Tests the module's notification functions against Robolectric's shadow NotificationManager. Each
 * test starts with a "messages" channel, made with a vibration list, and a "calls" channel. Tests
 * then post message and call notifications by tag and inspect channel, texts, visibility, intents,
 * flags and timeout, cancel by tag or all, and check that nothing is posted once notifications are
 * disabled.
 */
package expo.modules.chattiosecurity

import android.app.Notification
import android.app.NotificationManager
import expo.modules.kotlin.modules.ModuleDefinition
import it.dranelia.app.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val manager = activity.getSystemService(NotificationManager::class.java)
    private lateinit var definition: ModuleDefinition

    @Before
    fun start() {
        definition = DraneliaSecurityModule().start(activity.application, activity)
        // The vibration list arrives as Doubles, as numbers do from the JavaScript side in these
        // calls.
        definition.call("createNotificationChannel", "messages", "Messaggi", "Nuovi messaggi", listOf(300.0, 200.0, 300.0))
        definition.call("createCallChannel", "calls", "Chiamate")
    }

    /**
     * Looks up a notification by tag with id 0, the id these tests expect the module to post
     * under.
     */
    private fun posted(tag: String): Notification? = shadowOf(manager).getNotification(tag, 0)

    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    @Test
    fun messageNotificationComesOutOnItsChannel() {
        // The three Doubles 300, 200, 300 must become the channel pattern 0, 300, 200, 300: a
        // leading zero delay, then vibrate, pause, vibrate in milliseconds.
        assertArrayEquals(longArrayOf(0, 300, 200, 300), manager.getNotificationChannel("messages").vibrationPattern)

        definition.call("showNotification", "chat-1", "Anna", "Ci vediamo alle otto", "messages", true)
        val notification = posted("chat-1")!!
        assertEquals("messages", notification.channelId)
        assertEquals("Anna", notification.text(Notification.EXTRA_TITLE))
        assertEquals("Ci vediamo alle otto", notification.text(Notification.EXTRA_TEXT))
        assertEquals("Ci vediamo alle otto", notification.text(Notification.EXTRA_BIG_TEXT))
        // Private visibility with a public version titled "Dranelia" means a locked screen shows
        // only the app name, not sender or text.
        assertEquals(Notification.VISIBILITY_PRIVATE, notification.visibility)
        assertEquals("Dranelia", notification.publicVersion.text(Notification.EXTRA_TITLE))
        assertNotNull(notification.contentIntent)
    }

    @Test
    fun callNotificationRingsFullScreenUntilItTimesOut() {
        definition.call("showCallNotification", "call-7", "Marco", "Videochiamata in arrivo", "calls")
        val notification = posted("call-7")!!
        assertEquals("calls", notification.channelId)
        assertEquals("Marco", notification.text(Notification.EXTRA_TITLE))
        assertEquals(Notification.CATEGORY_CALL, notification.category)
        assertNotNull(notification.fullScreenIntent)
        // Bitwise test on flags: the call notification must be ongoing, so the user cannot swipe
        // it away.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The call notification must drop itself after 50,000 ms, fifty seconds.
        assertEquals(50_000L, notification.timeoutAfter)
    }

    @Test
    fun cancelRemovesOneTagAndCancelAllTheRest() {
        definition.call("showNotification", "chat-1", "Anna", "Ciao", "messages", false)
        definition.call("showNotification", "chat-2", "Luca", "Ehi", "messages", false)
        definition.call("cancelNotification", "chat-1")
        assertEquals(null, posted("chat-1"))
        assertNotNull(posted("chat-2"))
        definition.call("cancelAllNotifications")
        // cancelAllNotifications must leave the shadow manager holding no notification, chat-2
        // included.
        assertEquals(0, shadowOf(manager).size())
    }

    @Test
    fun disabledNotificationsPostNothing() {
        assertEquals(true, definition.call("notificationsAllowed"))
        shadowOf(manager).setNotificationsEnabled(false)
        // notificationsAllowed must follow the manager's enabled state, read here after it is
        // switched off.
        assertEquals(false, definition.call("notificationsAllowed"))
        definition.call("showNotification", "chat-1", "Anna", "Ciao", "messages", false)
        definition.call("showCallNotification", "call-7", "Marco", "Chiamata", "calls")
        // Neither kind of notification may be posted while notifications are disabled.
        assertEquals(0, shadowOf(manager).size())
    }
}
