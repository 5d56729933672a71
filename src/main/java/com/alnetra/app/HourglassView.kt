/*
 * Draws an hourglass whose sand follows the share of the window from startMs to endMs that has
 * passed by the wall clock. setSession sets the window. start posts a runnable that redraws once a
 * second, and it keeps reposting itself until stop. flipTo spins the view half a turn before it
 * takes the new window.
 */
package com.alnetra.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/**
 * An hourglass drawn on a Canvas: the sand runs from the top bulb to the bottom in proportion to
 * the time elapsed in the session window, and lies all below once the window has ended.
 */
class HourglassView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var startMs = 0L
    private var endMs = 0L
    /**
     * Keeps start from posting the tick twice; tick checks it before it reposts.
     */
    private var running = false

    private val glass = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
        color = ContextCompat.getColor(context, R.color.text_secondary)
    }
    private val sand = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.timer_yellow)
    }
    private val path = Path()

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            invalidate()
            postDelayed(this, 1000)
        }
    }

    fun setSession(startMs: Long, endMs: Long) {
        this.startMs = startMs
        this.endMs = endMs
        invalidate()
    }

    /** Turns the glass over, then shows the new window. */
    fun flipTo(startMs: Long, endMs: Long) {
        animate().rotationBy(180f).setDuration(400).withEndAction {
            // Reset after the half turn, since the glass looks the same upside down, so every flip
            // starts from upright.
            rotation = 0f
            setSession(startMs, endMs)
        }.start()
    }

    fun start() {
        if (running) return
        running = true
        post(tick)
    }

    fun stop() {
        running = false
        // Also drops a tick that is already posted and not yet run.
        removeCallbacks(tick)
    }

    private fun elapsedFraction(): Float {
        // An empty or reversed window draws as no time elapsed, which also avoids a division by
        // zero.
        if (endMs <= startMs) return 0f
        // With start 0, end 60000 and now 15000 this gives 0.25. Before the start or after the end
        // it is held at 0 or 1.
        return ((System.currentTimeMillis() - startMs).toFloat() / (endMs - startMs)).coerceIn(0f, 1f)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val pad = glass.strokeWidth
        val midX = w / 2
        val midY = h / 2
        val done = elapsedFraction()

        // top bulb: the sand left sinks towards the neck
        val topLevel = pad + (midY - pad) * done
        // Equals (midX - pad) * (1 - done), because the bulb narrows linearly to the neck. With
        // midX - pad at 50, the half width is 50 at done 0, 25 at 0.5 and 0 at 1.
        val topHalf = (midX - pad) * (1 - (topLevel - pad) / (midY - pad))
        path.reset()
        path.moveTo(midX - topHalf, topLevel)
        path.lineTo(midX + topHalf, topLevel)
        path.lineTo(midX, midY)
        path.close()
        // At done 1 the triangle is a single point, so it is skipped.
        if (done < 1f) canvas.drawPath(path, sand)

        // bottom bulb: the fallen sand rises from the base
        val bottomLevel = h - pad - (h - pad - midY) * done
        // Also equals (midX - pad) * (1 - done), the bulb's half width at the sand's top edge.
        // With midX - pad at 50 and done 0.5 it is 25.
        val bottomHalf = (midX - pad) * (bottomLevel - midY) / (h - pad - midY)
        path.reset()
        path.moveTo(pad, h - pad)
        path.lineTo(w - pad, h - pad)
        path.lineTo(midX + bottomHalf, bottomLevel)
        path.lineTo(midX - bottomHalf, bottomLevel)
        path.close()
        // At done 0 the trapezoid has no height, so it is skipped.
        if (done > 0f) canvas.drawPath(path, sand)

        // the glass: two triangles meeting at the neck
        path.reset()
        // The path's diagonals cross at the centre, which draws both triangles as one outline
        // meeting at the neck.
        path.moveTo(pad, pad)
        path.lineTo(w - pad, pad)
        path.lineTo(pad, h - pad)
        path.lineTo(w - pad, h - pad)
        path.close()
        canvas.drawPath(path, glass)
    }
}
