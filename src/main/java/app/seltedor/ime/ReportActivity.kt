/*
 * Collects a user message and posts it as JSON to the endpoint string resource, together with the
 * app version, Android release and device, optionally appending the tail of the debug log.
 * onCreate wires the back and send buttons and reveals the log checkbox only when DebugLog has
 * content. send validates the text, builds the body, disables the send button and enqueues the
 * request. done runs on the UI thread from either OkHttp callback, re-enables the button, and
 * closes the screen only on success.
 */
package app.seltedor.ime

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.seltedor.ime.debug.DebugLog
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Сообщить об ошибке / фидбек.
 */
class ReportActivity : AppCompatActivity() {

    private companion object {
        val JSON = "application/json".toMediaType()
        const val LOG_TAIL_CHARS = 2500
    }

    /**
     * Created on the first send; callTimeout limits the whole call, including connect, write and
     * read, to 20 seconds before onFailure fires.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        findViewById<ImageButton>(R.id.report_btn_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.report_btn_send).setOnClickListener { send() }
        // «Приложить лог» показываем только если лог реально есть.
        if (DebugLog.hasContent(this)) {
            findViewById<CheckBox>(R.id.report_attach_log).visibility = View.VISIBLE
            findViewById<TextView>(R.id.report_attach_log_desc).visibility = View.VISIBLE
        }
    }

    private fun send() {
        val message = findViewById<EditText>(R.id.report_input).text.toString().trim()
        if (message.isEmpty()) {
            Toast.makeText(this, R.string.report_empty, Toast.LENGTH_SHORT).show()
            return
        }

        // При желании — приклеиваем последний кусок отладочного лога.
        val attachLog = findViewById<CheckBox>(R.id.report_attach_log)
        // Checking visibility as well as isChecked means the log is never attached when the
        // checkbox stayed hidden because DebugLog had no content at onCreate.
        val fullMessage = if (attachLog.visibility == View.VISIBLE && attachLog.isChecked) {
            "$message\n\n--- лог ---\n" + DebugLog.tail(this, LOG_TAIL_CHARS)
        } else message
        // versionName may be null and the lookup may throw; both cases end up as "?" in the JSON.
        val appVersion: String? = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            "?"
        }
        val json = JSONObject().apply {
            put("message", fullMessage)
            put("app", appVersion ?: "?")
            put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
        }.toString()

        // Disabled before enqueueing so repeated taps cannot start parallel requests; done
        // re-enables it on either outcome.
        findViewById<Button>(R.id.report_btn_send).isEnabled = false
        val req = Request.Builder()
            .url(getString(R.string.feedback_endpoint))
            .post(json.toRequestBody(JSON))
            .build()
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = done(false)
            // Any non-2xx status counts as failure; the body is never read, so the response is
            // closed here to release its connection.
            override fun onResponse(call: Call, response: Response) {
                val ok = response.isSuccessful
                response.close()
                done(ok)
            }
        })
    }

    /**
     * OkHttp delivers callbacks on a background thread, so view and Toast work is posted to the UI
     * thread.
     */
    private fun done(ok: Boolean) = runOnUiThread {
        findViewById<Button>(R.id.report_btn_send).isEnabled = true
        if (ok) {
            Toast.makeText(this, R.string.report_sent, Toast.LENGTH_LONG).show()
            finish()
        } else {
            Toast.makeText(this, R.string.report_failed, Toast.LENGTH_LONG).show()
        }
    }
}
