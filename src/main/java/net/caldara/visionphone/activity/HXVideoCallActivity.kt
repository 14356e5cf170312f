/*
 * Places an outgoing video call to the contact passed in the intent and turns the call manager's
 * state callbacks into screen updates, audio routing and server reports. onCreate registers
 * callStateListener and a handset-hangup receiver, starts the call on a background thread, plays a
 * looping outgoing tone and arms a 50-second no-answer timer. ACCEPTED stops the tone and timer,
 * starts the chronometer, opens a server call record and reports once a minute. DISCONNECTED
 * closes the record, shows why the call ended and, two seconds later, finishes with a result based
 * on the shown duration. hangUp, the back key and the timer all end the call through callEnd, so
 * apart from a failed start, DISCONNECTED is where the screen closes.
 */
package net.caldara.visionphone.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.SoundPool
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.widget.Toast

import com.hyphenate.chat.EMCallStateChangeListener
import com.hyphenate.chat.EMClient
import com.hyphenate.exceptions.EMServiceNotReadyException
import com.squareup.picasso.Picasso
import com.superrtc.sdk.VideoView
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.trello.rxlifecycle2.kotlin.bindUntilEvent
import com.walker.anke.framework.gone
import com.walker.anke.framework.invisiable
import com.walker.anke.framework.visiable

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import jp.wasabeef.picasso.transformations.CropCircleTransformation

import kotlinx.android.synthetic.main.activity_hx_video.*

import net.caldara.isus.log.Syslog
import net.caldara.visionphone.Preference
import net.caldara.visionphone.R
import net.caldara.visionphone.model.CALL_TYPE_HX_VIDEO
import net.caldara.visionphone.model.Contacts
import net.caldara.visionphone.net.APIService

import org.jetbrains.anko.audioManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

/**
 * Needs a Contacts extra under ContactActivity.USER; user is read lazily, so a missing extra or
 * one of another type throws at its first read, the avatar load in onCreate.
 */
class HXVideoCallActivity : RxAppCompatActivity() {

    /**
     * 本次通话挂断类型
     */
    enum class CallingState { CANCELLED, NORMAL, REFUSED, BEREFUSED, UNANSWERED, OFFLINE, NO_RESPONSE, BUSY, VERSION_NOT_SAME }

    /**
     * 运维操作类型
     */
    enum class Operator(val value: Int) {
        /** 通话正在建立连接  */
        OPERATE_CONNECTING(-1),

        /** 连接已建立  */
        OPERATE_CONNECTED(-2),

        /** 接通  */
        OPERATE_ACCEPTED(-3),

        /** 未接通时结束通话   */
        OPERATE_CANNEL(-4),

        /** 对方拒绝接听    */
        OPERATE_REFUSED(-5),

        /** 别人无响应 */
        OPERATE_NORESPONSE(-6),

        /** 自己挂断   */
        OPERATE_HANGUP(-7),

        /** 对方挂断   */
        OPERATE_HANGUP_OTHER(-8),

        /** 呼叫 失败 */
        OPERATE_CALL_FAIL(-9),

        /** 连接失败  */
        OPERATE_CONNECT_FAIL(-10),

        /** 网络变化  */
        OPERATE_NETWORK_CHANGE(-11)
    }


    companion object {
        val TAG = "HXVideoCallActivity"

        //拨打视频电话
        val MSG_CALL_MAKE_VIDEO = 0
        //拨打语音电话
        val MSG_CALL_MAKE_VOICE = 1
        //接听电话
        val MSG_CALL_ANSWER = 2
        //挂断电话
        val MSG_CALL_REJECT = 3
        //结束通话
        val MSG_CALL_END = 4
        //释放handler
        val MSG_CALL_RLEASE_HANDLER = 5
        //切换摄像头
        val MSG_CALL_SWITCH_CAMERA = 6
    }

