/*
 * Runs the app against the stub server under Robolectric with native graphics, so the screen can
 * be drawn to real pixels. It waits for the first address and its web socket, then delivers one
 * mail. Once the inbox summary counts it, it prints the address and the summary and writes the
 * screen to a PNG file.
 */
package com.alnetra.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (mvn -Pstart test), not a test: the host's part. Starts the stub API server and the app
 * against it, lets the app create its first address, brings it one mail, prints what the screen
 * shows and saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val a = startMain().get()
        val email = a.mailboxes[0]
        advance(300)
        // The mail is held back until the server counts exactly one socket for the address, so
        // that it arrives as a push.
        waitUntil("web socket") { Stub.server.sockets(email) == 1 }
        Stub.server.deliver(email, "welcome@alnetra-mail.test", "Welcome", "Your address is ready.")
        val summary = a.findViewById<TextView>(R.id.tvInboxSummary)
        // a push that lands while the first load runs is picked up by the 6 s poll
        waitUntil("the mail") { advance(100); summary.text.toString() == "1 message" }
        // One more second of advance after the count appears, before the screen is read and drawn.
        advance(1000)
        println("Address: ${shownEmail(a)}")
        println("Inbox: ${summary.text}")
        val root = a.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/screen.png")
    }
}
