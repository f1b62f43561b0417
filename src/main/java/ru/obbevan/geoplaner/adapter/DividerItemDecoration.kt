/*
 * Reserves a gap under every list row as tall as the divider drawable and paints the drawable into
 * that gap, across the list's width inside its left and right padding. Both overrides use the same
 * intrinsic height, so the painted strip fills exactly the reserved gap.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the given drawable under each row of a vertical list. Without a context (a detached
 * fragment) nothing is drawn.
 */
class DividerItemDecoration(context: Context?, @DrawableRes divider: Int) : RecyclerView.ItemDecoration() {

    private val drawable: Drawable? = context?.let { ContextCompat.getDrawable(it, divider) }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, drawable?.intrinsicHeight ?: 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = drawable ?: return
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The divider starts below the row's bottom margin: a row ending at y=120 with a 4px
            // margin gets its strip from y=124 down by the drawable's height.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            divider.setBounds(left, top, right, top + divider.intrinsicHeight)
            divider.draw(c)
        }
    }
}
