/*
 * Pages through a fixed list of drawables, creating one ImageView per page on demand and removing
 * it when the pager discards it. Tapping any page runs the callback, which does nothing unless one
 * is supplied.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

class FramesPagerAdapter(val frames: List<Drawable>,
                         val context: Context,
                         val callback: () -> Unit = {})
    : PagerAdapter() {

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The key returned by instantiateItem is the ImageView itself, so a plain equality check
        // identifies the page.
        return view == `object`
    }

    override fun getCount() = frames.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val frame = ImageView(context).apply {
            setImageDrawable(frames[position])
            setOnClickListener { callback() }
        }

        // The page must be added to the container here; the pager only tracks the returned key.
        container.addView(frame)

        return frame
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast holds because instantiateItem always returns the ImageView.
        container.removeView(`object` as View)
    }
}
