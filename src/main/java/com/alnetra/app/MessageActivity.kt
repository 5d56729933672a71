/*
 * Needs both a message id and an address in its intent, and finishes at once without either. A
 * body kept by MessageCache is shown without a network call. Otherwise ApiClient.message fetches
 * the body, which is saved to the cache and then shown on the UI thread. show parses the JSON and
 * prefers its plain text to its HTML.
 */
package com.alnetra.app

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import org.json.JSONObject

/** Shows one message: from MessageCache when its body is kept, else from GET /message/{id}. */
class MessageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)

        val id = intent.getStringExtra("extra_id") ?: return finish()
        val email = intent.getStringExtra("extra_email") ?: return finish()

        val cached = MessageCache.getBody(this, email, id)
        if (cached != null) {
            show(cached)
            return
        }
        ApiClient.message(id, email, object : ApiClient.StringResult {
            override fun onSuccess(body: String) {
                // Saved before it is shown, so a later open of the same message skips the request.
                MessageCache.saveBody(this@MessageActivity, email, id, body)
                runOnUiThread { show(body) }
            }
            override fun onError(error: Exception) {
                runOnUiThread { showError() }
            }
        })
    }

    private fun show(raw: String) {
        // A body that does not parse as JSON shows the error text instead of the fields.
        val message = try { JSONObject(raw) } catch (e: Exception) { return showError() }
        findViewById<TextView>(R.id.tvMessageFrom).text = message.optString("from")
        findViewById<TextView>(R.id.tvMessageSubject).text = message.optString("subject")
        findViewById<TextView>(R.id.tvMessageDate).text = message.optString("date")
        // Used only when text is empty. The HTML is rendered and flattened to a plain string, so
        // links and styling are dropped.
        findViewById<TextView>(R.id.tvMessageBody).text = message.optString("text").ifEmpty {
            HtmlCompat.fromHtml(message.optString("html"), HtmlCompat.FROM_HTML_MODE_COMPACT).toString()
        }
    }

    private fun showError() {
        findViewById<TextView>(R.id.tvMessageBody).setText(R.string.message_error)
    }
}
