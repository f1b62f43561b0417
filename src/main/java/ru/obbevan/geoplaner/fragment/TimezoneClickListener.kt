/*
 * Shows a selector with the display name of every TimeZone entry and passes the picked entry to
 * the fragment's saveTimezone.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import org.jetbrains.anko.selector
import ru.obbevan.geoplaner.net.entity.TimeZone

class TimezoneClickListener(private val fragment: ProfileSettingsFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        fragment.requireActivity().selector("Выберите новый часовой пояс", TimeZone.values().map { it.displayName }) { _, i ->
            fragment.saveTimezone(TimeZone.values()[i])
        }
    }
}
