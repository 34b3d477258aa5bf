// Stand-in for the DonutProgress view of com.github.lzyzsd:circleprogress, which no registry here
// serves: a small working ring with only the members the app calls (and getText, for the tests).
package com.github.lzyzsd.circleprogress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Reads none of the ring's XML attributes, unlike the library's DonutProgress, which styles itself
 * from its donut_ attributes; here colours come from the setters and sizes from the view's width.
 */
class DonutProgress(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var text = ""
    private var textColor = Color.BLACK
    private var finishedStrokeColor = Color.BLACK

    // The finished share of the ring, from 0 to 100.
    var progress = 0F
        set(value) {
            field = value
            invalidate()
        }

    fun getText() = text

    fun setText(text: String) {
        this.text = text
        invalidate()
    }

    fun setTextColor(color: Int) {
        textColor = color
        invalidate()
    }

    fun setFinishedStrokeColor(color: Int) {
        finishedStrokeColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val stroke = width / 12F
        val ring = RectF(stroke, stroke, width - stroke, height - stroke)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.color = Color.LTGRAY
        canvas.drawOval(ring, paint)
        paint.color = finishedStrokeColor
        canvas.drawArc(ring, -90F, progress * 360 / 100, false, paint)
        paint.style = Paint.Style.FILL
        paint.color = textColor
        paint.textSize = width / 6F
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(text, width / 2F, (height - paint.ascent() - paint.descent()) / 2, paint)
    }
}
