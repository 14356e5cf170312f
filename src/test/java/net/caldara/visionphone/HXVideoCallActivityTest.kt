/*
 * Runs the Easemob video call screen against PlatformServer and the Easemob call manager. A
 * TestScheduler replaces RxJava's computation scheduler, so ring timeouts, close delays and
 * periodic reports move only when the test advances the clock. Each test signs in as child1, calls
 * the parent contact and has the far end accept, refuse or stay silent. It then checks the
 * screen's text, its controls and result code, the server's call records and operation logs, and
 * the logging once the network is gone.
 */
package net.caldara.visionphone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Looper
import android.view.View
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMCallStateChangeListener.CallError
import com.hyphenate.chat.EMCallStateChangeListener.CallState
import com.hyphenate.chat.EMClient
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_hx_video.*
import net.caldara.visionphone.activity.ContactActivity
import net.caldara.visionphone.activity.HXVideoCallActivity
import net.caldara.visionphone.model.CALL_TYPE_HX_VIDEO
import net.caldara.visionphone.model.Contacts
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class HXVideoCallActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = PlatformServer()
    private val clock = TestScheduler()
    private val calls = EMClient.getInstance().callManager()
    private var screen: ActivityController<HXVideoCallActivity>? = null

    @Before
    fun setUp() {
        // the device's ringtone, and its window manager showing the call screen (the chronometer runs only then)
        val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // ShadowMediaPlayer rejects data sources it holds no media info for, so the default
        // ringtone URI is registered first.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), ShadowMediaPlayer.MediaInfo())
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        logInChild(server)
        signIn()
    }

    /**
     * The login callbacks do nothing; the tests only need the client signed in as child1.
     */
    private fun signIn() = EMClient.getInstance().login("child1", "hx-child1", object : EMCallBack {
        override fun onSuccess() {}
        override fun onProgress(progress: Int, status: String?) {}
        override fun onError(code: Int, error: String?) {}
    })

    @After
    fun tearDown() {
        // screen is null after a test that closed its own screen, so that controller is not
        // destroyed twice.
        screen?.pause()?.stop()?.destroy()
        EMClient.getInstance().logout(false)
        RxJavaPlugins.reset()
        server.stop()
    }

    /** Opens the call screen, closing the one before as the system does once it finished. */
    private fun call(): HXVideoCallActivity {
        screen?.pause()?.stop()?.destroy()
        // The contact is marked available and has the Easemob account parent11, which the call
        // manager must dial.
        val mum = Contacts(11, "妈妈", "http://${server.address}/img/e91e63.png", "13800000011", true, "parent11")
        screen = Robolectric.buildActivity(HXVideoCallActivity::class.java,
                Intent(app, HXVideoCallActivity::class.java).putExtra(ContactActivity.USER, mum)).setup()
        val video = screen!!.get()
        video.window.decorView.viewRootImpl.dispatchAppVisibility(true)
        waitFor {
            // The sound pool loads the outgoing tone asynchronously, so its load is reported on
            // each poll until the screen holds a stream id. runCatching covers polls made before
            // the pool exists. A screen that finishes, as when not signed in, also ends the wait.
            runCatching { shadowOf(video.soundPool).notifyResourceLoaded(R.raw.em_outgoing, true) }
            video.streamID != -1 || video.isFinishing
        }
        return video
    }

    private fun closes(video: HXVideoCallActivity, result: Int) {
        // The test clock moves two seconds before waiting for the screen to finish.
        clock.advanceTimeBy(2, TimeUnit.SECONDS)
        waitFor { video.isFinishing }
        assertEquals(result, shadowOf(video).resultCode)
    }

    @Test
    fun acceptedCallWithMuteAndSpeakerHungUp() {
        val video = call()
        assertEquals("parent11", calls.callee)
        assertTrue(shadowOf(video.soundPool).wasResourcePlayed(R.raw.em_outgoing))

        // Only after the far end accepts does the server hold a call record, typed as an HX video
        // call.
        calls.farEnd(CallState.ACCEPTED)
        waitFor { video.isStart }
        assertEquals(video.getString(R.string.video_in_the_call), video.tv_call_state.text.toString())
        assertEquals(View.VISIBLE, video.chronometer.visibility)
        assertEquals(CALL_TYPE_HX_VIDEO, server.calls.values.single().type)

        // Mute pauses the outgoing voice and handsfree turns the speaker on. Each icon switches to
        // its on drawable.
        video.iv_mute.performClick()
        video.iv_handsfree.performClick()
        assertTrue(calls.isVoicePaused)
        assertEquals(R.drawable.em_icon_mute_on, shadowOf(video.iv_mute.drawable).createdFromResId)
        assertEquals(R.drawable.em_icon_speaker_on, shadowOf(video.iv_handsfree.drawable).createdFromResId)

        // Lets three seconds of main-looper time pass while the call is connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        video.btn_hangup.performClick()
        waitFor { server.calls.values.single().ended && server.commLogs.size == 3 }
        // Three operation logs arrive in this order, with the accept entry -3 between -1 and -7.
        assertEquals(listOf("-1", "-3", "-7"), server.commLogs.map { it["operate"] })
        closes(video, Activity.RESULT_OK)
        // Destroying the screen turns the device-wide speakerphone off again.
        screen!!.pause().stop().destroy()
        screen = null
        assertFalse((app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)
    }

    @Test
    fun callEndedByBackOrHungUpAfterTheNetworkIsLost() {
        // The list of errors that no subscriber handled must still be empty at the end, even with
        // the server down.
        val errors = unhandledErrors()
        val back = call()
        calls.farEnd(CallState.ACCEPTED)
        waitFor { back.isStart }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        back.onBackPressed()
        waitFor { server.calls.values.single().ended }
        closes(back, Activity.RESULT_OK)

        val lost = call()
        // The server stops before the far end accepts, so recording, reporting and logging all
        // fail. The screen still hangs up and closes with RESULT_CANCELED. Each failure is written
        // to the log, and none of them is thrown.
        server.stop()
        calls.farEnd(CallState.ACCEPTED)
        clock.advanceTimeBy(1, TimeUnit.MINUTES)
        lost.btn_hangup.performClick()
        closes(lost, Activity.RESULT_CANCELED)
        waitFor { syslog("添加通话记录失败") == 1 && syslog("通话上报失败") == 1 && syslog("运营日志上报失败") >= 2 }
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun refusedUnansweredAndUnsignedCalls() {
        // Each far-end error shows its own status text and ends in a cancelled result.
        for ((error, text) in listOf(CallError.REJECTED to R.string.video_the_other_party_refused_to_accept,
                CallError.ERROR_BUSY to R.string.video_the_other_is_on_the_phone_please,
                CallError.ERROR_UNAVAILABLE to R.string.video_the_other_party_is_not_online)) {
            val video = call()
            calls.farEnd(CallState.DISCONNECTED, error)
            assertEquals(video.getString(text), video.tv_call_state.text.toString())
            closes(video, Activity.RESULT_CANCELED)
        }

        val unanswered = call()
        // After 50 s on the test clock with no answer, the call is cancelled and the callee
        // cleared. No call record exists, because the server records a call only once it is
        // accepted.
        clock.advanceTimeBy(50, TimeUnit.SECONDS)
        waitFor { calls.callee == null }
        assertEquals(unanswered.getString(R.string.video_did_not_answer), unanswered.tv_call_state.text.toString())
        closes(unanswered, Activity.RESULT_CANCELED)
        assertTrue(server.calls.isEmpty())

        EMClient.getInstance().logout(false)
        // While signed out, the screen finishes at once and shows a toast.
        val unsigned = call()
        assertTrue(unsigned.isFinishing)
        assertEquals(app.getString(R.string.video_is_not_yet_connected_to_the_server), lastToast())
        signIn()
        // The call placed after signing back in still rings 20 s later. Its 50 s timeout counts
        // from that screen, and nothing left over from the earlier screens ends it.
        clock.advanceTimeBy(30, TimeUnit.SECONDS)
        call()
        clock.advanceTimeBy(20, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("parent11", calls.callee)
    }
}
