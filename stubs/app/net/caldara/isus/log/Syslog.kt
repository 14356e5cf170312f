// Stand-in for the device library's log (net.caldara.isus, not served): written to Android's log.
package net.caldara.isus.log

import android.util.Log

object Syslog {
    private const val TAG = "Syslog"

    @JvmStatic
    fun logN(msg: String) = Log.d(TAG, msg)

    @JvmStatic
    fun logI(msg: String) = Log.i(TAG, msg)

    @JvmStatic
    fun logE(msg: String) = Log.e(TAG, msg)
}
