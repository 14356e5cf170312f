/*
 * Routes app start-up. On each resume it checks the stored initialized flag: if it is unset, it
 * opens InitActivity for a result; otherwise it goes straight to SliderActivity and closes itself.
 * The result handler forwards to SliderActivity on RESULT_OK, or shows a failure toast, and
 * finishes in both cases.
 */
package net.caldara.visionphone.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import net.caldara.isus.activity.InitActivity
import net.caldara.isus.preference.PreferenceManager
import net.caldara.visionphone.R

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class SplashActivity : RxAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }

    override fun onResume() {
        super.onResume()
        // Runs on resume rather than in onCreate, so the flag is read again whenever this screen
        // comes back to the foreground.
        checkInit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, so any result other than RESULT_OK counts as failure,
        // including a cancelled InitActivity.
        if (resultCode == Activity.RESULT_OK) {
            startActivity<SliderActivity>()
            finish()
        } else {
            toast(getString(R.string.device_init_fail))
            finish()
        }
    }

    /**
     * 检查初始化状态
     */
    private fun checkInit() {
        if (!PreferenceManager.getInstance().initialized) {
            startActivityForResult<InitActivity>(0)
        } else {
            startActivity<SliderActivity>()
            finish()
        }
    }
}
