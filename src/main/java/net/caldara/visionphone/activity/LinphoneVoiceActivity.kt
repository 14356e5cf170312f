/*
 * Screen for an outgoing voice call to the contact passed in the intent. onCreate shows the
 * contact, registers the call listener and a hang-up broadcast receiver, then dials at once. The
 * mute and speaker buttons stay disabled until LinphoneCallListener reports the connection and
 * enables them; that listener also fills the public sessid, isStart and startTime fields and calls
 * callEndProcess, which sets the result and finishes. canResponse, flipped by onResume and
 * onPause, limits handset hang-up broadcasts to while the screen is in the foreground, and
 * onDestroy removes the listener and receiver.
 */
package net.caldara.visionphone.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import com.squareup.picasso.Picasso
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import jp.wasabeef.picasso.transformations.CropCircleTransformation

import kotlinx.android.synthetic.main.activity_linphone_voice.*

import net.caldara.isus.log.Syslog
import net.caldara.isus.preference.PreferenceManager
import net.caldara.visionphone.Preference
import net.caldara.visionphone.R
import net.caldara.visionphone.linphone.LinphoneManager
import net.caldara.visionphone.model.Contacts

class LinphoneVoiceActivity : RxAppCompatActivity() {

    /**
     * Set by the listener on connection; callEndProcess uses it to choose between RESULT_OK and
     * RESULT_CANCELED.
     */
    var isCallEstablished: Boolean = false
    /**
     * Read on first access; the non-null cast throws if the extra is missing or of another type.
     */
    val user: Contacts by lazy {
        intent.getSerializableExtra(ContactActivity.USER) as Contacts
    }
    /**
     * Session id from the call-start request; stays empty until that request succeeds.
     */
    var sessid = ""
    var isStart = false  // 是否 call start success
    var startTime: Long = 0
    private var microMuted: Boolean = false
    private var speakerEnabled: Boolean = false
    private var canResponse: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_linphone_voice)
        Syslog.logN("进入语音通话页面")
        tv_call_state.text = getString(R.string.voice_calling_process)
        Picasso.with(this)
            .load(user.avatar)
            .error(R.drawable.user_icon)
            .transform(CropCircleTransformation())
            .into(user_icon)
        tv_name.text = user.name
        iv_mute.isEnabled = false
        iv_handsfree.isEnabled = false

        iv_mute.setOnClickListener { toggleMicro() }
        iv_handsfree.setOnClickListener { toggleSpeaker() }
        btn_hangup.setOnClickListener { hangUp() }

        // Registered before call() so no state change of the new call is missed.
        LinphoneManager.getLcIfManagerNotDestroyedOrNull()?.addListener(listener)
        registerReceiver(phoneReceiver, IntentFilter(SliderActivity.ACTION_HANDSET_HANGUP))
        call()
    }

    override fun onResume() {
        super.onResume()
        canResponse = true
    }

    override fun onPause() {
        super.onPause()
        canResponse = false
    }

    override fun onDestroy() {
        super.onDestroy()
        LinphoneManager.getLcIfManagerNotDestroyedOrNull()?.removeListener(listener)
        unregisterReceiver(phoneReceiver)
    }

    private fun hangUp() {
        // Disabled so repeated taps send no further terminate requests; nothing re-enables it,
        // since the screen closes once the call ends.
        btn_hangup.isEnabled = false
        val lc = LinphoneManager.getLc()
        val currentCall = lc?.currentCall
        // Ends the current call if there is one, otherwise the conference, otherwise all calls, so
        // some termination is always attempted.
        if (currentCall != null) {
            lc.terminateCall(currentCall)
        } else if (lc.isInConference) {
            lc.terminateConference()
        } else {
            lc.terminateAllCalls()
        }
    }

    private val phoneReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts are ignored while paused; handset_up is cleared before hanging up.
            if (canResponse && SliderActivity.ACTION_HANDSET_HANGUP == intent?.action) {
                Preference.handset_up = false
                hangUp()
            }
        }
    }

    private fun call() {
        var exVoIPGateway = PreferenceManager.getInstance().exVoIPGateway
        // With no gateway configured, dialing goes through a fixed default address and port.
        if (exVoIPGateway.isEmpty()) {
            exVoIPGateway = "192.168.1.8:5060"
        }
        // The contact's phone is the user part of the SIP URI, e.g. phone 1001 gives sip:1001@
        // followed by the gateway.
        LinphoneManager.getInstance()?.newOutgoingCall("sip:${user.phone}@$exVoIPGateway", user.name)
        postSyslog("正在拨号")
    }

    private val listener = LinphoneCallListener(this)

    private fun toggleMicro() {
        val lc = LinphoneManager.getLc()
        // The flag is passed straight to muteMic.
        microMuted = !microMuted
        lc.muteMic(microMuted)
        iv_mute.setImageResource(if (microMuted) R.drawable.em_icon_mute_on else R.drawable.em_icon_mute_normal)
    }

    private fun toggleSpeaker() {
        // Turning the speaker on routes audio to it and also calls enableSpeaker(true); turning it
        // off only routes audio back to the receiver and makes no enableSpeaker call.
        speakerEnabled = !speakerEnabled
        if (speakerEnabled) {
            LinphoneManager.getInstance()
                .routeAudioToSpeaker()
            iv_handsfree.setImageResource(R.drawable.em_icon_speaker_on)
            LinphoneManager.getLc()
                .enableSpeaker(speakerEnabled)
        } else {
            LinphoneManager.getInstance().routeAudioToReceiver()
            iv_handsfree.setImageResource(R.drawable.em_icon_speaker_normal)
        }

    }

    fun callEndProcess() {
        tv_call_state.text = getString(R.string.voice_hang_up_state)
        // A connected call stops the timer and returns RESULT_OK; a call that never connected
        // returns RESULT_CANCELED.
        if (isCallEstablished) {
            chronometer.stop()
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        postSyslog("通话结束")
    }

    fun postSyslog(msg: String) {
        // Each message carries the current uid and the contact's uid, name and phone, so log lines
        // can be matched to a call.
        Syslog.logI("From uid is $" + Preference.current_uid
                + ", to user info: {uid:" + user.uid
                + ", name:" + user.name
                + ", phone:" + user.phone + "}" + ", msg is " + msg)

    }
}
