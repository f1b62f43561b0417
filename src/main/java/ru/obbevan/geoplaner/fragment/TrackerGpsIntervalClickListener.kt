/*
 * Shows every GPS update interval as "title (time)" and saves the picked interval's seconds
 * through the settings fragment.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import org.jetbrains.anko.selector
import ru.obbevan.geoplaner.net.entity.TrackerGpsUpdateInterval

internal class TrackerGpsIntervalClickListener(private val settingsFragment: TrackerSettingsFragment) : View.OnClickListener {
	override fun onClick(view: View) {
		settingsFragment.requireActivity().selector(
				"Выберите частоту обновления GPS",
				TrackerGpsUpdateInterval.values().map { "${it.title} (${it.time})" }) { _, value ->
			settingsFragment.setTrackerGpsUpdateInterval(TrackerGpsUpdateInterval.values()[value].seconds)
		}
	}
}