    /**
     * Null until the last step of onCreate, so the safe calls in the listener and in onDestroy do
     * nothing if they run earlier.
     */
    var disposable: Disposable? = null
    /**
     * Cleared in onPause and set in onResume, so the handset-hangup broadcast ends the call only
     * while this screen is in the foreground.
     */
    private var canResponse = true
    /**
     * Set only by hangUp; the NORMAL branch of DISCONNECTED reads it to log OPERATE_HANGUP instead
     * of OPERATE_HANGUP_OTHER. The back key and the timer leave it false.
     */
    var endCallTriggerByMe = false
    /**
     * True once ACCEPTED has run; onUserLeaveHint and onResume pause or resume video only then.
     */
    var isInCalling = false
    /**
     * True from a successful callStart reply until a successful callEnd reply; DISCONNECTED sends
     * callEnd only while it is set.
     */
    var isStart = false
    private var microMuted = false
    var speakerEnabled = false
    /**
     * Seconds since the epoch at acceptance, sent with callEnd.
     */
    var startTime: Long = 0
    /**
     * Filled from the callStart reply; the per-minute callBusy reports and callEnd send whatever
     * value it holds when they fire.
     */
    var sessid = ""
    /**
     * Created on the first postLog and kept for the screen's life, so every operation log of this
     * screen carries the same id.
     */
    private val msgid by lazy{ UUID.randomUUID().toString() }
    /**
     * Stays CANCELLED until ACCEPTED sets NORMAL; the fallback branch of DISCONNECTED reads it to
     * tell a hang-up from an unanswered call.
     */
    var callingState = CallingState.CANCELLED
    /**
     * Chronometer text captured when the call ends; the closing timer returns RESULT_CANCELED
     * while it is 00:00, for example when the chronometer never started, and RESULT_OK for a value
     * such as 01:23.
     */
    var callDuration = "00:00"
    /**
     * Stream id from playMakeCallSounds, stays -1 until the tone starts; callEnd and ACCEPTED stop
     * the looping tone by this id.
     */
    var streamID = -1
    /**
     * Plays at most one stream at a time on the ring stream; released in onDestroy.
     */
    val soundPool: SoundPool by lazy { SoundPool(1, AudioManager.STREAM_RING, 0) }
    private val ringtone: Ringtone by lazy {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        audioManager.mode = AudioManager.MODE_RINGTONE
        audioManager.isSpeakerphoneOn = true
        RingtoneManager.getRingtone(this@HXVideoCallActivity, uri)
    }
    /**
     * Loading is asynchronous, and a sample that is not ready yet plays nothing, so this waits for
     * the load. It is first read on the call's background thread.
     */
    private val outgoing: Int by lazy {
        val loaded = CountDownLatch(1)
        // Set before load() so that a completion firing right away still counts the latch down.
        soundPool.setOnLoadCompleteListener { _, _, _ -> loaded.countDown() }
        // Returns the sample id that playMakeCallSounds passes to play.
        soundPool.load(this, R.raw.em_outgoing, 1).also { loaded.await() }
    }
    val user: Contacts by lazy{ intent.getSerializableExtra(ContactActivity.USER) as Contacts }
    //通话状态回调
    private val callStateListener = { callState: EMCallStateChangeListener.CallState, error: EMCallStateChangeListener.CallError ->
        when (callState) {
            // States arrive in call order: CONNECTING and CONNECTED only log and change the status
            // text, ACCEPTED starts the call, DISCONNECTED ends it. postLog runs outside
            // runOnUiThread because it only subscribes on the io scheduler.
            EMCallStateChangeListener.CallState.CONNECTING -> {
                postLog(Operator.OPERATE_CONNECTING, "")
                runOnUiThread { tv_call_state.text = getString(R.string.video_are_connected_to_each_other) }
            }

            EMCallStateChangeListener.CallState.CONNECTED -> {
                postLog(Operator.OPERATE_CONNECTED, "")
                runOnUiThread { tv_call_state.text = getString(R.string.video_have_connected_with) }
            }

            EMCallStateChangeListener.CallState.ACCEPTED -> {
                postLog(Operator.OPERATE_ACCEPTED, "")
                // Cancels the no-answer timer so it can no longer end the accepted call.
                disposable?.dispose()
                runOnUiThread {

                // Stops the looping outgoing tone.
                soundPool.stop(streamID)
                // Shows whether media flows directly between the peers or through a relay.
                tv_is_p2p.text = if (EMClient.getInstance().callManager().isDirectCall) "Direct" else "Relay"
                // Icon, route and speakerEnabled are reset together so the first toggleSpeaker
                // turns the speaker on.
                iv_handsfree.imageResource = R.drawable.em_icon_speaker_normal
                closeSpeakerOn()
                speakerEnabled = false
                isInCalling = true
                chronometer.visiable()
                // Base set to now, so the display counts from acceptance and later becomes
                // callDuration.
                chronometer.base = SystemClock.elapsedRealtime()
                chronometer.start()
                tv_name.invisiable()
                user_icon.invisiable()
                tv_call_state.text = getString(R.string.video_in_the_call)
                // NORMAL lets taps on root_layout toggle the control bars and makes DISCONNECTED
                // treat the end as a hang-up.
                callingState = CallingState.NORMAL
                //添加通话记录
                APIService.callStart(CALL_TYPE_HX_VIDEO,user.uid.toString(),user.uid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .bindUntilEvent(this,ActivityEvent.DESTROY)
                        .subscribeBy (
                            onError = { Syslog.logE("添加通话记录失败: ${it.message}") },
                            onNext = {
                                val result = checkNotNull(it.body())
                                sessid = result.data.sessid
                                isStart =true
                            }
                        )
                //通话期间每分钟上报一次
                startTime = System.currentTimeMillis() /1000
                // First tick comes one minute after acceptance, then one every minute until the
                // activity is destroyed; each tick sends callBusy with the current sessid.
                Observable.interval(1,1, TimeUnit.MINUTES)
                        .bindUntilEvent(this,ActivityEvent.DESTROY)
                        .subscribeBy(
                                onNext = {APIService.callBusy(sessid).subscribeBy(onError = { Syslog.logE("通话上报失败: ${it.message}") })}
                        )
            }
            }

            // Only shows the banner; the call goes on, and NETWORK_NORMAL hides the banner again.
            EMCallStateChangeListener.CallState.NETWORK_DISCONNECTED -> {
                postLog(Operator.OPERATE_NETWORK_CHANGE, "无网络")
                runOnUiThread {
                    tv_network_status.visiable()
                    tv_network_status.text = getString(R.string.video_network_unavailable)
                }
            }

            EMCallStateChangeListener.CallState.NETWORK_UNSTABLE -> runOnUiThread {
                tv_network_status.visiable()
                // ERROR_NO_DATA is set apart from other instability only in the log text and the
                // banner.
                if (error == EMCallStateChangeListener.CallError.ERROR_NO_DATA) {
                    postLog(Operator.OPERATE_NETWORK_CHANGE, "没有通话数据")
                    tv_network_status.text = getString(R.string.video_no_call_data)
                } else {
                    postLog(Operator.OPERATE_NETWORK_CHANGE, "网络不稳定")
                    tv_network_status.text = getString(R.string.video_network_unstable)
                }
            }

            // Hides the banner that either of the two cases above showed.
            EMCallStateChangeListener.CallState.NETWORK_NORMAL -> runOnUiThread {
                tv_network_status.invisiable()
                postLog(Operator.OPERATE_NETWORK_CHANGE, "网络正常")
            }

            // Only a toast; video pause state is not tracked here.
            EMCallStateChangeListener.CallState.VIDEO_PAUSE -> runOnUiThread { Toast.makeText(this, R.string.video_pause, Toast.LENGTH_SHORT).show() }
            EMCallStateChangeListener.CallState.VIDEO_RESUME -> runOnUiThread { Toast.makeText(this, R.string.video_resume, Toast.LENGTH_SHORT).show() }
            EMCallStateChangeListener.CallState.DISCONNECTED -> {
                // Closes the server record only if callStart succeeded; a successful reply clears
                // isStart.
                if(isStart){
                    APIService.callEnd(sessid,startTime)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .bindUntilEvent(this,ActivityEvent.DESTROY)
                            .subscribeBy (
                                    onError = { Syslog.logE("结束通话记录失败: ${it.message}") },
                                    onNext = {
                                        isStart = false
                                    }
                            )
                }
                // Disposes the no-answer timer for ends that came from elsewhere, so it cannot
                // call endCall again.
                disposable?.dispose()
                runOnUiThread {
                    // Known errors set their own state and text; any other error falls through to
                    // the callingState check below.
                    when (error) {
                        EMCallStateChangeListener.CallError.REJECTED -> {
                            callingState = CallingState.BEREFUSED
                            tv_call_state.text = getString(R.string.video_the_other_party_refused_to_accept)
                            postLog(Operator.OPERATE_REFUSED, tv_call_state.text.toString())
                        }
                        EMCallStateChangeListener.CallError.ERROR_TRANSPORT -> {
                            tv_call_state.text = getString(R.string.video_connection_failure)
                            postLog(Operator.OPERATE_CONNECT_FAIL, tv_call_state.text.toString())
                        }
                        EMCallStateChangeListener.CallError.ERROR_UNAVAILABLE -> {
                            callingState = CallingState.OFFLINE
                            tv_call_state.text = getString(R.string.video_the_other_party_is_not_online)
                            postLog(Operator.OPERATE_CALL_FAIL, tv_call_state.text.toString())
                        }
                        EMCallStateChangeListener.CallError.ERROR_BUSY -> {
                            callingState = CallingState.BUSY
                            tv_call_state.text = getString(R.string.video_the_other_is_on_the_phone_please)
                            postLog(Operator.OPERATE_CALL_FAIL, tv_call_state.text.toString())
                        }
                        EMCallStateChangeListener.CallError.ERROR_NORESPONSE -> {
                            callingState = CallingState.NO_RESPONSE
                            tv_call_state.text = getString(R.string.video_the_other_party_did_not_answer)
                            postLog(Operator.OPERATE_NORESPONSE, tv_call_state.text.toString())
                        }
                        EMCallStateChangeListener.CallError.ERROR_LOCAL_SDK_VERSION_OUTDATED -> {
                            callingState = CallingState.VERSION_NOT_SAME
                            tv_call_state.text = getString(R.string.video_call_version_inconsistent)
                            postLog(Operator.OPERATE_CALL_FAIL, tv_call_state.text.toString())
                        }
                        EMCallStateChangeListener.CallError.ERROR_REMOTE_SDK_VERSION_OUTDATED -> {
                            callingState = CallingState.VERSION_NOT_SAME
                            tv_call_state.text = getString(R.string.video_call_version_inconsistent)
                            postLog(Operator.OPERATE_CALL_FAIL, tv_call_state.text.toString())
                        }
                        else -> when (callingState) {
                            // Reached only after ACCEPTED; endCallTriggerByMe tells the user's own
                            // hang-up from the peer's.
                            CallingState.NORMAL -> {
                                tv_call_state.text = getString(R.string.video_hang_up)
                                if (endCallTriggerByMe) {
                                    postLog(Operator.OPERATE_HANGUP, "本人挂断")
                                } else {
                                    postLog(Operator.OPERATE_HANGUP_OTHER, "对方挂断")
                                }
                            }
                            else -> {
                                // Any other state means the call ended before acceptance, so it is
                                // reported as cancelled.
                                callingState = CallingState.CANCELLED
                                tv_call_state.text = getString(R.string.video_did_not_answer)
                                postLog(Operator.OPERATE_CANNEL, tv_call_state.text.toString())
                            }
                        }
                    }
                    // Disables hang-up so the closing screen cannot end the call a second time.
                    btn_hangup.isEnabled = false
                    chronometer.stop()
                    // Read after stop() so it matches the frozen display; the closing timer picks
                    // the result from this value.
                    callDuration = chronometer.text.toString()
                    // Waits two seconds so the end reason stays readable before the screen closes.
                    Observable.timer(2000, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                // Removed first so no later state change reaches the closing
                                // screen; onDestroy removes it again.
                                removeCallStateListener()
                                // Fades the whole layout from opaque to transparent over 1200 ms.
                                val animation = AlphaAnimation(1.0f,0.0f)
                                animation.duration = 1200
                                root_layout.startAnimation(animation)
                                if (callDuration == "00:00") {
                                    setResult(Activity.RESULT_CANCELED)
                                } else {
                                    setResult(Activity.RESULT_OK)
                                }
                                finish()
                            }
                }
            }

            else -> {}
        }
    }
    private val phoneReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Ends the call when the handset is put down, only while canResponse is true, and
            // clears Preference.handset_up before hanging up.
            if(canResponse){
                when(intent?.action) {
                    SliderActivity.ACTION_HANDSET_HANGUP -> {
                        Preference.handset_up = false
                        hangUp()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hx_video)
        Syslog.logN("进入视频通话页面")
        //防止锁屏
        window.addFlags (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        //监听听筒挂机
        registerReceiver(phoneReceiver, IntentFilter(SliderActivity.ACTION_HANDSET_HANGUP))
        // Hang-up, mute and speaker each go through a method that keeps the icon, the flag and the
        // call manager in step.
        btn_hangup.setOnClickListener { hangUp() }
        iv_mute.setOnClickListener { toggleMicro() }
        iv_handsfree.setOnClickListener { toggleSpeaker() }
        // During a connected call a tap toggles both control bars: shown with aspect-fit scaling,
        // hidden with aspect-fill so the remote video fills the screen.
        root_layout.setOnClickListener{
            if (callingState == CallingState.NORMAL) {
                if (ll_bottom_container.visibility != View.VISIBLE) {
                    ll_bottom_container.visiable()
                    ll_top_container.visiable()
                    opposite_surface.setScaleMode(VideoView.EMCallViewScaleMode.EMCallViewScaleModeAspectFit)
                } else {
                    ll_bottom_container.gone()
                    ll_top_container.gone()
                    opposite_surface.setScaleMode(VideoView.EMCallViewScaleMode.EMCallViewScaleModeAspectFill)
                }
            }
        }
        //获取传送其来的数据
        tv_name.text = getString(R.string.video_waiting_accept)
        // Loads the contact's avatar cropped to a circle and falls back to the default user_icon
        // drawable on error.
        Picasso.with(this)
                .load(user.avatar)
                .error(R.drawable.user_icon)
                .transform(CropCircleTransformation())
                .into(user_icon)

        // Keeps the local preview drawn above the remote video surface.
        local_surface.setZOrderMediaOverlay(true)
        local_surface.setZOrderOnTop(true)
        tv_call_state.text = getString(R.string.video_are_connected_to_each_other)

        // The listener is added before the call starts so no early state is missed; setSurfaceView
        // binds the local preview and the remote view.
        EMClient.getInstance().callManager().addCallStateChangeListener(callStateListener)
        EMClient.getInstance().callManager().setSurfaceView(local_surface, opposite_surface)

        // makeVideoCall runs off the main thread, and playMakeCallSounds reads outgoing, whose
        // first read blocks until the tone has loaded.
        doAsync {
            var msg:String?
            try{
                EMClient.getInstance().callManager().makeVideoCall(user.easemob)
                // Reached only if makeVideoCall did not throw.
                streamID = playMakeCallSounds()
            }catch (e: EMServiceNotReadyException){
                // Maps the listed error codes to message strings and uses the exception message
                // for any other code; the toast is followed by finish() with no result set and no
                // endCall.
                msg = when (e.errorCode){
                    101 -> getString(R.string.video_illegal_user_name)
                    2 -> getString(R.string.video_can_not_connect_chat_server_connection)
                    201 -> getString(R.string.video_is_not_yet_connected_to_the_server)
                    801 -> getString(R.string.video_the_other_is_on_the_phone)
                    802 -> getString(R.string.video_waiting_accept)
                    else -> e.message
                }
                uiThread {
                    toast(msg.toString())
                    finish()
                }
            }
        }
        // If the call is not accepted within 50 seconds it is ended here; the ACCEPTED and
        // DISCONNECTED branches and onDestroy dispose this timer so it cannot end a call after that.
        disposable = Observable.timer(50, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { callEnd() }

    }

    /**
     * Called when the user leaves by choice; only an accepted call pauses video, and onResume
     * resumes it.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (isInCalling) {
            EMClient.getInstance().callManager().pauseVideoTransfer()
        }
    }


    /**
     * Resumes video paused by onUserLeaveHint and re-enables the handset receiver.
     */
    override fun onResume() {
        super.onResume()
        if (isInCalling) {
            EMClient.getInstance().callManager().resumeVideoTransfer()
        }
        canResponse = true
    }

    override fun onPause() {
        super.onPause()
        canResponse = false
    }

    /**
     * Undoes what onCreate set up: video renderers, the receiver, the sound pool, the audio mode
     * and the call state listener.
     */
    override fun onDestroy() {
        // The no-answer timer must not end a later screen's call
        disposable?.dispose()
        // Frees both video renderers.
        local_surface.renderer.dispose()
        opposite_surface.renderer.dispose()
        unregisterReceiver(phoneReceiver)
        soundPool.release()
        ringtone.stop()
        // Runs after ringtone.stop(). Creating the ringtone lazily changes the audio mode and turns
        // the speakerphone on, so the reset must come after it.
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false
        audioManager.isMicrophoneMute = false
        // Also covers exits that never reached the closing timer of DISCONNECTED, such as a failed
        // start.
        EMClient.getInstance().callManager().removeCallStateChangeListener(callStateListener)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Ends the call like hanging up: the DISCONNECTED state reports the end, sets the result
        // from the duration and closes the screen.
        callDuration = chronometer.text.toString()
        callEnd()
    }

    /**
     * Sets ringtone mode with the speaker off, then plays outgoing at volume 0.3 on both channels
     * with priority 1, looping forever (-1) at normal rate, and returns the stream id.
     */
    fun playMakeCallSounds(): Int {
        audioManager.mode = AudioManager.MODE_RINGTONE
        audioManager.isSpeakerphoneOn = false
        return soundPool.play(outgoing, 0.3f, 0.3f, 1, -1, 1f)
    }

    fun removeCallStateListener() {
        EMClient.getInstance().callManager().removeCallStateChangeListener(callStateListener)
    }

    /**
     * 打开扬声器
     */
    private fun openSpeakerOn() {
        // Both speaker helpers end in MODE_IN_COMMUNICATION, which replaces the ringtone mode that
        // playMakeCallSounds set once ACCEPTED calls closeSpeakerOn.
        if (!audioManager.isSpeakerphoneOn) audioManager.isSpeakerphoneOn = true
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    /**
     * 关闭扬声器
     */
    fun closeSpeakerOn() {
        // The speaker setting is written only when it would change.
        if (audioManager.isSpeakerphoneOn) audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    /**
     * Marks the end as the user's own so DISCONNECTED logs OPERATE_HANGUP; the screen itself
     * closes from DISCONNECTED.
     */
    private fun hangUp(){
        btn_hangup.isEnabled = false
        chronometer.stop()
        endCallTriggerByMe = true
        tv_call_state.text = getString(R.string.voice_hang_up_state)
        callEnd()
    }

    /**
     * 结束通话
     */
    private fun callEnd() {
        // Stops the outgoing tone first, for ends before acceptance; endCall then leads to the
        // DISCONNECTED callback.
        soundPool.stop(streamID)
        EMClient.getInstance().callManager().endCall()
    }

    /**
     * Flips between pausing and resuming voice transfer and keeps the icon in step.
     */
    private fun toggleMicro() {
        if (microMuted) {
            iv_mute.imageResource = R.drawable.em_icon_mute_normal
            EMClient.getInstance().callManager().resumeVoiceTransfer()
        } else {
            iv_mute.imageResource = R.drawable.em_icon_mute_on
            EMClient.getInstance().callManager().pauseVoiceTransfer()
        }
        // When microMuted is true, voice transfer is paused and the mute-on icon is shown.
        microMuted = !microMuted
    }
    /**
     * Same pattern for the speaker: when speakerEnabled is true, the speaker-on icon is shown and
     * the speaker is on.
     */
    private fun toggleSpeaker() {
        if (speakerEnabled) {
            iv_handsfree.imageResource = R.drawable.em_icon_speaker_normal
            closeSpeakerOn()
        } else {
            iv_handsfree.imageResource = R.drawable.em_icon_speaker_on
            openSpeakerOn()
        }
        speakerEnabled = !speakerEnabled
    }

    //运营日志
    fun postLog(operate: Operator, msg: String){
        // Runs on the io scheduler with no observeOn, since only errors are handled; each report
        // carries msgid, the fixed value 1, the message, the call type and the operation.
        APIService.postCommLog(msgid, 1, msg, CALL_TYPE_HX_VIDEO, operate)
                .subscribeOn(Schedulers.io())
                .bindUntilEvent(this,ActivityEvent.DESTROY)
                .subscribeBy(onError = { Syslog.logE("运营日志上报失败: ${it.message}") })
    }
}
