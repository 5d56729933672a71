/*
 * Builds an address from a typed name and a domain chosen from the intent's two lists, and checks
 * the name. It returns both parts as "local" and "domain" extras with RESULT_OK. A bad name or a
 * missing domain shows an error, and the screen stays open.
 */
package com.alnetra.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** The user types the name before the @ and picks a domain; returns "local" and "domain". */
class CustomEmailActivity : AppCompatActivity() {

    /**
     * Allows lowercase letters, digits, dot, underscore and hyphen, with 1 to 64 characters, and
     * the first and last must be a letter or digit. "a" and "a.b" match, while ".a" and "a-" fail.
     */
    private val localPattern = Regex("^[a-z0-9]([a-z0-9._-]{0,62}[a-z0-9])?$")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_email)

        val session = intent.getStringArrayListExtra("session_domains").orEmpty()
        val all = intent.getStringArrayListExtra("all_domains").orEmpty()
        // Session domains come first, so the spinner starts on one of them. distinct drops the
        // copies that the full list repeats.
        val domains = (session + all).distinct()

        val input = findViewById<EditText>(R.id.inputLocal)
        val spinner = findViewById<Spinner>(R.id.spinnerDomain)
        val error = findViewById<TextView>(R.id.tvCustomError)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, domains)

        findViewById<View>(R.id.btnCustomOk).setOnClickListener {
            // Trimmed and lowercased before the check, so " Me.X " becomes "me.x" and passes.
            val local = input.text.toString().trim().lowercase()
            val domain = spinner.selectedItem as String?
            val problem = when {
                local.isEmpty() -> R.string.custom_empty
                !localPattern.matches(local) -> R.string.custom_invalid
                // Null only when both lists were empty and the spinner has no item.
                domain == null -> R.string.error_generic
                else -> null
            }
            if (problem != null) {
                error.setText(problem)
                error.visibility = View.VISIBLE
                return@setOnClickListener
            }
            setResult(Activity.RESULT_OK, Intent().putExtra("local", local).putExtra("domain", domain))
            finish()
        }
    }
}
