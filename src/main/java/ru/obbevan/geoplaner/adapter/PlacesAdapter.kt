/*
 * Lists walk rules as rows labelled with the name of each rule's first zone. A tap calls the
 * fragment's toPlaceEditor with the row position, so the fragment picks the rule by its index in
 * the same list.
 */
package ru.obbevan.geoplaner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.fragment.PlacesFragment
import ru.obbevan.geoplaner.net.entity.WalkRuleDTO

class PlacesAdapter(val places: List<WalkRuleDTO>, val fragment: PlacesFragment) :
    RecyclerView.Adapter<PlacesAdapter.PlaceHolder>() {

    override fun getItemCount(): Int {
        return places.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.places_item, parent, false)
        return PlaceHolder(view)
    }

    override fun onBindViewHolder(holder: PlaceHolder, position: Int) {
        val name = holder.itemView.findViewById<TextView>(R.id.place_item_name)
        // Only zones[0] is read. Any other zones in the rule are not shown.
        name.text = places[position].zones[0].name

        val item = holder.itemView.findViewById<LinearLayout>(R.id.places_item_layout)
        item.setOnClickListener {
            // The position is captured at bind time, so the index passed matches the list as it
            // was when the row was bound.
            fragment.toPlaceEditor(position)
        }
    }

    class PlaceHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
