/*
 * Runs the kiosk's home screen, which shows ads and turns a student card number into a signed-in
 * session. onCreate starts the phone manager and the ISUS service, loads the ads, registers four
 * broadcast receivers and runs the UDP server on its own thread. When a card broadcast arrives
 * while the screen is in front, the card number is padded and login runs in two steps: a
 * card-based request returns credentials, and a second login with those credentials stores the uid
 * and opens ContactActivity. onDestroy undoes the setup, and every network subscription is bound
 * to the DESTROY event.
 */
package net.caldara.visionphone.activity

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import com.daimajia.slider.library.Animations.DescriptionAnimation
import com.daimajia.slider.library.SliderLayout
import com.daimajia.slider.library.SliderTypes.BaseSliderView
import com.daimajia.slider.library.SliderTypes.TextSliderView
import com.squareup.picasso.Picasso
import com.tbruyelle.rxpermissions2.RxPermissions
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.trello.rxlifecycle2.kotlin.bindUntilEvent
import com.walker.anke.framework.ViewUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_slider.*

import net.caldara.isus.ISUS
import net.caldara.isus.log.Syslog
import net.caldara.isus.preference.PreferenceManager
import net.caldara.visionphone.Preference
import net.caldara.visionphone.R
import net.caldara.visionphone.extension.isTimeZoneAuto
import net.caldara.visionphone.extension.isDateTimeAuto
import net.caldara.visionphone.extension.setAutoTimeZone
import net.caldara.visionphone.extension.setAutoDateTime
import net.caldara.visionphone.linphone.LinphoneManager
import net.caldara.visionphone.model.Ad
import net.caldara.visionphone.model.ChildInfo
import net.caldara.visionphone.net.APIService
import net.caldara.visionphone.net.UDPServer

