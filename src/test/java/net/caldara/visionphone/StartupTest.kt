/*
 * Checks the three ways the splash activity can go on. On first start it opens the set-up form
 * and, once the form is saved, SliderActivity. When the form is backed out of, the app closes. On
 * a device already set up, it goes straight to SliderActivity. Each test builds the activities by
 * hand from the intents the splash activity started, and hands the form's result back with
 * receiveResult.
 */
package net.caldara.visionphone

import android.app.Activity
import net.caldara.isus.activity.InitActivity
import net.caldara.isus.preference.PreferenceManager
import net.caldara.visionphone.activity.SliderActivity
import net.caldara.visionphone.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    @Test
    fun firstStartShowsTheFormThenTheHomeScreen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val formIntent = shadowOf(splash).nextStartedActivityForResult
        assertEquals(InitActivity::class.java.name, formIntent.intent.component!!.className)

        val form = Robolectric.buildActivity(InitActivity::class.java, formIntent.intent).setup().get()
        form.server.setText("127.0.0.1:8600")
        form.schoolId.setText("S01")
        // Saving writes the fields, marks the device initialized and finishes with RESULT_OK; the
        // gateway field keeps its stored value.
        form.save.performClick()
        assertTrue(form.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        assertTrue(PreferenceManager.getInstance().initialized)
        assertEquals("127.0.0.1:8600", PreferenceManager.getInstance().server)

        shadowOf(splash).receiveResult(formIntent.intent, Activity.RESULT_OK, null)
        assertEquals(SliderActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun backingOutOfTheFormClosesTheApp() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val formIntent = shadowOf(splash).nextStartedActivityForResult
        val form = Robolectric.buildActivity(InitActivity::class.java, formIntent.intent).setup().get()
        form.onBackPressed()
        // The form sets RESULT_CANCELED in onCreate, so backing out leaves that code and the
        // settings untouched.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).resultCode)
        assertFalse(PreferenceManager.getInstance().initialized)

        shadowOf(splash).receiveResult(formIntent.intent, Activity.RESULT_CANCELED, null)
        assertEquals(splash.getString(R.string.device_init_fail), lastToast())
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aDeviceSetUpGoesStraightToTheHomeScreen() {
        // initialized is true even though the server address is empty, which the test expects to
        // be enough for the splash activity to skip the form.
        setUpDevice(null)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(SliderActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
