/*
 * Maps the stored mode to AppCompat's default night mode; any value other than 1 or 2 follows the
 * system.
 */
package com.alnetra.app

import androidx.appcompat.app.AppCompatDelegate

/** Applies the saved theme mode: 0 follows the system, 1 light, 2 dark. */
object ThemeHelper {
    fun apply(mode: Int) {
        AppCompatDelegate.setDefaultNightMode(
            when (mode) {
                1 -> AppCompatDelegate.MODE_NIGHT_NO
                2 -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }
}
