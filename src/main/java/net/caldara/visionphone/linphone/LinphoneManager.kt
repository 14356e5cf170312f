/*
 * Holds one LinphoneCore for the whole process and switches call audio between the speaker and the
 * earpiece. createAndStart must run before getInstance or getLc, which otherwise throw
 * IllegalStateException. destroy releases the core, so a later createAndStart builds a fresh one.
 */
package net.caldara.visionphone.linphone

import android.content.Context
import android.media.AudioManager

import org.linphone.core.LinphoneCore

/**
 * Linphone 内核管理：创建、拨号、声音路由
 */
class LinphoneManager private constructor(context: Context) {
    companion object {
        private var instance: LinphoneManager? = null

        @Synchronized
        fun createAndStart(context: Context) {
            // A second call keeps the existing core. Only the application context is kept, so the
            // singleton holds no activity.
            if (instance == null) instance = LinphoneManager(context.applicationContext)
        }

        fun isInstanciated() = instance != null

        @Synchronized
        fun destroy() {
            instance?.lc?.destroy()
            instance = null
        }

        fun getInstance(): LinphoneManager = checkNotNull(instance) { "LinphoneManager not instanciated" }

        fun getLc(): LinphoneCore = getInstance().lc

        /**
         * Returns null instead of throwing once destroy has run.
         */
        fun getLcIfManagerNotDestroyedOrNull(): LinphoneCore? = instance?.lc
    }

    private val lc = LinphoneCore()
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun newOutgoingCall(to: String, displayName: String) = lc.invite(to, displayName)

    fun routeAudioToSpeaker() {
        audioManager.isSpeakerphoneOn = true
    }

    fun routeAudioToReceiver() {
        audioManager.isSpeakerphoneOn = false
    }
}
