/*
 * Robolectric tests of address management in MainActivity: replacing the active address, making a
 * custom one in CustomEmailActivity, deleting with a slider, and holding up to three mailboxes
 * switched by swipes or tabs. Actions that make a new address pass through confirmation dialogs,
 * such as the replace question and the rewarded-ad gate. confirmDialog presses these in the order
 * they appear. Results are then polled for on the mailboxes list and the shown email, since
 * addresses come from the server on OkHttp threads.
 */
package com.alnetra.app

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MailboxTest {

    @Test
    fun newRandomAddressReplacesTheActiveOneBehindTheGate() {
        val a = startMain().get()
        val old = a.mailboxes[0]
        a.findViewById<View>(R.id.btnNew).performClick()
        confirmDialog()   // "replace?"
        confirmDialog()   // the rewarded-ad gate
        // Both the list and the shown text must change. The size must stay 1, so the new address
        // replaces the old one rather than adding to it.
        waitUntil("new address") { a.mailboxes[0] != old && shownEmail(a) == a.mailboxes[0] }
        assertEquals(1, a.mailboxes.size)
    }

    @Test
    fun customNameOnAnOfferedDomainBecomesTheActiveAddressAndAnEmptyOneIsRefused() {
        val a = startMain().get()
        // The offered domains must be saved first, because the final check expects the first of
        // them as the domain.
        waitUntil("session domains") { Prefs.getSessionDomains(a) != null }
        a.findViewById<View>(R.id.btnEdit).performClick()
        // Captures the request, so that its intent can be matched when the result is handed back.
        val request = shadowOf(a).nextStartedActivityForResult
        val custom = Robolectric.buildActivity(CustomEmailActivity::class.java, request.intent).setup().get()
        val ok = custom.findViewById<View>(R.id.btnCustomOk)
        ok.performClick()
        // An empty name must show the error and keep the screen open. "Bad name!" must be refused
        // the same way, and "my.box" must finish with RESULT_OK.
        assertEquals(View.VISIBLE, custom.findViewById<View>(R.id.tvCustomError).visibility)
        assertFalse(custom.isFinishing)
        custom.findViewById<EditText>(R.id.inputLocal).setText("Bad name!")
        ok.performClick()
        assertFalse(custom.isFinishing)
        custom.findViewById<EditText>(R.id.inputLocal).setText("my.box")
        ok.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(custom).resultCode)
        val domain = Prefs.getSessionDomains(a)!![0]
        // Robolectric does not route results between separately built activities, so the result is
        // delivered to MainActivity by hand. my.box at the first offered domain must then be the
        // only mailbox.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(custom).resultIntent)
        waitUntil("custom address") { a.mailboxes == listOf("my.box@$domain") }
    }

    @Test
    fun slidingToDeleteRemovesTheAddressAndTheLastOneIsReplaced() {
        val a = startMain().get()
        val old = a.mailboxes[0]
        a.findViewById<View>(R.id.btnDelete).performClick()
        val deleteDialog = latestDialog()
        val slider = deleteDialog.findViewById<SeekBar>(R.id.deleteSlider)
        // The dialog must name the active address.
        assertEquals(old, deleteDialog.findViewById<TextView>(R.id.tvDeleteTarget).text.toString())
        slider.progress = 100
        // Setting progress alone does not call onStopTrackingTouch, so the listener is called
        // directly to act as a slide released at the end.
        shadowOf(slider).onSeekBarChangeListener.onStopTrackingTouch(slider)
        advance(500)
        // Compared by identity: once the delete has gone through, a new dialog must have replaced
        // the delete dialog, and by then the server must have forgotten the address.
        waitUntil("the gate before the next address") { latestDialog() !== deleteDialog }
        assertFalse(Stub.server.has(old))
        confirmDialog()
        // Confirming the gate must leave exactly one mailbox, and it must differ from the deleted
        // one.
        waitUntil("next address") { a.mailboxes.size == 1 && a.mailboxes[0] != old }
    }

    @Test
    fun addsUpToThreeMailboxesAndSwitchesBySwiping() {
        val a = startMain().get()
        val tabs = a.findViewById<LinearLayout>(R.id.mailboxTabs)
        for (n in 2..3) {
            // Each press and confirmation must add mailbox n and make it the shown one, so after
            // the loop the active index is 2.
            tabs.getChildAt(tabs.childCount - 1).performClick()   // the "+" tab
            confirmDialog()
            waitUntil("mailbox $n") { a.mailboxes.size == n && shownEmail(a) == a.mailboxes[n - 1] }
        }
        // At the limit, the tab row must hold only the three mailbox tabs. The mailboxes menu item
        // must then show the limit dialog, leaving the count at 3.
        assertEquals(3, tabs.childCount)   // no "+" at the limit
        a.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navView)
            .menu.performIdentifierAction(R.id.nav_mailboxes, 0)
        assertEquals(a.getString(R.string.mailbox_limit_title),
            latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        assertEquals(3, a.mailboxes.size)

        fling(a, 900f, 100f)   // leftwards: the next mailbox, wrapping round
        advance(600)
        // Swiping on from index 2 wraps to index 0, which must also be saved in Prefs. Tapping tab
        // 1 must then select index 1.
        assertEquals(0, a.activeIndex)
        assertEquals(a.mailboxes[0], shownEmail(a))
        assertEquals(0, Prefs.getActiveIndex(a))
        tabs.getChildAt(1).performClick()
        advance(600)
        assertEquals(1, a.activeIndex)
    }

    /**
     * Down, move and up within 40 ms of event time at a fixed y of 1200, dispatched through the
     * activity so it reads as a quick horizontal swipe. From 900 to 100 it moves 800 pixels to the
     * left.
     */
    private fun fling(a: MainActivity, fromX: Float, toX: Float) {
        val t = SystemClock.uptimeMillis()
        val y = 1200f
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0))
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0))
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0))
    }
}
