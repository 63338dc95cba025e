/*
 * Rules a light grey line a little below each text line's baseline, drawing the rules before the
 * text so the text paints over them.
 */
package com.nornerio.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * An edit text that rules a line under each line of its text.
 */
class LinedEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    private val bounds = Rect()
    private val paint = Paint().apply { color = Color.LTGRAY }

    override fun onDraw(canvas: Canvas) {
        for (line in 0 until lineCount) {
            // getLineBounds fills bounds with the line's box and returns its baseline, so the rule
            // sits 4 px below that baseline.
            val y = getLineBounds(line, bounds) + 4f
            canvas.drawLine(bounds.left.toFloat(), y, bounds.right.toFloat(), y, paint)
        }
        super.onDraw(canvas)
    }
}
