/*
 * Runs SliderActivity under Robolectric against this test's own PlatformServer. The tests check
 * how the activity shows the server's adverts and how a card, given as a broadcast or as a UDP
 * datagram, logs in or is refused. They also check the device state after start and after destroy.
 * setUp marks the device as set up against that server before any activity exists, and start()
 * builds an activity and keeps its controller. tearDown destroys whichever activity is still
 * alive, then stops the server.
 */
package net.caldara.visionphone

import android.Manifest
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.provider.Settings
import android.view.View
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.android.synthetic.main.activity_slider.*
import net.caldara.isus.ISUSService
import net.caldara.visionphone.activity.ContactActivity
import net.caldara.visionphone.activity.SliderActivity
import net.caldara.visionphone.linphone.LinphoneManager
import net.caldara.visionphone.net.UDPServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLog
import platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class SliderActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = PlatformServer()
    /**
     * start() overwrites this each time; deviceState destroys its activity itself and clears this,
     * so tearDown's null-safe chain skips it.
     */
    private var controller: ActivityController<SliderActivity>? = null

    @Before
    fun setUp() {
        setUpDevice(server)
        // With these granted, RxPermissions.request answers true at once and adds no request
        // fragment.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    /**
     * The controller is recorded before setup(), so tearDown can still take the activity down when
     * setup throws.
     */
    private fun start() = Robolectric.buildActivity(SliderActivity::class.java).also { controller = it }.setup().get()

    /**
     * Binding the app's UDP port fails while another socket, such as the app's UDPServer, holds
     * it; any exception at all counts as listening.
     */
    private fun cardReaderListening() = try {
        DatagramSocket(InetSocketAddress(UDPServer.PORT)).close()
        false
    } catch (e: Exception) {
        true
    }

    @Test
    fun adverts() {
        val slides = start()
        waitFor { slides.slider.currentSlider != null }
        assertEquals("http://${server.address}/img/2196f3.png", slides.slider.currentSlider.url)
        assertEquals(View.GONE, slides.image_view.visibility)
        controller!!.pause().stop().destroy()

        // Needs at least two ads, else removeAt(1) throws; with one left, the test expects the
        // single image view instead of the slider.
        server.data.ads.removeAt(1)
        val one = start()
        waitFor { one.image_view.visibility == View.VISIBLE }
        assertEquals(View.GONE, one.slider.visibility)
        controller!!.pause().stop().destroy()

        // With the server stopped, loading the ads can only fail, and the test expects the no-ad
        // toast; tearDown destroys this third activity.
        server.stop()
        start()
        waitFor { lastToast() == app.getString(R.string.slider_no_ad) }
    }

    @Test
    fun cardLogin() {
        // A UDPServer from an earlier test may still hold the port; without this wait, the check
        // after start() could pass on that old socket.
        waitFor { !cardReaderListening() }
        val home = start()
        waitFor { cardReaderListening() }
        // The broadcast skips the socket; the test expects card 9999 to be refused with a toast
        // while the activity stays open.
        app.sendBroadcast(Intent(UDPServer.ACTION_RECEIVE_CARD).putExtra(UDPServer.EXTRA_CARD_NUM, "9999"))
        waitFor { lastToast()?.startsWith("登录失败") == true }
        assertFalse(home.isFinishing)

        // The same login through the real socket: "1234" encodes to 4 bytes, so the length 4 sends
        // the whole text.
        DatagramSocket().use { it.send(DatagramPacket("1234".toByteArray(), 4, InetAddress.getLoopbackAddress(), UDPServer.PORT)) }
        waitFor { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(ContactActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertEquals(1L, Preference.current_uid)
        assertEquals(1, server.sessions.size)

        controller!!.pause().stop().destroy()
        // Marks the device as set up with an empty server address, for which the test expects the
        // address-error toast and no finish.
        setUpDevice(null)
        val unset = start()
        app.sendBroadcast(Intent(UDPServer.ACTION_RECEIVE_CARD).putExtra(UDPServer.EXTRA_CARD_NUM, "1234"))
        waitFor { lastToast() == app.getString(R.string.login_take_photo_address_error) }
        assertFalse(unset.isFinishing)
    }

    @Test
    fun deviceState() {
        // Both are switched off first, so the asserts below show that start() turned them on.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME_ZONE, 0)
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 0)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        start()
        assertEquals(1, Settings.Global.getInt(app.contentResolver, Settings.Global.AUTO_TIME_ZONE))
        assertEquals(1, Settings.Global.getInt(app.contentResolver, Settings.Global.AUTO_TIME))
        assertEquals(ISUSService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(LinphoneManager.isInstanciated())

        // Three broadcasts are queued; waitFor idles the main looper, which delivers them, and
        // only then are the preferences and the CommandLog lines checked.
        app.sendBroadcast(Intent(SliderActivity.ACTION_HANDSET_UP))
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        app.sendBroadcast(Intent("net.caldara.isus.command").putExtra("cmd", "reboot")
                .putExtra("args", Bundle().apply { putString("delay", "5") }))
        waitFor { Preference.handset_plugin == 1 }
        assertTrue(Preference.handset_up)
        assertTrue(Preference.has_camera)
        val logged = ShadowLog.getLogsForTag("CommandLog").map { it.msg }
        assertTrue(logged.contains("command cmd: reboot") && logged.contains("args: delay <-> 5"))

        controller!!.pause().stop().destroy()
        controller = null
        assertEquals(ISUSService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(LinphoneManager.isInstanciated())
    }
}
