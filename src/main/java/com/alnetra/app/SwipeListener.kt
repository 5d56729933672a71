/*
 * Turns a mostly horizontal fling into a mailbox switch in MainActivity. It is ignored while the
 * drawer is open, a row swipe is active or a switch is still animating.
 */
package com.alnetra.app

import android.view.GestureDetector
import android.view.MotionEvent
import androidx.core.view.GravityCompat
import kotlin.math.abs

/** A sideways fling over the screen switches to the next (left) or the previous (right) mailbox. */
class SwipeListener(private val activity: MainActivity) : GestureDetector.SimpleOnGestureListener() {

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        val start = e1 ?: return false
        val dx = e2.x - start.x
        val dy = e2.y - start.y
        val minDistance = 80 * activity.resources.displayMetrics.density
        // At density 2, the fling must travel at least 160 px sideways, at least twice its
        // vertical distance, and at 300 px/s or more.
        if (abs(dx) < minDistance || abs(dx) < 2 * abs(dy) || abs(velocityX) < 300) return false
        if (activity.drawer.isDrawerOpen(GravityCompat.START) || activity.itemSwipeActive || activity.animating) {
            return false
        }
        val left = dx < 0
        activity.animateSwitch(activity.activeIndex + if (left) 1 else -1, left)
        return true
    }
}
