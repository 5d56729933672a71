/*
 * Robolectric tests of MainActivity's inbox panel: copying the address, mail pushed over the
 * server's web socket, opening a message, and the swipe actions on rows. withMail fixes the order
 * of setup. It lets the first inbox load end with the no-messages text and waits for exactly one
 * open socket before the server delivers, so the mail can only arrive by push and not through that
 * first load. Most checks then expand the inbox header so that RecyclerView rows are laid out.
 */
package com.alnetra.app

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class InboxTest {

    private fun summary(a: MainActivity) = a.findViewById<TextView>(R.id.tvInboxSummary).text.toString()

    /** Starts the app, lets its first inbox load run, and delivers one mail once its socket is open. */
    private fun withMail(): Pair<MainActivity, String> {
        val a = startMain().get()
        val email = a.mailboxes[0]
        // Runs delayed start-up work on the looper before polling for the first load.
        advance(300)
        waitUntil("first inbox load") { summary(a) == a.getString(R.string.inbox_no_messages) }
        // Delivering before the socket opens would notify no socket, and the mail would then have
        // to be found by a later load.
        waitUntil("web socket") { Stub.server.sockets(email) == 1 }
        return a to Stub.server.deliver(email, "news@example.org", "Welcome", "Hello there")
    }

    private fun expand(a: MainActivity) {
        // Clicking the header expands the inbox, and 500 ms of looper time lets its animation and
        // posted work finish.
        a.findViewById<View>(R.id.inboxHeader).performClick()
        advance(500)
    }

    @Test
    fun copyPutsTheAddressOnTheClipboard() {
        val a = startMain().get()
        a.findViewById<View>(R.id.btnCopy).performClick()
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The clip is checked at once, so it must be set synchronously by the click, while the
        // copied snackbar is polled for.
        assertEquals(a.mailboxes[0], clip.getItemAt(0).text.toString())
        waitUntil("copied message") { a.getString(R.string.copied) in snacks(a) }
    }

    @Test
    fun pushShowsNewMailWithoutAPollCachesItsBodyAndBeatsTheDot() {
        val (a, id) = withMail()
        waitUntil("pushed mail") { summary(a) == "1 message" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.unreadDot).visibility)
        waitUntil("cached body") { MessageCache.hasBody(a, a.mailboxes[0], id) }
        expand(a)
        assertEquals(View.GONE, a.findViewById<View>(R.id.unreadDot).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.swipeRefresh).visibility)
    }

    @Test
    fun tappingARowOpensTheMessage() {
        val (a, id) = withMail()
        // The body is awaited before the tap, so the message screen has it to show.
        waitUntil("cached body") { MessageCache.hasBody(a, a.mailboxes[0], id) }
        expand(a)
        a.recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(a).nextStartedActivity
        // The tap must mark the message read before the new screen is even built.
        assertEquals(id, intent.getStringExtra("extra_id"))
        assertTrue(Prefs.isRead(a, id))
        // MessageActivity is built from the very intent MainActivity started, so it sees the id in
        // extra_id exactly as the app passes it.
        val message = org.robolectric.Robolectric.buildActivity(MessageActivity::class.java, intent).setup().get()
        assertEquals("Hello there", message.findViewById<TextView>(R.id.tvMessageBody).text.toString())
        assertEquals("news@example.org", message.findViewById<TextView>(R.id.tvMessageFrom).text.toString())
    }

    @Test
    fun swipingRightTogglesReadAndLeftDeletes() {
        val (a, id) = withMail()
        val email = a.mailboxes[0]
        expand(a)
        // Rows exist only once the expanded list has laid out, so the holder is polled for.
        waitUntil("row") { a.recycler.findViewHolderForAdapterPosition(0) != null }
        // ItemTouchHelper attaches itself as an item decoration, and this assumes it is the first
        // one. Its private mCallback is read by reflection so that onSwiped can be called
        // directly, skipping the touch gesture.
        val helper = a.recycler.getItemDecorationAt(0) as ItemTouchHelper
        val swipe = ReflectionHelpers.getField<ItemTouchHelper.Callback>(helper, "mCallback")
        val row = a.recycler.findViewHolderForAdapterPosition(0)!!
        swipe.onSwiped(row, ItemTouchHelper.RIGHT)
        assertTrue(Prefs.isRead(a, id))
        // The same holder is swiped right twice, and the second swipe must flip the message back
        // to unread.
        swipe.onSwiped(row, ItemTouchHelper.RIGHT)
        assertFalse(Prefs.isRead(a, id))
        swipe.onSwiped(row, ItemTouchHelper.LEFT)
        // A left swipe deletes on the server, which is polled for. The local cache must then be
        // empty and the empty state visible.
        waitUntil("server-side delete") { Stub.server.messageIds(email).isEmpty() }
        assertTrue(MessageCache.list(a, email).isEmpty())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.emptyState).visibility)
    }
}
