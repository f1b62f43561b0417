/*
 * Saves the map type picked in a dialog: positions 0, 1 and 2 store "default", "osm" and "2gis"
 * under "map_type", and any other position stores nothing.
 */
package ru.obbevan.geoplaner.fragment

import android.content.DialogInterface

class MapTypeSelectedListener(private val fragment: ProfileSettingsFragment) : (DialogInterface, Int) -> Unit {

    override fun invoke(di: DialogInterface, i: Int) {
        when (i) {
            0 -> fragment.sharedPreferences.edit().putString("map_type", "default").apply()
            1 -> fragment.sharedPreferences.edit().putString("map_type", "osm").apply()
            2 -> fragment.sharedPreferences.edit().putString("map_type", "2gis").apply()
        }
        // Runs even when nothing was stored.
        fragment.updateData()
    }
}
