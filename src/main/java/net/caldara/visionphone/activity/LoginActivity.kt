/*
 * Runs a face-photo login: a countdown ends in a camera capture, and the photo and the student
 * card number are uploaded to get a child account's username and password. Those credentials are
 * then used to log in and open ContactActivity. The camera callback must be registered in onCreate
 * before onResume starts the camera and timer. The callback writes the photo on a background
 * thread and hands it to uploadPhoto on the UI thread. uploadPhoto then chains into loginChild,
 * and every failure path shows a toast, and most of them finish the activity.
 */
package net.caldara.visionphone.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment

import com.google.android.cameraview.CameraView
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.trello.rxlifecycle2.kotlin.bindUntilEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_login.*

import net.caldara.isus.log.Syslog
import net.caldara.isus.preference.PreferenceManager
import net.caldara.visionphone.Preference
import net.caldara.visionphone.R
import net.caldara.visionphone.model.ChildInfo
import net.caldara.visionphone.net.APIService

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

/**
 * 人脸识别页面
 */
class LoginActivity : RxAppCompatActivity() {

    companion object {
        /**
         * The private setter means only this class can reassign the intent extra key that cardNum
         * is read from.
         */
        var EXTRA_CARD_NUM = "com.zxedu.schoolhelper.extra_card_num"
            private set
        /**
         * This is read once when the lazy timer is first built, so a later change does not alter
         * an existing timer's length.
         */
        var TIME_COUNT = 5L
        private val RETRY_DELAYS = arrayOf(2L, 5L, 10L, 30L, 60L)
    }

    val cardNum by lazy {
        // A missing extra gives an empty card number, which is still sent with the upload.
        intent.getStringExtra(EXTRA_CARD_NUM) ?: ""
    }

    private val timer by lazy {
        // The timer runs for TIME_COUNT seconds and ticks every second, for example 5 gives 5000
        // ms. Being lazy, the same instance is cancelled in onPause and restarted from the full
        // length in onResume.
        object : CountDownTimer(1000 * TIME_COUNT, 1000) {
            override fun onFinish() {
                // The captured image arrives asynchronously in callback.onPictureTaken.
                camera.takePicture()
                tv_timer.text = getString(R.string.login_take_photo_success_timer)
            }

            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds left, rounded up, e.g. 3999 ms shows 4, so the countdown shows 5 to 1.
                tv_timer.text = getString(R.string.login_timer, ((millisUntilFinished + 999) / 1000).toString())
            }
        }
    }

    private val callback by lazy {
        object : CameraView.Callback() {

            override fun onPictureTaken(cameraView: CameraView?, data: ByteArray?) {
                super.onPictureTaken(cameraView, data)
                // With null data, nothing is written or uploaded, and only a toast and a log entry
                // result.
                if (data != null) {
                    toast(R.string.login_take_photo_success)

                    // The fixed file name means each capture overwrites the previous photo.
                    val newFile = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "visionphone.jpg")
                    // The write runs off the main thread, and the upload is started back on the UI
                    // thread because uploadPhoto shows a dialog and toasts.
                    doAsync {
                        newFile.writeBytes(data)
                        uiThread {
                            uploadPhoto(newFile)
                        }
                    }
                } else {
                    toast(R.string.login_take_photo_failed_write)
                    Syslog.logE("人脸识别拍照保存失败")
                }
            }
        }
    }


    /**
     * activity生命周期-onCreate
     * 相机配置、初始化
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        Syslog.logN("进入到人脸识别页, 学生卡号: ${cardNum}")

        // 详细信息
        tv_sid.text = PreferenceManager.getInstance().schoolId
        tv_sip.text = PreferenceManager.getInstance().exVoIPGateway

        // 初始化控件
        tv_timer.text = getString(R.string.login_timer, TIME_COUNT.toString())

        // Registering here, before onResume starts the camera, lets the first countdown's capture
        // reach the callback.
        camera.addCallback(callback)
    }


    /**
     * activity生命周期-onResume
     * 启动相机、开始计时器
     */
    override fun onResume() {
        super.onResume()

        // 延时50ms
        Thread.sleep(50)
        timer.start()

        // An already opened camera is stopped first so that start always opens it afresh.
        if (camera.isCameraOpened)
            camera.stop()
        camera.start()
    }


    /**
     * activity生命周期-onPause
     * 关闭相机，停止计时器
     */
    override fun onPause() {
        super.onPause()
        // Stopping the camera and cancelling the timer here keeps a capture from firing while the
        // activity is paused.
        camera.stop()
        timer.cancel()
    }


    /**
     * 上传人脸识别拍照
     */
    fun uploadPhoto(newFile: File) {
        // 校验服务器地址
        val server = PreferenceManager.getInstance().server
        // With no server address, the method returns before any dialog is shown or request is
        // made.
        if (server.isEmpty()) {
            toast(R.string.login_take_photo_address_error)
            return
        }

        // 初始化提示对话框
        val progressDialog = indeterminateProgressDialog(R.string.login_take_photo_uploading) {
            // The user cannot dismiss the dialog; only the onError or onNext branch dismisses it.
            setCancelable(false)
        }

        // 上传人脸识别拍照至服务器
        APIService.getLoginOTP(server, null, cardNum, newFile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this@LoginActivity, ActivityEvent.DESTROY)
                .subscribeBy(onError = {
                    Syslog.logE("人脸识别拍照上传失败：${it.message}")
                    progressDialog.dismiss()
                    toast(R.string.login_take_photo_server_unusable)
                    finish()
                }, onNext = {
                    progressDialog.dismiss()
                    val result = checkNotNull(it.body())

                    // 服务器返回状态良好
                    if (result.errno == 0) {
                        // 开始登录
                        loginChild(result.data)
                    } else {
                        // RxJava catches an exception thrown in onNext and routes it to onError
                        // above. So a non-zero errno, like a null body from checkNotNull, is
                        // logged and ends with the server-unusable toast and finish.
                        throw (Throwable("服务器状态错误：${result.errno}"))
                    }
                })
    }


    /**
     * 登录(获取User信息)
     */
    private fun loginChild(data: ChildInfo) {
        // The login request runs on the IO scheduler, delivers results on the main thread, and is
        // disposed on DESTROY.
        Syslog.logN("开始登录-获取用户信息")
        // 开始登录(获取User信息)
        APIService.login(data.username, data.password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this@LoginActivity, ActivityEvent.DESTROY)
                .subscribeBy(onError = {
                    toast(R.string.login_take_photo_login_failed)
                    Syslog.logE("开始登录-获取用户信息失败：${it.message}")
                    finish()
                }, onNext = {
                    val user = checkNotNull(it.body())

                    // 服务器返回状态良好
                    if (user.errno == 0) {
                        Syslog.logN("开始登录-获取用户信息成功")
                        // The uid is stored before ContactActivity is started.
                        Preference.current_uid = user.uid
                        toast(R.string.login_take_photo_login_success)
                        startActivity<ContactActivity>()
                        // Finishing removes this screen, so going back from ContactActivity does
                        // not return to the camera.
                        finish()
                    } else {
                        throw (Throwable("服务器状态错误：${user.errno}"))
                    }
                })
    }
}
