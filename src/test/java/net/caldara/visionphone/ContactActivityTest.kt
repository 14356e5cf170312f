/*
 * Checks the contact list screen end to end against PlatformServer and the Easemob client. It
 * covers which call buttons each contact gets, retries for accounts still being created, refusals
 * with their toasts, and logouts after idling, after Back and after a finished call. The
 * TestScheduler replaces RxJava's computation scheduler, so every timer the screen starts waits
 * until the test advances the clock. tearDown restores the schedulers and signs Easemob out, so
 * the next test starts signed out.
 */
package net.caldara.visionphone

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.hyphenate.chat.EMClient
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_contact.*
import net.caldara.visionphone.activity.ContactActivity
import net.caldara.visionphone.activity.HXVideoCallActivity
import net.caldara.visionphone.activity.LinphoneVoiceActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class ContactActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = PlatformServer()
    private val clock = TestScheduler()

    @Before
    fun logIn() {
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        logInChild(server)
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        EMClient.getInstance().logout(false)
        server.stop()
    }

    private fun open(): ContactActivity {
        val contacts = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        // The screen is ready once the adapter holds the server's three contacts and the login
        // session exists.
        waitFor { contacts.recycler_view.adapter!!.itemCount == 3 && server.sessions.isNotEmpty() }
        return contacts
    }

    private fun rows(contacts: ContactActivity): List<View> {
        waitFor { true }
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out by hand before rows are looked up by position.
        contacts.recycler_view.apply { measure(1000, 2000); layout(0, 0, 1000, 2000) }
        return (0 until 3).map { contacts.recycler_view.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.button(id: Int) = findViewById<View>(id)

    @Test
    fun contactsListedWithTheCallsThatTheSchoolAndBillingAllow() {
        server.markPaid(1)
        server.markPaid(11)
        val contacts = open()
        waitFor { EMClient.getInstance().currentUser == "child1" }
        val rows = rows(contacts)
        assertEquals(listOf("妈妈", "爸爸", "奶奶"), rows.map { (it.button(R.id.tv_contact_name) as TextView).text.toString() })
        // Once billing allows it, only the first contact gets a video button; every contact keeps
        // a voice button.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), rows.map { it.button(R.id.btn_video).visibility })
        assertTrue(rows.all { it.button(R.id.btn_voice).visibility == View.VISIBLE })

        rows[0].button(R.id.btn_video).performClick()
        // nextStartedActivity consumes the started intent, so the second wait sees the voice call
        // and not the video call again.
        waitFor { shadowOf(contacts).peekNextStartedActivity() != null }
        assertEquals(HXVideoCallActivity::class.java.name, shadowOf(contacts).nextStartedActivity.component!!.className)
        rows[1].button(R.id.btn_voice).performClick()
        waitFor { shadowOf(contacts).peekNextStartedActivity() != null }
        assertEquals(LinphoneVoiceActivity::class.java.name, shadowOf(contacts).nextStartedActivity.component!!.className)
    }

    @Test
    fun accountsStillBeingCreatedAreFetchedAgain() {
        server.markPaid(1)
        server.markPaid(11)
        // Each account answers once as still being created. Every poll advances the test clock by
        // 100 ms so the screen's retry timer can fire. Both counters end at zero once both
        // accounts have been fetched again.
        server.creating.putAll(mapOf(1L to 1, 11L to 1))
        val contacts = open()
        waitFor {
            clock.advanceTimeBy(100, TimeUnit.MILLISECONDS)
            EMClient.getInstance().currentUser == "child1" && rows(contacts)[0].button(R.id.btn_video).visibility == View.VISIBLE
        }
        assertEquals(mapOf(1L to 0, 11L to 0), server.creating)
    }

    @Test
    fun callsRefusedWithTheirReasons() {
        val contacts = open()
        val rows = rows(contacts)
        // The third contact's voice refusal shows at once, with no wait. The first contact's
        // refusals appear only after the server answers, since nothing is marked paid.
        rows[2].button(R.id.btn_voice).performClick()
        assertEquals(app.getString(R.string.voice_phone_error), lastToast())
        rows[0].button(R.id.btn_voice).performClick()
        waitFor { lastToast() == app.getString(R.string.contact_get_no_billing) }
        rows[0].button(R.id.btn_video).performClick()
        waitFor { lastToast() == app.getString(R.string.video_easemob_error_no_hx) }
        assertEquals(null, shadowOf(contacts).peekNextStartedActivity())
    }

    @Test
    fun childLoggedOutAfter30SecondsBackOrAFinishedCall() {
        server.markPaid(1)
        val idle = open()
        // 29 s of idling keeps the screen open. The 30th second finishes it, closes the server
        // session and signs Easemob out.
        clock.advanceTimeBy(29, TimeUnit.SECONDS)
        waitFor { true }
        assertFalse(idle.isFinishing)
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        waitFor { idle.isFinishing && server.sessions.isEmpty() }
        assertFalse(EMClient.getInstance().isLoggedInBefore)

        // logIn reruns the @Before steps and opens a new session for the next screen.
        logIn()
        val back = open()
        back.onBackPressed()
        waitFor { back.isFinishing && server.sessions.isEmpty() }

        logIn()
        val called = open()
        rows(called)[0].button(R.id.btn_voice).performClick()
        waitFor { shadowOf(called).peekNextStartedActivity() != null }
        // The contact screen stays open while the call screen runs. It logs out only when that
        // call returns RESULT_OK.
        assertFalse(called.isFinishing)
        shadowOf(called).receiveResult(shadowOf(called).nextStartedActivity, Activity.RESULT_OK, null)
        waitFor { called.isFinishing && server.sessions.isEmpty() }
    }
}
