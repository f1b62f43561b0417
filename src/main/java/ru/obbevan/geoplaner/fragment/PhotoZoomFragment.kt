/*
 * Keeps a bitmap in a field and puts it into the layout's image view only once the view is
 * inflated; a bitmap set after that is not shown until the view is made again.
 */
package ru.obbevan.geoplaner.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import ru.obbevan.geoplaner.R

/**
 * Shows a chat photo large. ChatFragment.zoomInPhoto hands over the bitmap before the view exists.
 */
class PhotoZoomFragment : Fragment() {

    private var photo: Bitmap? = null

    fun setPhoto(bitmap: Bitmap) {
        photo = bitmap
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_photo_zoom, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no photo set, the image view gets null and shows nothing.
        view.findViewById<ImageView>(R.id.photo_zoom_image).setImageBitmap(photo)
    }
}
