/*
 * Handles a tap on the photo control by showing a confirmation dialog whose text depends on the
 * selected tracker's model. Pressing the positive button calls sendPhotoRequest on the fragment.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import org.jetbrains.anko.alert
import ru.obbevan.geoplaner.net.entity.TrackerModel

class PhotoClickListener(private val fragment: ChatFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        fragment.apply {
            val model = userContext.userProfile.selectedTracker.model
            // Only OBBEVAN_STARKS and OTHERS show a dialog, and other models ignore the tap. The
            // OTHERS text warns that the watch may not take photos.
            when (model) {
                TrackerModel.OBBEVAN_STARKS -> requireActivity().alert("Часы-телефон сделают фотографию и отправят ее в этот чат.") {
                    positiveButton("Ок") { sendPhotoRequest() }
                    negativeButton("Отмена") {}
                }.show()
                TrackerModel.OTHERS -> requireActivity().alert("Если эти часы-телефон поддерживают фотосъемку, то они сделают фотографию и отправят ее в этот чат.") {
                    positiveButton("Ок") { sendPhotoRequest() }
                    negativeButton("Отмена") {}
                }.show()
                else -> {}
            }
        }
    }
}
