/*
 * Shared helpers for the Robolectric tests. They provide one in-process API server whose base URL
 * is published as the alnetra.api system property, and a starter that launches MainActivity and
 * waits for a shown address. The rest are polling and clock helpers for the main looper and
 * finders for views, snackbars and dialogs. Network replies arrive on OkHttp threads while the
 * main looper only runs when a test idles it, so waitUntil interleaves idle() with short real
 * sleeps. advance() only moves the looper's own clock.
 */
package com.alnetra.app

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alnetra.stub.StubApiServer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** One stub API server per Robolectric sandbox; ApiClient is pointed at it before its first use. */
object Stub {
    val server = StubApiServer().also { System.setProperty("alnetra.api", it.start()) }
}

/** Runs the main looper until [done] holds, while OkHttp answers on its own threads. */
fun waitUntil(what: String, done: () -> Boolean) {
    // At most 600 rounds of idle plus a 10 ms sleep, so about six seconds of real time pass before
    // the AssertionError.
    repeat(600) {
        // Idling first runs whatever OkHttp threads posted to the main looper, so done() sees
        // their effects.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Lets [ms] of app time pass on the main looper (delays, animations). */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Starts MainActivity the way the launcher does and waits for its first address. */
fun startMain(): ActivityController<MainActivity> {
    // Touching the object here starts the server and sets the property before the activity can
    // make any request.
    Stub.server
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Both checks are needed: the list can fill before the email view is bound, and the '@' check
    // rules out any text that is not an address yet.
    waitUntil("an address") { controller.get().mailboxes.isNotEmpty() && shownEmail(controller.get()).contains('@') }
    return controller
}

fun shownEmail(a: MainActivity) = a.findViewById<TextView>(R.id.tvEmail).text.toString()

/**
 * Depth-first walk that yields this view when it is an instance of type, then the matches under
 * each child in order. A view that is not a ViewGroup ends the recursion.
 */
fun <T : View> View.all(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)) else emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

/** The texts of the snackbars shown on the screen. */
fun snacks(a: MainActivity): List<String> = a.window.decorView.all(TextView::class.java)
    .filter { it.id == com.google.android.material.R.id.snackbar_text }.map { it.text.toString() }

/**
 * Robolectric's most recently shown dialog, which is not cleared when that dialog is dismissed.
 */
fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** Presses the positive button of the newest dialog. */
fun confirmDialog() {
    (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Idling afterwards runs the button's listener and anything it posts before the caller's next
    // check. The cast fails if the newest dialog is not an AppCompat AlertDialog.
    shadowOf(Looper.getMainLooper()).idle()
}
