/*
 * Handles Linphone call-state changes for LinphoneVoiceActivity by writing straight into its views
 * and public fields. On Connected it enables the call controls, starts the timer and reports the
 * call start, then reports once a minute that the call is busy, using the sessid the start request
 * stored. CallEnd sends an end report only if the start succeeded, and CallEnd, Error and
 * CallReleased all hand over to callEndProcess.
 */
package net.caldara.visionphone.activity

import android.os.SystemClock
import android.util.Log

import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.kotlin.bindUntilEvent
import com.walker.anke.framework.visiable

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_linphone_voice.*

import net.caldara.visionphone.R
import net.caldara.visionphone.model.CALL_TYPE_PSTN_AUDIO
import net.caldara.visionphone.net.APIService

import org.linphone.core.LinphoneCall
import org.linphone.core.LinphoneCore
import org.linphone.core.LinphoneCoreListenerBase

/**
 * linphone 通话状态监听
 */
class LinphoneCallListener(private val activity: LinphoneVoiceActivity) : LinphoneCoreListenerBase() {
    override fun callState(lc: LinphoneCore?, call: LinphoneCall?, state: LinphoneCall.State?, message: String?) {
        Log.i("linphone", "state:" + state + ", reason: "
                + call?.reason
                + " ,msg: " + message)
        if (state == LinphoneCall.State.Connected) { // 接通
            activity.postSyslog("通话开始")
            activity.tv_call_state.text = activity.getString(R.string.voice_calling)
            activity.isCallEstablished = true
            activity.iv_mute.isEnabled = true
            activity.iv_handsfree.isEnabled = true
            activity.chronometer.visiable() // 显示
            // Setting base to the current elapsed time makes the chronometer count from zero at
            // the moment of connection.
            activity.chronometer.base = SystemClock.elapsedRealtime()
            activity.chronometer.start()

            // The sessid and isStart set on success are what the busy reports and the CallEnd
            // branch rely on; if this request fails, isStart stays false and no end report is ever
            // sent.
            APIService.callStart(CALL_TYPE_PSTN_AUDIO, activity.user.phone, activity.user.uid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(activity, ActivityEvent.DESTROY)
                .subscribeBy(
                    onError = { activity.postSyslog("通话记录失败-" + it.message) },
                    onNext = {
                        activity.sessid = checkNotNull(it.body()).data.sessid
                        activity.isStart = true
                    })

            // Seconds since the epoch, later passed to callEnd with the session id.
            activity.startTime = System.currentTimeMillis() / 1000
            val period: Long = 1 // 时间周期
            // First tick comes one period after connecting, then every period; the subscription
            // lasts until the activity is destroyed, not until the call ends.
            Observable.interval(period, period, TimeUnit.MINUTES) // 时间间隔
                .bindUntilEvent(activity, ActivityEvent.DESTROY)
                .subscribeBy {
                // Reads activity.sessid at each tick, so it sends whatever value the start request
                // has stored by then.
                APIService.callBusy(activity.sessid)
                    .subscribeBy(onError = { activity.postSyslog("通话上报失败-" + it.message) })
            }
        } else if (state == LinphoneCall.State.CallEnd) { // 挂断
            activity.postSyslog("通话挂断")
            if (activity.isStart) {
                APIService.callEnd(activity.sessid, activity.startTime)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindUntilEvent(activity, ActivityEvent.DESTROY)
                    .subscribeBy(
                        onError = { activity.postSyslog("结束通话记录失败-" + it.message) },
                        onNext = {
                            activity.isStart = false
                        })
            }
            // callEndProcess is reached from three states, so a call that passes through more than
            // one of them triggers it more than once.
            activity.callEndProcess()
        } else if (state == LinphoneCall.State.Error) { // 错误
            activity.postSyslog("通话错误-" + call?.errorInfo?.reason)
            activity.callEndProcess()
        } else if (state == LinphoneCall.State.CallReleased) {
            activity.callEndProcess()
        }
    }
}
