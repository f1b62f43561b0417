/*
 * Crossfades a TransitionDrawable to follow an input field's text. The fade starts when the text
 * reaches one character and is undone when the field becomes empty.
 */
package ru.obbevan.geoplaner.fragment

import android.graphics.drawable.TransitionDrawable
import android.text.Editable
import android.text.TextWatcher

class CrossfadeTextWatcher(private val crossfade: TransitionDrawable) : TextWatcher {


    override fun afterTextChanged(editable: Editable?) {
        when {
            editable!!.isEmpty() -> crossfade.resetTransition()
            // Only a length of exactly one starts the fade, so further typing doesn't restart it.
            editable.length == 1 -> crossfade.startTransition(1)
        }
    }

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
}
