// Stand-in for the device library's management client (net.caldara.isus, not served). Its server,
// which commands devices, is not rebuilt: the service that it starts is a plain stand-in.
package net.caldara.isus

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import net.caldara.isus.log.Syslog

class ISUS private constructor() {
    companion object {
        private val INSTANCE = ISUS()

        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        lateinit var context: Context
            private set

        @JvmStatic
        fun getInstance() = INSTANCE

        @JvmStatic
        fun init(context: Context) {
            this.context = context.applicationContext
        }
    }

    fun startService() {
        context.startService(Intent(context, ISUSService::class.java))
    }

    fun stopService() {
        context.stopService(Intent(context, ISUSService::class.java))
    }
}

/**
 * Plain stand-in of the management service: a device server would deliver its commands as the
 * broadcast net.caldara.isus.command (extras version, cmd, cmdbid, args).
 */
class ISUSService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Syslog.logN("ISUS service started")
    }

    override fun onDestroy() {
        Syslog.logN("ISUS service stopped")
        super.onDestroy()
    }
}
