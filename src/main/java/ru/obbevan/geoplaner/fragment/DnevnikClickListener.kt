/*
 * Shows a selector of every Dnevnik region name, stores the picked position under the "dnevnikId"
 * preference and puts the picked name into the settings view.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import android.widget.TextView
import org.jetbrains.anko.selector
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.net.entity.Dnevnik

class DnevnikClickListener(private val fragment: ProfileSettingsFragment): View.OnClickListener {

    override fun onClick(v: View) {
        // The saved int is the position in Dnevnik.values(), so reordering that enum changes which
        // region a stored id means.
        fragment.requireActivity().selector("Выберите новый регион для дневника", Dnevnik.values().map { it.displayName }) { _, i ->
            fragment.sharedPreferences.edit().putInt("dnevnikId", i).apply()
            fragment.view!!.findViewById<TextView>(R.id.profile_settings_dnevnik)?.text = Dnevnik.values()[i].displayName
        }
    }
}
