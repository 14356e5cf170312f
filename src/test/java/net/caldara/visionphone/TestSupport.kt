/*
 * Helpers shared by the tests. waitFor polls a condition while idling the main looper. setUpDevice
 * and logInChild put the device and the user into a known state, and the rest read what the app
 * showed or logged.
 */
package net.caldara.visionphone

import android.os.Looper
import io.reactivex.plugins.RxJavaPlugins
import java.util.concurrent.CopyOnWriteArrayList
import net.caldara.isus.preference.PreferenceManager
import net.caldara.visionphone.net.APIService
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import platform.PlatformServer

/** Runs the main looper until the condition holds: the app's requests go on on other threads. */
fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The condition is checked before each idle, so one that already holds returns at once;
        // after about 10 s an IllegalStateException ends the test.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The device as set up with the isus form: the stand-in server and a VoIP gateway on this machine. */
fun setUpDevice(server: PlatformServer?) = PreferenceManager.getInstance().apply {
    // A null server leaves the address empty, yet initialized is still set, so the device counts
    // as set up.
    this.server = server?.address ?: ""
    exVoIPGateway = "127.0.0.1:5060"
    initialized = true
}

/** Logs a child in with a card, as the home screen does: the server's session and the current uid. */
fun logInChild(server: PlatformServer, card: String = "D5D600001234"): Long {
    setUpDevice(server)
    // Blocks on each request in turn; a missing response body throws at !!.
    val child = APIService.getLoginOTP(server.address, null, card, null).blockingFirst().body()!!.data
    Preference.current_uid = APIService.login(child.username, child.password).blockingFirst().body()!!.uid
    return Preference.current_uid
}

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Errors that reach RxJava's global handler: on a device, an error that nothing handles closes the app. */
fun unhandledErrors(): List<Throwable> = CopyOnWriteArrayList<Throwable>().also { errors -> RxJavaPlugins.setErrorHandler { errors.add(it) } }

/** How many of the app's log lines hold the text. */
fun syslog(text: String) = ShadowLog.getLogsForTag("Syslog").count { text in it.msg }
