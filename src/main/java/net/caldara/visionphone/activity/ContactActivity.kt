/*
 * Shows the user's contact list and starts voice or video calls from it. At creation it runs three
 * requests at once: plan settings, the contact list, and the signed-in user's Easemob account,
 * which is then logged in through EMClient. Each contact whose `available` is false gets its own
 * account lookup, and the result updates that row through the adapter. Video calls need the
 * `hasHX` and `isLoginHX` flags set along that path, and both call types pass a billing check
 * before opening a call screen. The page logs out and finishes on back, on a RESULT_OK from a call
 * screen, or after 30 seconds in the foreground.
 */
package net.caldara.visionphone.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.widget.Toast

import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.trello.rxlifecycle2.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_contact.*

import net.caldara.isus.log.Syslog
import net.caldara.visionphone.Preference
import net.caldara.visionphone.R
import net.caldara.visionphone.adapter.ContactAdapter
import net.caldara.visionphone.model.CALL_TYPE_HX_VIDEO
import net.caldara.visionphone.model.CALL_TYPE_PSTN_AUDIO
import net.caldara.visionphone.model.Contacts
import net.caldara.visionphone.model.EasemobUser
import net.caldara.visionphone.net.APIService

import org.jetbrains.anko.startActivityForResult

class ContactActivity : RxAppCompatActivity() {
    companion object {
        /**
         * The same request code is used for both call screens, and onActivityResult does not check
         * it.
         */
        val REQUEST_CODE = 0
        val USER = "user"
        /**
         * Delays in seconds: the n-th retry waits RETRY_DELAYS[n-1], so the third waits 10 s, and
         * all five together wait 2+5+10+30+60 = 107 s before giving up.
         */
        val RETRY_DELAYS = arrayOf(2L, 5L, 10L, 30L, 60L)
    }
    /**
     * Holds the auto-logout timer so that onPause can cancel it.
     */
    private var disposable: Disposable? = null
    /**
     * Becomes true when the signed-in user's account answer arrives, and goes back to false if
     * that answer has no credentials and retry is off.
     */
    private var hasHX = false
    /**
     * Set only in the login success callback and never reset here, so a failed login keeps video
     * calls refused with the no-login toast.
     */
    private var isLoginHX = false
    private val contacts: MutableList<Contacts> = mutableListOf()
    /**
     * The adapter shares the `contacts` list itself, so appending to that list and calling
     * notifyDataSetChanged is enough to show new rows.
     */
    private val adapter: ContactAdapter by lazy {
        ContactAdapter(contacts,
                { makeVideo(it) },
                { makeVoice(it) },
                { makeChat(it) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)

        Syslog.logN("进入联系人列表页")

        tool_bar.title = getString(R.string.contact_title)

        setSupportActionBar(tool_bar)

        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.addItemDecoration(DividerItemDecoration(recycler_view.context, DividerItemDecoration.VERTICAL))
        recycler_view.adapter = adapter

        // The three requests finish in no fixed order, so a tap on video before the account call
        // returns hits the `hasHX` check.
        getVisionSetting()
        getLoginEaseMob()
        getContact()
    }

    override fun onResume() {
        super.onResume()

        // Log out and close the page 30 seconds after it is shown
        disposable = Observable.timer(1000 * 30, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // onPause disposes this timer, so leaving the page and coming back restarts
                    // the full 30 seconds.
                    logout()
                    finish()
                })
    }

    override fun onPause() {
        super.onPause()

        // Cancelling here means the timer only logs the user out while the page stays in the
        // foreground.
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any OK result from either call screen ends the whole session, not just the call.
        if (resultCode == Activity.RESULT_OK) {
            logout()
            finish()
        }
    }

    /**
     * super is not called; finish() alone closes the page after logging out.
     */
    override fun onBackPressed() {
        logout()
        finish()
    }

    private fun getVisionSetting() {
        // The plan types are stored in Preference before the whole list is redrawn, so rows drawn
        // afterwards see the new values.
        APIService.getVisionSetting()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeBy(
                        onError = { Syslog.logE("获取套餐配置信息失败: ${it.message}") },
                        onNext = {
                            val result = it.body()!!
                            Preference.audio_type = result.data.audioType
                            Preference.video_type = result.data.videoType

                            adapter.notifyDataSetChanged()
                        }
                )
    }

