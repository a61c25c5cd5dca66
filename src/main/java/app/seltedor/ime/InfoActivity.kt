package app.seltedor.ime

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat

/**
 * A small reusable activity that renders a localized HTML body string under a title, with a
 * Back button.
 */
class InfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        // A launch without the extra falls back to the app name as the title.
        val titleRes = intent.getIntExtra(EXTRA_TITLE_RES, R.string.app_name)
        // 0 means no body and shows empty text. Passing 0 to getString would throw
        // Resources.NotFoundException.
        val bodyRes = intent.getIntExtra(EXTRA_BODY_RES, 0)
        findViewById<TextView>(R.id.info_title).setText(titleRes)
        findViewById<TextView>(R.id.info_body).apply {
            text = if (bodyRes != 0) HtmlCompat.fromHtml(getString(bodyRes), HtmlCompat.FROM_HTML_MODE_COMPACT) else ""
            movementMethod = LinkMovementMethod.getInstance()
        }
        findViewById<ImageButton>(R.id.info_btn_back).setOnClickListener { finish() }
    }

    companion object {
        /**
         * The keys are private, so callers must build the launch intent via intent(), which keeps
         * key names and int types matched.
         */
        private const val EXTRA_TITLE_RES = "info_title"
        private const val EXTRA_BODY_RES = "info_body"

        /** Build a launch intent for the given title and body string resources. */
        fun intent(context: Context, titleRes: Int, bodyRes: Int): Intent =
            Intent(context, InfoActivity::class.java)
                .putExtra(EXTRA_TITLE_RES, titleRes)
                .putExtra(EXTRA_BODY_RES, bodyRes)
    }
}
