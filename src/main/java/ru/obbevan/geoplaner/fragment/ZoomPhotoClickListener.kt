/*
 * Passes the tapped photo's bitmap to the fragment's zoomInPhoto on a plain click.
 */
package ru.obbevan.geoplaner.fragment

import android.graphics.Bitmap
import android.view.View

class ZoomPhotoClickListener(private val fragment: ChatFragment, private val bitmap: Bitmap) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.zoomInPhoto(bitmap)
    }
}
