// Stand-in for Linphone's org.linphone.core (not served): a VoIP engine on the device's audio is not
// rebuilt. It keeps the calls and reports each call state to its listeners on the main thread; the far
// end (the gateway and the phone that it rings) reports through farEnd.
package org.linphone.core

import android.os.Handler
import android.os.Looper

class LinphoneCall(val address: String, val displayName: String) {
    enum class State { OutgoingInit, OutgoingProgress, Connected, Error, CallEnd, CallReleased }

    class ErrorInfo(val reason: String)

    var state = State.OutgoingInit
        internal set
    var reason = "None"
        internal set
    var errorInfo: ErrorInfo? = null
        internal set
}

open class LinphoneCoreListenerBase {
    open fun callState(lc: LinphoneCore?, call: LinphoneCall?, state: LinphoneCall.State?, message: String?) {}
}

class LinphoneCore {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<LinphoneCoreListenerBase>()
    val calls = mutableListOf<LinphoneCall>()
    val currentCall: LinphoneCall? get() = calls.lastOrNull()
    /**
     * Fixed at false, and terminateConference does nothing, whereas Linphone reports and ends a
     * running conference.
     */
    val isInConference = false
    var isMicMuted = false
        private set
    var isSpeakerEnabled = false
        private set

    fun addListener(listener: LinphoneCoreListenerBase) {
        listeners.add(listener)
    }

    fun removeListener(listener: LinphoneCoreListenerBase) {
        listeners.remove(listener)
    }

    fun invite(address: String, displayName: String): LinphoneCall {
        val call = LinphoneCall(address, displayName)
        calls.add(call)
        report(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call")
        report(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress")
        return call
    }

    /** The far end: the phone rings, answers (Connected), hangs up (CallEnd) or fails (Error). */
    fun farEnd(call: LinphoneCall, state: LinphoneCall.State, reason: String = "None") {
        call.reason = reason
        if (state == LinphoneCall.State.Error) call.errorInfo = LinphoneCall.ErrorInfo(reason)
        report(call, state, reason)
        if (state == LinphoneCall.State.Error || state == LinphoneCall.State.CallEnd) release(call)
    }

    fun terminateCall(call: LinphoneCall) {
        report(call, LinphoneCall.State.CallEnd, "Call terminated")
        release(call)
    }

    fun terminateConference() {}

    fun terminateAllCalls() = calls.toList().forEach { terminateCall(it) }

    fun muteMic(muted: Boolean) {
        isMicMuted = muted
    }

    fun enableSpeaker(enabled: Boolean) {
        isSpeakerEnabled = enabled
    }

    fun destroy() {
        calls.clear()
        listeners.clear()
    }

    private fun release(call: LinphoneCall) {
        calls.remove(call)
        report(call, LinphoneCall.State.CallReleased, "Call released")
    }

    /**
     * Listeners run later on the main looper with no iterate() call, whereas Linphone fires
     * callState from inside iterate() on the thread that calls it.
     */
    private fun report(call: LinphoneCall, state: LinphoneCall.State, message: String) {
        handler.post {
            call.state = state
            listeners.toList().forEach { it.callState(this, call, state, message) }
        }
    }
}
