/*
 * Drives APIService against a local PlatformServer that is started fresh for each test and set up
 * on the device by setUpDevice. The tests cover card login and logout sessions, refused logins,
 * billing gates on calls and accounts, and a call session from start to end with its operation
 * log.
 */
package net.caldara.visionphone

import net.caldara.visionphone.activity.HXVideoCallActivity
import net.caldara.visionphone.model.CALL_TYPE_HX_VIDEO
import net.caldara.visionphone.net.APIService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.PlatformServer

@RunWith(RobolectricTestRunner::class)
class APIServiceTest {
    private lateinit var server: PlatformServer

    @Before
    fun start() {
        server = PlatformServer()
        setUpDevice(server)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun cardLoginOpensASessionThatLogoutCloses() {
        // logInChild yields 1L, the logged-in child's uid, and opens exactly one server session.
        // Contacts come back in the server's order.
        assertEquals(1L, logInChild(server))
        assertEquals(1, server.sessions.size)
        assertEquals(CALL_TYPE_HX_VIDEO, APIService.getVisionSetting().blockingFirst().body()!!.data.videoType)
        assertEquals(listOf("妈妈", "爸爸", "奶奶"), APIService.getContacts().blockingFirst().body()!!.list.map { it.name })

        APIService.logout().blockingFirst()
        assertTrue(server.sessions.isEmpty())
        // The cookie is still sent after logout, but the server refuses the closed session with a
        // non-zero errno.
        assertNotEquals(0, APIService.getContacts().blockingFirst().body()!!.errno)
    }

    @Test
    fun unknownCardAndWrongPasswordAreRefused() {
        // getLoginOTP needs the address passed in. An unknown card with no photo is refused, as is
        // a wrong password, and neither attempt opens a session.
        assertNotEquals(0, APIService.getLoginOTP(server.address, null, "D5D600009999", null).blockingFirst().body()!!.errno)
        assertNotEquals(0, APIService.login("xiaoming", "wrong").blockingFirst().body()!!.errno)
        assertTrue(server.sessions.isEmpty())
    }

    @Test
    fun billingHoldsUsersUnpaidUntilMarked() {
        logInChild(server)
        // Until both the child (uid 1) and the parent (uid 11) are marked paid, video calls are
        // unavailable. The parent's account also comes back with an empty username and retry
        // false.
        assertEquals(0, APIService.callAvaliable(CALL_TYPE_HX_VIDEO).blockingFirst().body()!!.data.avaliable)
        val unpaid = APIService.getEasemobInfo(11).blockingFirst().body()!!.data!!
        assertTrue(unpaid.username.isEmpty() && !unpaid.retry)

        server.markPaid(1)
        server.markPaid(11)
        assertEquals(1, APIService.callAvaliable(CALL_TYPE_HX_VIDEO).blockingFirst().body()!!.data.avaliable)
        assertEquals("parent11", APIService.getEasemobInfo(11).blockingFirst().body()!!.data!!.username)
        assertEquals("child1", APIService.getEasemobInfo(1).blockingFirst().body()!!.data!!.username)
    }

    @Test
    fun callSessionRecordsBusyEndAndLogs() {
        logInChild(server)
        val sessid = APIService.callStart(CALL_TYPE_HX_VIDEO, "11", 11).blockingFirst().body()!!.data.sessid
        APIService.callBusy(sessid).blockingFirst()
        APIService.postCommLog("m1", 1, "接通", 2, HXVideoCallActivity.Operator.OPERATE_ACCEPTED).blockingFirst()
        // The busy report and the log entry do not end the session; only callEnd does. A second
        // callEnd, or a busy report for an unknown sessid, is refused.
        assertFalse(server.calls.getValue(sessid).ended)
        assertEquals(0, APIService.callEnd(sessid, 1500000000).blockingFirst().body()!!.errno)

        val call = server.calls.getValue(sessid)
        assertEquals(1, call.busy)
        assertTrue(call.ended)
        // The log entry posted as OPERATE_ACCEPTED is stored with operate "-3".
        assertEquals("-3", server.commLogs.single()["operate"])
        assertNotEquals(0, APIService.callEnd(sessid, 1500000000).blockingFirst().body()!!.errno)
        assertNotEquals(0, APIService.callBusy("unknown").blockingFirst().body()!!.errno)
    }
}