import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class SliderActivity : RxAppCompatActivity() {
    companion object {
        val ACTION_HANDSET_UP  : String = "android.a9.action.handset.connect"
        val ACTION_HANDSET_HANGUP  : String = "android.a9.action.handset.disconnect"
    }

    /**
     * True only between onResume and onPause, so handset and card broadcasts are ignored while
     * another activity covers this one.
     */
    private var canResponse = true

    /**
     * Ads accumulate here through addAll and are never cleared, so a second getAds call would add
     * duplicates.
     */
    private val ads: MutableList<Ad> = ArrayList()

    private val udpServer = UDPServer()

    /**
     * Holds the padded card number that doLogin sends; it is reset to empty on every resume and
     * every return from a child activity.
     */
    private var cardNum = ""

    private val cmdReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // This receiver only logs the command's version, cmd, cmdbid and each args entry, read
            // as a String, and does not act on them.
            if (intent != null && "net.caldara.isus.command" == intent.action) {
                Log.i("CommandLog", "command version: " + intent.getLongExtra("version", 0))
                Log.i("CommandLog", "command cmd: " + intent.getStringExtra("cmd"))
                Log.i("CommandLog", "command cmdb id: " + intent.getStringExtra("cmdbid"))
                val args = intent.getBundleExtra("args")

                if (args != null) {
                    val keys = args.keySet()
                    keys.forEach {
                        Log.i("CommandLog", "args: " + it + " <-> " + args.getString(it))
                    }
                }
            }
        }
    }

    private val phoneReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only the handset-up action is registered, so hang-up broadcasts never reach this
            // receiver.
            if (canResponse && SliderActivity.ACTION_HANDSET_UP == intent?.action) {
                Preference.handset_up = true
            }
        }
    }

    private val hardwareReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Headset-plug broadcasts are sticky, so registering this receiver delivers the
            // current state at once; the camera count is re-read each time.
            if (intent != null && Intent.ACTION_HEADSET_PLUG == intent.action) {
                val state = intent.getIntExtra("state", 0)
                Preference.handset_plugin = state
                Preference.has_camera = Camera.getNumberOfCameras() > 0
                Syslog.logE("耳机硬件状态改变：" + state + "; 摄像头状态：" + Preference.has_camera)
            }
        }
    }

    private val cardReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (canResponse && UDPServer.ACTION_RECEIVE_CARD == intent?.action) {
                val s = intent.getStringExtra(UDPServer.EXTRA_CARD_NUM)
                // short card numbers are padded to 12 characters with the fixed prefix
                cardNum = if (s.length < 12) {
                    "D5D600000000".substring(0, 12 - s.length) + s
                } else {
                    s
                }
                Syslog.logN("开始登录, 学生卡号: " + s)
                doLogin()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_slider)

        // The phone manager is created only once, so recreating the activity does not start a
        // second instance.
        if (!LinphoneManager.isInstanciated()) {
            LinphoneManager.createAndStart(this)
        }

        getAds()

        // Each receiver registered here is unregistered in onDestroy, and the two lists must stay
        // paired.
        registerReceiver(phoneReceiver, IntentFilter(SliderActivity.ACTION_HANDSET_UP))
        registerReceiver(hardwareReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))

        ISUS.getInstance().startService()
        registerReceiver(cmdReceiver, IntentFilter("net.caldara.isus.command"))
        registerReceiver(cardReceiver, IntentFilter(UDPServer.ACTION_RECEIVE_CARD))
        // The server runs on a separate thread and is stopped in onDestroy by clearing udpLife.
        Thread(udpServer).start()

        // The single emitted boolean is true only if all three permissions are granted, and any
        // refusal closes the screen.
        RxPermissions(this)
                .request(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                .subscribe {
                    if (!it) {
                        Syslog.logE("未正确赋予权限")
                        Toast.makeText(this, "未正确赋予权限", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
    }

    override fun onResume() {
        super.onResume()

        // Reopens the gate that onPause closed and drops any card number left from an earlier
        // session.
        canResponse = true
        Syslog.logN("显示主页面")
        cardNum = ""

        // Each setter runs only when its check reports the setting off.
        if (!isTimeZoneAuto()) {
            setAutoTimeZone(true)
        }

        if (!isDateTimeAuto()) {
            setAutoDateTime(true)
        }
    }

    override fun onPause() {
        super.onPause()
        canResponse = false
    }

    override fun onDestroy() {
        super.onDestroy()

        // Sliders are removed before teardown so the auto-cycle started in loadAds does not keep
        // running.
        slider.removeAllSliders()

        unregisterReceiver(phoneReceiver)
        unregisterReceiver(hardwareReceiver)

        LinphoneManager.destroy()

        ISUS.getInstance().stopService()
        unregisterReceiver(cmdReceiver)

        unregisterReceiver(cardReceiver)
        // stop the UDP server and spin on its udpLifeOver flag
        Thread {
            udpServer.udpLife = false
            while (udpServer.udpLifeOver) {
            }
        }.start()
    }

    /**
     * The body is empty, so the back key never leaves this screen.
     */
    override fun onBackPressed() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Syslog.logN("回退到主页面")
        cardNum = ""
    }

    private fun getAds() {
        // Binding to DESTROY disposes the request if the activity is destroyed, so no callback
        // touches released views.
        APIService.getAd()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeBy(
                        onError = {
                            Toast.makeText(this, R.string.slider_no_ad, Toast.LENGTH_SHORT).show()
                        },

                        onNext = {
                            if (checkNotNull(it.body()).errno == 0) {
                                val ads = it.body()
                                if (ads != null) {
                                    this.ads.addAll(ads.list)
                                    loadAds()
                                }
                            }
                        })
    }

    private fun loadAds() {
        // One ad shows as a static image and several use the auto-cycling slider; with zero ads
        // neither view is changed.
        if (ads.size == 1) {
            ViewUtils.visiable(image_view)
            Picasso.with(this)
                    .load(ads[0].image)
                    .into(image_view)

            ViewUtils.gone(slider)

        } else if (ads.size > 1) {
            slider.isClickable = true
            slider.setCustomAnimation(DescriptionAnimation())
            slider.setPresetTransformer(SliderLayout.Transformer.Default)
            slider.setPresetIndicator(SliderLayout.PresetIndicators.Right_Bottom)
            // Each ad becomes an image-only slide scaled to fit; the description animation has no
            // text to show.
            ads.forEach {
                val textSliderView = TextSliderView(this)
                textSliderView.image(it.image)
                textSliderView.setScaleType(BaseSliderView.ScaleType.Fit)
                slider.addSlider(textSliderView)
            }

            ViewUtils.visiable(slider)
            ViewUtils.gone(image_view)

            slider.startAutoCycle()
        }
    }

    private fun doLogin() {
        val server = PreferenceManager.getInstance().server
        // An empty server address stops the login before any dialog or request.
        if (server.isEmpty()) {
            toast(R.string.login_take_photo_address_error)
            return
        }

        // 开始登录
        val dialog = indeterminateProgressDialog(R.string.login_take_photo_login_hx_process) {
            setCancelable(false)
        }

        // Only the card number is sent; the two null arguments are left unset.
        APIService.getLoginOTP(server, null, cardNum, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeBy(
                        onError = {
                            Syslog.logE("登录失败：" + it.message)
                            dialog.dismiss()
                            toast("登录失败：" + it.message)
                        },

                        onNext = {
                            dialog.dismiss()
                            val result = checkNotNull(it.body())
                            if (result.errno == 0) {
                                // Login continues only when errno is 0, using the username and
                                // password returned by the server.
                                loginChild(result.data)
                            } else {
                                throw Throwable("服务器状态错误：" + result.errno)
                            }
                        })
    }

    @Throws(PackageManager.NameNotFoundException::class)
    private fun loginChild(data: ChildInfo) {
        Syslog.logN("开始登录-获取用户信息")
        APIService.login(data.username, data.password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeBy(
                        onError = {
                            toast(R.string.login_take_photo_login_failed)
                            Syslog.logE("开始登录-获取用户信息失败：" + it.message)
                        },

                        onNext = {
                            val user = checkNotNull(it.body())
                            if (user.errno == 0) {
                                Syslog.logN("开始登录-获取用户信息成功")
                                // The uid is stored before ContactActivity starts, and returning
                                // from it calls onActivityResult, which clears cardNum.
                                Preference.current_uid = user.uid

                                toast(R.string.login_take_photo_login_success)
                                startActivity<ContactActivity>()

                            } else {
                                throw Throwable("服务器状态错误：" + user.errno)
                            }
                        })
    }
}
