/*
 * Keeps the running Application reachable as App.instance and starts ISUS once, before any screen
 * or service runs.
 */
package net.caldara.visionphone

import android.app.Application

import net.caldara.isus.ISUS

class App : Application() {
    companion object {
        lateinit var instance: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        ISUS.init(this)
    }
}
