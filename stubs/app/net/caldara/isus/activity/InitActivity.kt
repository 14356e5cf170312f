// Stand-in for the device library's set-up screen (net.caldara.isus, not served): a plain form for
// the server address, the school id and the VoIP gateway. Saving answers RESULT_OK, backing out
// RESULT_CANCELED.
package net.caldara.isus.activity

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import net.caldara.isus.preference.PreferenceManager

class InitActivity : Activity() {
    lateinit var server: EditText
    lateinit var schoolId: EditText
    lateinit var gateway: EditText
    lateinit var save: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PreferenceManager.getInstance()
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fun field(hint: String, value: String) = EditText(this).apply {
            this.hint = hint
            setText(value)
            form.addView(this)
        }
        server = field("服务器地址", prefs.server)
        schoolId = field("学校编号", prefs.schoolId)
        gateway = field("VoIP 网关", prefs.exVoIPGateway)
        save = Button(this).apply { text = "保存" }
        form.addView(save)
        save.setOnClickListener {
            prefs.server = server.text.toString().trim()
            prefs.schoolId = schoolId.text.toString().trim()
            prefs.exVoIPGateway = gateway.text.toString().trim()
            prefs.initialized = true
            setResult(RESULT_OK)
            finish()
        }
        setContentView(form)
        setResult(RESULT_CANCELED)
    }
}
