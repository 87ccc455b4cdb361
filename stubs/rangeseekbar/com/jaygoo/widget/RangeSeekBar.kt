// Stand-in for the RangeSeekBar library (not served here): the members ItemFilterFragment uses. Two
// thumbs on a line from the range's minimum to its maximum; dragging the nearer thumb moves its
// value and reports the new range.
package com.jaygoo.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class SeekBar {
    var progress = 0f
}

interface OnRangeChangedListener {
    fun onRangeChanged(view: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean)

    fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean)

    fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean)
}

class RangeSeekBar(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val leftSeekBar = SeekBar()
    val rightSeekBar = SeekBar()
    /**
     * This stub ignores XML attributes, so the range stays 0 to 0 until setRange is called, unlike
     * the library, which reads its range from layout attributes.
     */
    private var min = 0f
    private var max = 0f
    private var listener: OnRangeChangedListener? = null
    private var dragged: SeekBar? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(230, 120, 20)
        strokeWidth = 6f
    }

    fun setRange(min: Float, max: Float) {
        this.min = min
        this.max = max
        invalidate()
    }

    fun setProgress(left: Float, right: Float) {
        leftSeekBar.progress = left.coerceIn(min, max)
        rightSeekBar.progress = right.coerceIn(leftSeekBar.progress, max)
        listener?.onRangeChanged(this, leftSeekBar.progress, rightSeekBar.progress, false)
        invalidate()
    }

    fun setOnRangeChangedListener(listener: OnRangeChangedListener) {
        this.listener = listener
    }

    private fun xOf(value: Float) = if (max > min) width * (value - min) / (max - min) else 0f

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            dragged = if (abs(event.x - xOf(leftSeekBar.progress)) <= abs(event.x - xOf(rightSeekBar.progress)))
                leftSeekBar else rightSeekBar
            listener?.onStartTrackingTouch(this, dragged === leftSeekBar)
        }
        val thumb = dragged ?: return false
        val value = min + (max - min) * (event.x / width).coerceIn(0f, 1f)
        thumb.progress = if (thumb === leftSeekBar) value.coerceAtMost(rightSeekBar.progress)
        else value.coerceAtLeast(leftSeekBar.progress)
        listener?.onRangeChanged(this, leftSeekBar.progress, rightSeekBar.progress, true)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            listener?.onStopTrackingTouch(this, thumb === leftSeekBar)
            dragged = null
        }
        invalidate()
        return true
    }

    /**
     * Draws only a plain line and two circles, with none of the library's thumb drawables, tick
     * marks or styling attributes.
     */
    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        canvas.drawLine(0f, y, width.toFloat(), y, paint)
        canvas.drawCircle(xOf(leftSeekBar.progress), y, y / 2, paint)
        canvas.drawCircle(xOf(rightSeekBar.progress), y, y / 2, paint)
    }
}
