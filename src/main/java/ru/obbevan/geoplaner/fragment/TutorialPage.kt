/*
 * Keeps the image resource, title and text in plain fields and copies them into the inflated
 * layout in onCreateView. So init must run before the view is created; values set later appear
 * only when the view is made again.
 */
package ru.obbevan.geoplaner.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import ru.obbevan.geoplaner.R

/**
 * One tutorial slide: the drawable, the title and the text handed to init().
 */
class TutorialPage : Fragment() {
    var imageResource: Int = 0
    var text: String = ""
    var title: String = ""

    fun init(imageResource: Int, text: String, title: String) {
        this.imageResource = imageResource
        this.text = text
        this.title = title
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_tutorial_page, container, false)
        // Left at its default 0, this clears the image.
        view.findViewById<ImageView>(R.id.tutorial_page_image).setImageResource(imageResource)
        view.findViewById<TextView>(R.id.tutorial_page_title).text = title
        view.findViewById<TextView>(R.id.tutorial_page_text).text = text
        return view
    }
}
