/*
 * Checks the card-login screen. A card number in the start Intent begins a countdown, after which
 * the screen logs in with a photo through PlatformServer and opens the contact list, or shows why
 * it cannot. countDown samples the timer text at the start and after each of five simulated
 * seconds.
 */
package net.caldara.visionphone

import android.content.Intent
import android.os.Looper
import java.time.Duration
import kotlinx.android.synthetic.main.activity_login.*
import net.caldara.visionphone.activity.ContactActivity
import net.caldara.visionphone.activity.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = PlatformServer()

    @After
    fun stop() = server.stop()

    /** Starts the screen with a card number, as the school helper app does, and counts down. */
    private fun countDown(card: String): Pair<LoginActivity, List<String>> {
        val intent = Intent(app, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_CARD_NUM, card)
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        // Six samples in all: one at the start and one after each second. The first five read 5
        // down to 1.
        val shown = mutableListOf(login.tv_timer.text.toString())
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            shown.add(login.tv_timer.text.toString())
        }
        return login to shown
    }

    @Test
    fun photoLoginOpensTheContactList() {
        setUpDevice(server)
        val (login, shown) = countDown("D5D600001234")
        assertEquals((5 downTo 1).map { app.getString(R.string.login_timer, it.toString()) }, shown.take(5))
        assertEquals("127.0.0.1:5060", login.tv_sip.text.toString())

        waitFor { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(ContactActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // The uploaded photo is stored under the card number, and the returned uid 1 is saved as
        // current_uid before the screen finishes.
        assertTrue(server.photos.getValue("D5D600001234").isNotEmpty())
        assertEquals(1L, Preference.current_uid)
        assertTrue(login.isFinishing)
    }

    @Test
    fun noServerAndUnknownCardAreRefused() {
        // With no server set up, the address error toast appears and the screen stays open. An
        // unknown card on a working server closes the screen and stores no photo.
        setUpDevice(null)
        val (stays, _) = countDown("D5D600001234")
        waitFor { lastToast() == app.getString(R.string.login_take_photo_address_error) }
        assertFalse(stays.isFinishing)

        setUpDevice(server)
        val (closes, _) = countDown("D5D600009999")
        waitFor { lastToast() == app.getString(R.string.login_take_photo_server_unusable) }
        assertTrue(closes.isFinishing)
        assertTrue(server.photos.isEmpty())
    }
}
