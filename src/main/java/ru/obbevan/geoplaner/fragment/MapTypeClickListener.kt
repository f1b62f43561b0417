/*
 * Shows a chooser of map sources when the view is clicked, and hands the chosen item's index to
 * MapTypeSelectedListener.
 */
package ru.obbevan.geoplaner.fragment

import android.view.View
import org.jetbrains.anko.selector
import ru.obbevan.geoplaner.utils.TileProviders

internal class MapTypeClickListener(private val owner: ProfileSettingsFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // Index 0 is Google Maps; index n is TileProviders entry n-1, in enum order.
        owner.requireActivity().selector("Изменить карты",
                listOf("Google Maps") + TileProviders.values().map { it.providerName },
                MapTypeSelectedListener(owner)
        )
    }
}
