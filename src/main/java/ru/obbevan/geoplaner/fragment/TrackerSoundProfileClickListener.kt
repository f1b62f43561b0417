/*
 * Offers two ring modes, sound and silent, and applies the chosen profile through the settings
 * fragment.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import org.jetbrains.anko.selector
import ru.obbevan.geoplaner.net.entity.TrackerSoundProfile

internal class TrackerSoundProfileClickListener(private val settingsFragment: TrackerSettingsFragment) : View.OnClickListener {
	override fun onClick(view: View) {
		settingsFragment.requireActivity().selector("Выберите режим звонка",
				TrackerSoundProfile.values().filter { it.type == 2 || it.type == 4
				}.map { when (it.type) {
					2 -> "Звонок"
					4 -> "Без звука"
					else -> ""
				} }
		) { _, value ->
			settingsFragment.setTrackerSoundProfile(if (value == 0) TrackerSoundProfile.RING else TrackerSoundProfile.MUTE)
		}
	}

}
