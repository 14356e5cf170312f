/*
 * Walks the first start of the app: the launcher activity, the set-up form filled in with this
 * server's address, the home screen, then the screen that a card datagram opens. next() follows
 * each started intent by building the activity it names with that same intent. The form's result
 * is handed back to the splash activity by hand. Each screen gets about a second of background
 * work before its texts are printed, since there is no single condition to wait for.
 */
package net.caldara.visionphone

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import net.caldara.isus.activity.InitActivity
import net.caldara.visionphone.net.UDPServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.PlatformServer

/**
 * README's start command (not one of the tests): the app from its launcher activity on a fresh
 * device, with the stand-in platform server running; prints each screen that it shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Only visible texts count: a hidden view, or one under a hidden parent, gives nothing. An
     * empty TextView falls back to its hint, and one with neither is dropped, so an empty form
     * field prints its hint.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotEmpty() }
        else -> emptyList()
    }

    private fun show(activity: Activity) {
        // Ten rounds of idle and a 100 ms sleep give the app's background requests about one
        // second to post their results.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        println("== ${activity.javaClass.simpleName}: ${texts(activity.window.decorView)}")
    }

    private fun next(from: Activity): Activity {
        waitFor { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        // The intent is passed on so the new activity sees its extras; the cast is unchecked.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    @Test
    fun start() {
        val server = PlatformServer()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        show(splash)

        // The cast throws if the splash activity started something other than the form.
        val form = next(splash) as InitActivity
        form.server.setText(server.address)
        form.schoolId.setText("S01")
        form.gateway.setText("127.0.0.1:5060")
        show(form)
        form.save.performClick()
        // Robolectric does not deliver a finished activity's result by itself, so the form's
        // result code is handed to the splash activity here.
        shadowOf(splash).receiveResult(form.intent, shadowOf(form).resultCode, null)

        val home = next(splash)
        show(home)
        println("-- card D5D600001234 swiped")
        DatagramSocket().use { it.send(DatagramPacket("1234".toByteArray(), 4, InetAddress.getLoopbackAddress(), UDPServer.PORT)) }
        show(next(home))
        server.stop()
    }
}
