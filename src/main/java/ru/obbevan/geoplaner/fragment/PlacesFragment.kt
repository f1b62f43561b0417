/*
 * Lists the current user's walk rules in a vertical list, shows a placeholder layout when there
 * are none, and opens an editor fragment to add or edit a rule. Rules are read from the
 * application's user context. The list is built in onViewCreated and rebuilt by updateData on
 * every resume and whenever the editor fires its callback. toPlaceEditor hands the editor the
 * chosen rule's id, or no id for a new rule.
 */
package ru.obbevan.geoplaner.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.AnkoLogger
import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.DividerItemDecoration
import ru.obbevan.geoplaner.adapter.PlacesAdapter
import ru.obbevan.geoplaner.context.UserContext
import ru.obbevan.geoplaner.net.ApiClient
import ru.obbevan.geoplaner.net.entity.WalkRuleDTO

class PlacesFragment : Fragment() {
    val log = AnkoLogger(PlacesFragment::class.java)
    /**
     * Resolved on first access, so the fragment must be attached to an activity whose application
     * is Geoplaner, or the cast fails.
     */
    val apiClient: ApiClient by lazy { (requireActivity().application as Geoplaner).apiClient }
    val userContext: UserContext by lazy { (requireActivity().application as Geoplaner).userContext }
    lateinit var places: List<WalkRuleDTO>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_places, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.places_bar_back).setOnClickListener {
            requireFragmentManager().popBackStackImmediate()
        }


        // A null rules list becomes an empty list, so the placeholder below is shown instead of
        // failing.
        places = userContext.userProfile.walkRules?.toMutableList() ?: mutableListOf()

        requireView().findViewById<RecyclerView>(R.id.places_recycler_view).layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        val dividerItemDecoration =
            DividerItemDecoration(requireActivity(), R.drawable.recycler_items_divider)
        requireView().findViewById<RecyclerView>(R.id.places_recycler_view).addItemDecoration(dividerItemDecoration)

        requireView().findViewById<RecyclerView>(R.id.places_recycler_view).adapter = PlacesAdapter(places, this)
        // This only ever shows the placeholder; hiding it again is left to updateData.
        if (places.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.places_empty_layout).visibility = View.VISIBLE
        }

        requireView().findViewById<LinearLayout>(R.id.places_add).setOnClickListener {
            // -1 means a new rule, so the editor gets no "walkRuleId" argument.
            toPlaceEditor(-1)
        }
    }

    override fun onResume() {
        super.onResume()
        updateData()
    }

    fun updateData() {
        val newList = userContext.userProfile.walkRules?.toMutableList()
        // When walkRules is null, the previous list, adapter and placeholder state are kept
        // unchanged.
        if (newList != null) {
            places = newList
            // Passing true removes and recycles the old adapter's views, so rows from the previous
            // list are not reused.
            requireView().findViewById<RecyclerView>(R.id.places_recycler_view).swapAdapter(
                PlacesAdapter(places, this),
                true
            )
            if (places.isEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.places_empty_layout).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.places_empty_layout).visibility = View.GONE
            }
        }
    }

    fun toPlaceEditor(position: Int) {
        var bundle = Bundle()

        if (position != -1) {
            // position must be a valid index into places; for example, 2 sends places[2].id.
            bundle.putLong("walkRuleId", places[position].id)
        }

        val fragment = Fragment.instantiate(
            requireContext(),
            PlaceEditorFragment::class.java.name,
            bundle
        ) as PlaceEditorFragment

        // Refreshes the list when the editor invokes the callback, such as after a rule is saved.
        fragment.callback = {
            updateData()
        }

        // The editor is added rather than replaced and pushed on the back stack, so popping it
        // returns to this list.
        requireFragmentManager().beginTransaction().setCustomAnimations(
            android.R.anim.slide_in_left,
            android.R.anim.slide_out_right
        ).add(R.id.map_fragment_container, fragment).addToBackStack(null).commit()
    }
}
