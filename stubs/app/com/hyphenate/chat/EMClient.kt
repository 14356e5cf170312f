// Stand-in for Easemob's com.hyphenate (not served): a sign-in and calling service is not rebuilt.
// Signing in takes any non-empty account; the far end of a call reports through EMCallManager.farEnd.
package com.hyphenate.chat

import com.hyphenate.EMCallBack
import com.hyphenate.exceptions.EMServiceNotReadyException

interface EMCallStateChangeListener {
    enum class CallState { CONNECTING, CONNECTED, ACCEPTED, DISCONNECTED, NETWORK_UNSTABLE, NETWORK_NORMAL, NETWORK_DISCONNECTED, VIDEO_PAUSE, VIDEO_RESUME }

    enum class CallError { ERROR_NONE, ERROR_TRANSPORT, ERROR_UNAVAILABLE, REJECTED, ERROR_BUSY, ERROR_NORESPONSE, ERROR_NO_DATA, ERROR_LOCAL_SDK_VERSION_OUTDATED, ERROR_REMOTE_SDK_VERSION_OUTDATED }
}

typealias CallStateListener = (EMCallStateChangeListener.CallState, EMCallStateChangeListener.CallError) -> Unit

class EMClient private constructor() {
    companion object {
        private val INSTANCE = EMClient()

        @JvmStatic
        fun getInstance() = INSTANCE
    }

    private val callManager = EMCallManager(this)

    var currentUser: String? = null
        private set

    val isLoggedInBefore get() = currentUser != null

    val isConnected get() = currentUser != null

    fun callManager() = callManager

    /**
     * Answers on the caller's thread before returning, while Easemob's EMClient signs in against
     * its server and calls back later from another thread.
     */
    fun login(username: String, password: String, callback: EMCallBack) {
        if (username.isEmpty() || password.isEmpty()) {
            callback.onError(101, "invalid user name or password")
        } else {
            currentUser = username
            callback.onSuccess()
        }
    }

    fun logout(unbindToken: Boolean) = logout(unbindToken, null)

    fun logout(unbindToken: Boolean, callback: EMCallBack?) {
        currentUser = null
        callback?.onSuccess()
    }
}

class EMCallManager internal constructor(private val client: EMClient) {
    private val listeners = mutableListOf<CallStateListener>()
    /** The Easemob name of the peer being called, null when there is no call. */
    var callee: String? = null
        private set
    var isVideoPaused = false
        private set
    var isVoicePaused = false
        private set
    val isDirectCall = false

    fun addCallStateChangeListener(listener: CallStateListener) {
        listeners.add(listener)
    }

    fun removeCallStateChangeListener(listener: CallStateListener) {
        listeners.remove(listener)
    }

    /**
     * Both views are ignored here, while Easemob's call manager renders the local and the remote
     * video into them.
     */
    fun setSurfaceView(local: Any?, opposite: Any?) {}

    fun makeVideoCall(username: String) {
        if (!client.isLoggedInBefore) throw EMServiceNotReadyException(201, "not logged in")
        if (callee != null) throw EMServiceNotReadyException(802, "already in a call")
        callee = username
        farEnd(EMCallStateChangeListener.CallState.CONNECTING)
    }

    /** The far end: it accepts, or hangs up, rejects, is busy or offline (DISCONNECTED with its error). */
    fun farEnd(state: EMCallStateChangeListener.CallState, error: EMCallStateChangeListener.CallError = EMCallStateChangeListener.CallError.ERROR_NONE) {
        if (state == EMCallStateChangeListener.CallState.DISCONNECTED) callee = null
        listeners.toList().forEach { it(state, error) }
    }

    fun endCall() {
        if (callee != null) farEnd(EMCallStateChangeListener.CallState.DISCONNECTED)
    }

    fun pauseVideoTransfer() {
        isVideoPaused = true
    }

    fun resumeVideoTransfer() {
        isVideoPaused = false
    }

    fun pauseVoiceTransfer() {
        isVoicePaused = true
    }

    fun resumeVoiceTransfer() {
        isVoicePaused = false
    }
}
