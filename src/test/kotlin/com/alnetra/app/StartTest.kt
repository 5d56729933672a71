/*
 * Checks a first start in Robolectric: exactly one address is created on the server and shown, the
 * version label is set, and notification permission is requested.
 */
package com.alnetra.app

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstStartCreatesAndShowsAnAddressAndAsksForNotifications() {
        val a = startMain().get()
        assertEquals(1, a.mailboxes.size)
        assertEquals(a.mailboxes[0], shownEmail(a))
        assertTrue(Stub.server.has(a.mailboxes[0]))
        assertEquals("Version 2.0", a.findViewById<android.widget.TextView>(R.id.tvVersion).text.toString())
        // lastRequestedPermission is the latest permission request Robolectric recorded for this
        // activity.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(a).lastRequestedPermission.requestedPermissions)
    }
}
