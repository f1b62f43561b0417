/*
 * Shows a selector listing every TrackerSoundProfile value and passes the tapped one to the
 * fragment's setTrackerSoundProfile.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import org.jetbrains.anko.selector
import ru.obbevan.geoplaner.net.entity.TrackerSoundProfile

class SoundProfileClickListener(private val fragment: TrackerSettingsFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.requireActivity().selector(
            title = "Выберите режим звонка",
            // Labels follow the numeric type codes of the sound profiles
            items = TrackerSoundProfile.values().map {
                // A type outside 1 to 4 gets an empty label but still takes a row, so row
                // positions stay aligned with values() for the index lookup below.
                when (it.type) {
                    1 -> "Вибрация и звонок"
                    2 -> "Звонок"
                    3 -> "Вибрация"
                    4 -> "Без звука"
                    else -> ""
                }
            }
        ) { _, profile ->
            fragment.setTrackerSoundProfile(TrackerSoundProfile.values()[profile])
        }
    }
}
