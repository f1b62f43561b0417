/*
 * Offers the tracker-photo choices as a callable action. When the tracker already has an
 * image64x64, the user first picks between setting and removing the photo, and setting leads to
 * the same camera-or-gallery choice shown when there is no image yet. Every final choice is handed
 * to a TrackerSettingsFragment method.
 */
package ru.obbevan.geoplaner.fragment

import org.jetbrains.anko.selector

/**
 * Implementing () -> Unit lets an instance serve as any no-argument callback.
 */
class FrameOptionsAction(private val fragment: TrackerSettingsFragment) : () -> Unit {
    override fun invoke() {
        // The remove option is offered only when an image is present.
        if (fragment.tracker.image64x64 != null)
            fragment.requireActivity()
                .selector(
                    "Выберите действие",
                    listOf("Установить фото", "Удалить фото")
                ) { _, i ->
                    when (i) {
                        0 -> fragment.requireActivity()
                            .selector("Фото", listOf("Сделать фото", "Из галереи")) { _, which ->
                                when (which) {
                                    // The camera opens only when checkPhotoPermission() returns
                                    // true; when it returns false, this action does nothing more.
                                    0 -> if (fragment.checkPhotoPermission())
                                        fragment.takePhoto()
                                    1 -> fragment.getImageFromGallery()
                                }
                            }
                        1 -> fragment.clearTrackerPhoto()
                    }
                }
        else
            fragment.requireActivity()
                .selector("Фото", listOf("Сделать фото", "Из галереи")) { _, i ->
                    when (i) {
                        0 -> if (fragment.checkPhotoPermission())
                            fragment.takePhoto()
                        1 -> fragment.getImageFromGallery()
                    }
                }
    }

}
