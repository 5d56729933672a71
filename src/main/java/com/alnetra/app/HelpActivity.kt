/*
 * Shows the static help layout; it keeps no state and reads nothing from its intent.
 */
package com.alnetra.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The drawer's help screen: a short text on what the app's functions do. */
class HelpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
    }
}