    private fun getContact() {
        Syslog.logN("开始获取联系人列表")

        APIService.getContacts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeBy(
                        onError = {
                            Toast.makeText(this, R.string.contact_get_list_error
                                    , Toast.LENGTH_SHORT).show()
                            Syslog.logE("获取联系人列表失败: ${it.message}")
                        },
                        onNext = {
                            val result = it.body()!!
                            if (result.errno != 0) {
                                // In RxJava 2 a throw inside onNext is passed to the onError
                                // handler above, so a nonzero errno shows the same toast as a
                                // network failure.
                                throw Throwable("服务器错误")
                            }
                            Syslog.logE("获取联系人列表成功")
                            contacts.addAll(result.list)
                            adapter.notifyDataSetChanged()

                            contacts
                                    .filter { !it.available }
                                    .forEach {
                                        // Each unavailable contact starts its own request with its
                                        // own retry count.
                                        getEaseAccount(it.uid)
                                    }
                        })
    }

    private fun getLoginEaseMob() {
        // Captured by the retryWhen lambda and shared across every resubscription of this one
        // request, so it counts retries, not responses.
        var count = 0

        Syslog.logN("获取已登录用户环信信息")
        APIService.getEasemobInfo(Preference.current_uid)
                // An error status, or an incomplete account with retry set, fails here, upstream
                // of retryWhen, so that it is fetched again
                .doOnNext {
                    val result = it.body()!!
                    if (result.errno != 0 || result.data == null)
                        throw Throwable("服务器状态错误：${result.errno}")
                    // An empty username or password with retry true is retried. With retry false
                    // the answer passes on to onNext, which clears `hasHX`.
                    if ((result.data.username.isEmpty() || result.data.password.isEmpty()) && result.data.retry)
                        throw Throwable("环信信息无效")
                }
                // Retry at most five times, waiting the delays from RETRY_DELAYS
                .retryWhen {
                    // Each upstream error reaches this flatMap. A timer emission resubscribes and
                    // repeats the request. The sixth error ends the chain with the message
                    // "Finish", which is what onError logs instead of the original cause.
                    it.flatMap {
                        count++
                        if (count <= 5)
                            Observable.timer(RETRY_DELAYS.get(count - 1), TimeUnit.SECONDS)
                        else
                            Observable.error<Long>(Throwable("Finish"))
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeBy(
                        onError = { Syslog.logE("获取已登录用户环信信息失败: ${it.message}") },
                        onNext = {
                            val result = it.body()!!
                            hasHX = true

                            if (result.errno == 0 && result.data != null) {
                                if (result.data.username.isNotEmpty() && result.data.password.isNotEmpty()) {
                                    Syslog.logN("获取已登录用户环信信息成功")
                                    loginHx(result.data)
                                } else if (result.data.retry) {
                                    // Not reached: doOnNext has already sent this answer back to
                                    // retryWhen.
                                    throw Throwable("环信信息无效")
                                } else {
                                    hasHX = false
                                    Syslog.logE("获取已登录用户环信信息失败：用户需交费")
                                }
                            } else {
                                throw Throwable("服务器状态错误：${result.errno}")
                            }
                        })
    }

    private fun loginHx(easemobUser: EasemobUser) {
        Syslog.logN("登录环信")

        // Any earlier session is closed first, so the login below starts from no session.
        if (EMClient.getInstance().isLoggedInBefore) {
            EMClient.getInstance().logout(false)
        }

        EMClient.getInstance().login(easemobUser.username, easemobUser.password, object : EMCallBack {
            override fun onSuccess() {
                isLoginHX = true

                // "Tracer" is the logcat tag; the message also goes to Syslog on the next line.
                Log.i("Tracer", "登陆环信成功")
                Syslog.logN("登录环信成功")
            }

            override fun onProgress(progress: Int, status: String?) {
                // Progress reports are only logged; they change no state.
                Syslog.logN("登录环信进度：$progress")
            }

            override fun onError(code: Int, error: String?) {
                // The failure is only logged, so `isLoginHX` stays false and video calls remain
                // refused.
                Syslog.logE("登录环信失败: $error")
            }
        })
    }

    private fun getEaseAccount(uid: Long) {
        var count = 0

        APIService.getEasemobInfo(uid)
                // An error status, or an empty account with retry set, fails here, upstream of
                // retryWhen, so that it is fetched again
                .doOnNext {
                    val result = it.body()!!
                    // A retry happens when errno is nonzero, data is null, or the username is
                    // empty with retry true. For example, username "" with retry false passes
                    // through, and onNext then marks the row unavailable.
                    if (result.errno != 0 || result.data == null || (result.data.username.isEmpty() && result.data.retry))
                        throw Throwable("重新获取环信联系人账户信息")
                }
                // Retry at most five times, waiting the delays from RETRY_DELAYS
                .retryWhen {
                    it.flatMap {
                        count++
                        if (count <= 5)
                            Observable.timer(RETRY_DELAYS.get(count - 1), TimeUnit.SECONDS)
                        else
                            Observable.error<Long>(Throwable("Finish"))
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeBy(
                        onError = { Syslog.logE("获取环信联系人账户信息失败,联系人ID：$uid") },
                        onNext = {
                            val result = it.body()!!

                            if (result.errno == 0 && result.data != null) {
                                if (!result.data.username.isEmpty()) {
                                    // The row with this uid is marked reachable and given the
                                    // returned account name.
                                    adapter.updateItem(uid, true, result.data.username)
                                } else if (result.data.retry) {
                                    throw Throwable("环信信息无效")
                                } else {
                                    // The row is marked unreachable, and the empty username is
                                    // passed along.
                                    adapter.updateItem(uid, false, result.data.username)
                                }
                            } else {
                                throw Throwable("重新获取环信联系人账户信息")
                            }
                        })
    }

    internal fun makeVoice(user: Contacts) {
        // Without a phone number the billing check is skipped entirely.
        if (user.phone.isEmpty()) {
            Toast.makeText(this, R.string.voice_phone_error, Toast.LENGTH_SHORT).show()
            return
        }

        APIService.callAvaliable(CALL_TYPE_PSTN_AUDIO)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeBy(
                        onError = { Toast.makeText(this, R.string.contact_get_billing_failed, Toast.LENGTH_SHORT).show() },
                        onNext = {
                            val result = it.body()!!
                            if (result.errno != 0) {
                                // Any nonzero errno is routed to onError, which shows the
                                // billing-failed toast.
                                throw Throwable("")
                            }

                            if (result.data.avaliable != 0) {
                                startActivityForResult<LinphoneVoiceActivity>(REQUEST_CODE,
                                        USER to user)
                            } else {
                                Toast.makeText(this, R.string.contact_get_no_billing, Toast.LENGTH_SHORT).show()
                            }
                        })
    }

    internal fun makeChat(user: Contacts) {

    }

    internal fun makeVideo(user: Contacts) {
        // Four checks run in this order, and each shows its own toast and stops. Only when all
        // pass is billing queried.
        if (!hasHX) {
            Toast.makeText(this, R.string.video_easemob_error_no_hx, Toast.LENGTH_SHORT).show()
            return
        }

        if (!isLoginHX) {
            Toast.makeText(this, R.string.video_easemob_error_nologin, Toast.LENGTH_SHORT).show()
            return
        }

        if (user.easemob.isEmpty()) {
            Toast.makeText(this, R.string.video_easemob_error, Toast.LENGTH_SHORT).show()
            return
        }

        // Even a logged-in client is refused while EMClient reports no live connection.
        if (!EMClient.getInstance().isConnected) {
            Toast.makeText(this, R.string.contact_get_video_server_disable,
                    Toast.LENGTH_SHORT).show()
            return
        }

        APIService.callAvaliable(CALL_TYPE_HX_VIDEO)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeBy(
                        onError = { Toast.makeText(this, R.string.contact_get_billing_failed, Toast.LENGTH_SHORT).show() },
                        onNext = {
                            val result = it.body()!!
                            if (result.errno != 0) {
                                throw Throwable("")
                            }

                            if (result.data.avaliable != 0) {
                                // The contact is passed under the USER key; a RESULT_OK from the
                                // call screen logs out through onActivityResult.
                                startActivityForResult<HXVideoCallActivity>(REQUEST_CODE, USER to user)
                            } else {
                                Toast.makeText(this, R.string.contact_get_no_billing, Toast.LENGTH_SHORT).show()
                            }
                        })
    }

    private fun logout() {
        // This request is not bound to the lifecycle, so it keeps running after finish(). Its
        // result is ignored, and only a failure is logged.
        APIService.logout()
                .subscribeOn(Schedulers.io())
                .subscribeBy(onError = { Syslog.logE("退出登录失败: ${it.message}") })

        // The Easemob logout is made without a callback, so its outcome is neither checked nor
        // logged.
        EMClient.getInstance().logout(false, null)
    }
}
