/*
 * Runs the SIP voice call screen against PlatformServer and a LinphoneCore created for each test.
 * A TestScheduler replaces RxJava's computation scheduler, so the busy report fires only when the
 * test advances the clock. The far end is driven through the core's current call, which connects,
 * ends or fails. The tests check the server's call record, the in-call controls, the logging once
 * the network is gone, and the result code the screen returns.
 */
package net.caldara.visionphone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.View
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_linphone_voice.*
import net.caldara.visionphone.activity.ContactActivity
import net.caldara.visionphone.activity.LinphoneVoiceActivity
import net.caldara.visionphone.activity.SliderActivity
import net.caldara.visionphone.linphone.LinphoneManager
import net.caldara.visionphone.model.CALL_TYPE_PSTN_AUDIO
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
import org.linphone.core.LinphoneCall
import platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class LinphoneVoiceActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = PlatformServer()
    private val clock = TestScheduler()
    /**
     * The contact has no Easemob account, so the voice call dials the phone number through the SIP
     * gateway.
     */
    private val mum = Contacts(11, "妈妈", "http://${server.address}/img/e91e63.png", "13800000011")

    @Before
    fun setUp() {
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        logInChild(server)
        LinphoneManager.createAndStart(app)
    }

    @After
    fun tearDown() {
        // destroy releases the core, so the next test's createAndStart builds a new one instead of
        // keeping this one.
        LinphoneManager.destroy()
        RxJavaPlugins.reset()
        server.stop()
    }

    private var screen: ActivityController<LinphoneVoiceActivity>? = null

    /** Opens the call screen, closing the one before as the system does once it finished. */
    private fun dial(): Pair<LinphoneVoiceActivity, LinphoneCall> {
        screen?.pause()?.stop()?.destroy()
        val intent = Intent(app, LinphoneVoiceActivity::class.java).putExtra(ContactActivity.USER, mum)
        screen = Robolectric.buildActivity(LinphoneVoiceActivity::class.java, intent).setup()
        val voice = screen!!.get()
        val call = LinphoneManager.getLc().currentCall!!
        assertEquals("sip:13800000011@127.0.0.1:5060", call.address)
        return voice to call
    }

    @Test
    fun answeredCallWithMuteAndSpeakerHungUpByTheButton() {
        val (voice, call) = dial()
        // Mute stays disabled until the call connects.
        assertFalse(voice.iv_mute.isEnabled)
        LinphoneManager.getLc().farEnd(call, LinphoneCall.State.Connected)
        // On connect the server records the call as PSTN audio, and the screen starts its
        // chronometer.
        waitFor { server.calls.isNotEmpty() && voice.isStart }
        assertEquals(voice.getString(R.string.voice_calling), voice.tv_call_state.text.toString())
        assertEquals(View.VISIBLE, voice.chronometer.visibility)
        assertEquals(CALL_TYPE_PSTN_AUDIO, server.calls.values.single().type)

        voice.iv_mute.performClick()
        assertTrue(LinphoneManager.getLc().isMicMuted)
        assertEquals(R.drawable.em_icon_mute_on, shadowOf(voice.iv_mute.drawable).createdFromResId)
        voice.iv_handsfree.performClick()
        assertTrue((app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)
        assertEquals(R.drawable.em_icon_speaker_on, shadowOf(voice.iv_handsfree.drawable).createdFromResId)

        // One minute on the test clock yields exactly one busy report for the session.
        clock.advanceTimeBy(1, TimeUnit.MINUTES)
        waitFor { server.calls.values.single().busy == 1 }

        // Hanging up with the button ends the server record and closes the screen with RESULT_OK.
        voice.btn_hangup.performClick()
        waitFor { server.calls.values.single().ended && voice.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(voice).resultCode)
    }

    @Test
    fun callHungUpAfterTheNetworkIsLost() {
        val errors = unhandledErrors()
        val (voice, call) = dial()
        // The server stops before the call connects. The failed record, and a minute later the
        // failed report, are each logged once, and hanging up still finishes the screen without
        // unhandled errors.
        server.stop()
        LinphoneManager.getLc().farEnd(call, LinphoneCall.State.Connected)
        waitFor { syslog("通话记录失败") == 1 }
        clock.advanceTimeBy(1, TimeUnit.MINUTES)
        assertEquals(1, syslog("通话上报失败"))
        voice.btn_hangup.performClick()
        waitFor { voice.isFinishing }
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun handsetOrFarEndHangUpAndUnansweredCall() {
        val (handset, first) = dial()
        LinphoneManager.getLc().farEnd(first, LinphoneCall.State.Connected)
        waitFor { handset.isStart }
        // handset_up is set as if the handset were lifted. The hang-up broadcast then ends the
        // call, closes its record and clears the flag.
        Preference.handset_up = true
        app.sendBroadcast(Intent(SliderActivity.ACTION_HANDSET_HANGUP))
        waitFor { handset.isFinishing && server.calls.values.all { it.ended } }
        assertFalse(Preference.handset_up)
        assertEquals(Activity.RESULT_OK, shadowOf(handset).resultCode)

        val (farEnd, second) = dial()
        LinphoneManager.getLc().farEnd(second, LinphoneCall.State.Connected)
        waitFor { farEnd.isStart }
        // Ending the call from the far end also closes the second record.
        LinphoneManager.getLc().farEnd(second, LinphoneCall.State.CallEnd)
        waitFor { farEnd.isFinishing && server.calls.size == 2 && server.calls.values.all { it.ended } }
        assertEquals(Activity.RESULT_OK, shadowOf(farEnd).resultCode)

        val (unanswered, third) = dial()
        // An error before connecting closes the screen with RESULT_CANCELED and adds no record, so
        // the count stays at two.
        LinphoneManager.getLc().farEnd(third, LinphoneCall.State.Error, "Busy Here")
        waitFor { unanswered.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unanswered).resultCode)
        assertEquals(2, server.calls.size)
    }
}
