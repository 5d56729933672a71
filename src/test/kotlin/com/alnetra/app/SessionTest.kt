/*
 * Robolectric tests of the session clock in MainActivity: the countdown, resets up to an extension
 * cap, and expiry when the server forgets or ends a session. They also cover restoring saved
 * addresses and the clock after a restart. A session is shortened on the server and then re-read
 * by pausing and resuming the activity, which the tests rely on to trigger a re-sync. Expired
 * addresses are read straight from the "tenmin" preferences under the "expired" key, and an absent
 * key gives an empty set.
 */
package com.alnetra.app

import android.content.Context
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun expired(a: MainActivity) =
        a.getSharedPreferences("tenmin", Context.MODE_PRIVATE).getStringSet("expired", emptySet())!!

    /** Starts the app with a session that the server lets run out in [seconds]; waits until its clock starts with [shown]. */
    private fun startWithSession(seconds: Int, shown: String): ActivityController<MainActivity> {
        val c = startMain()
        // sessionEndMs is read by reflection and is above 0 once the first session info has
        // arrived. Only after that can a shortened session be picked up by the re-sync.
        waitUntil("first session info") { ReflectionHelpers.getField<Long>(c.get(), "sessionEndMs") > 0 }
        Stub.server.shorten(c.get().mailboxes[0], seconds)
        c.pause().resume()   // re-syncs the session
        // With 95 seconds the clock first shows 01:35, so a prefix of "01:3" matches until it
        // reaches 01:30.
        waitUntil("session info") { text(c.get(), R.id.tvCountdown).startsWith(shown) }
        return c
    }

    @Test
    fun savedAddressesAreShownAndRecheckedOnStart() {
        val a0 = startMain()
        val kept = a0.get().mailboxes[0]
        // The first activity is torn down before the saved list is rewritten. A fresh one must
        // then show the kept address at once and, after validating, mark only the unknown address
        // expired.
        a0.pause().stop().destroy()
        Prefs.setMailboxes(a0.get(), listOf(kept, "gone@alnetra-mail.test"))
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(kept, shownEmail(a))
        waitUntil("validate") { "gone@alnetra-mail.test" in expired(a) }
        assertEquals(setOf("gone@alnetra-mail.test"), expired(a))
    }

    @Test
    fun resetExtendsTheTimerUntilTheCapIsReached() {
        val a = startWithSession(95, "01:3").get()
        val reset = a.findViewById<View>(R.id.btnReset)
        reset.performClick()
        // The first reset must restore a full 10:00. The second uses the server's last allowed
        // extension (two by default), after which the app must hide the reset button and show the
        // cap note.
        waitUntil("first reset") { text(a, R.id.tvCountdown) == "10:00" }
        reset.performClick()
        waitUntil("cap reached") { reset.visibility == View.GONE }
        assertEquals(a.getString(R.string.cap_reached), text(a, R.id.tvTimerNote))
    }

    @Test
    fun aLostSessionMarksTheAddressExpiredAndShowsOnlyCachedMail() {
        val c = startMain()
        val a = c.get()
        val email = a.mailboxes[0]
        // A cached message is added first, and the address is then deleted on the server directly
        // through ApiClient, so the app learns of the loss only from the 404 on re-sync.
        MessageCache.ensure(a, email, InboxItem("kept1", "a@b.c", "Kept", "2026-12-01T10:00:00Z", false))
        ApiClient.deleteEmail(email, object : ApiClient.StringResult {
            override fun onSuccess(body: String) {}
            override fun onError(error: Exception) {}
        })
        waitUntil("server forgets") { !Stub.server.has(email) }
        c.pause().resume()   // re-syncs the session: 404
        waitUntil("expired") { email in expired(a) }
        assertEquals("00:00", text(a, R.id.tvCountdown))
        assertEquals(a.getString(R.string.get_new_address), text(a, R.id.btnReset))
        // Once the address has expired, only the one cached message is left to count.
        assertEquals("1 message", text(a, R.id.tvInboxSummary))

        a.findViewById<View>(R.id.btnReset).performClick()   // "Get new address"
        waitUntil("replacement") { a.mailboxes[0] != email && shownEmail(a) == a.mailboxes[0] }
        // Getting a replacement must also clear the expired set.
        assertTrue(expired(a).isEmpty())
    }

    @Test
    fun theClockSurvivesARestart() {
        startWithSession(95, "01:3").pause().stop().destroy()
        Stub.server.down = true
        try {
            // Every call fails with 503 here, so the 01:3x shown must come from state saved by the
            // first run. The finally block brings the server back for later tests.
            val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertTrue(text(b, R.id.tvCountdown).startsWith("01:3"))
        } finally {
            Stub.server.down = false
        }
    }

    @Test
    fun theRunOutWindowResyncsOnceAndExpires() {
        val a = startWithSession(1, "00:0").get()
        // Each poll round moves looper time by 500 ms. With one second left, the address must
        // become expired once the clock reaches 00:00.
        waitUntil("expired at 00:00") { advance(500); a.mailboxes[0] in expired(a) }
        assertEquals(a.getString(R.string.get_new_address), text(a, R.id.btnReset))
    }
}
