/*
 * Shows a dialog that lists the trackers in moskvTrackers, so the caller must set that list before
 * the dialog is created. Duplicates are dropped first. The list goes to MoskvTrackersAdapter
 * together with this dialog, so a chosen row can call toMoskvFragment, which opens
 * MoskvInfoFragment and closes the dialog.
 */
package ru.obbevan.geoplaner.fragment

import android.app.Dialog
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.MoskvTrackersAdapter
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO
import ru.obbevan.geoplaner.utils.Utils

class MoskvTrackerSelectorDialogFragment : DialogFragment() {
    val utils: Utils by lazy { (requireActivity().application as Geoplaner).utils }

    /**
     * Read only in onCreateDialog; null gives an empty list.
     */
    var moskvTrackers : List<ProfileTrackerDTO>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())

        val fragment = SchoolFragment()
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.moskv_tracker_list_dialog_fragment, null)
        view.findViewById<RecyclerView>(R.id.moskv_tracker_selector_list).apply {
            Log.d("!!!MoskvTracker", "$moskvTrackers, $fragment, $utils")
            // Uses contains, so duplicates are judged by ProfileTrackerDTO equality; the first
            // occurrence and the original order are kept, e.g. [A, B, A] becomes [A, B].
            val uniqueTrackers = mutableListOf<ProfileTrackerDTO>()
            moskvTrackers?.forEach {
                if (!uniqueTrackers.contains(it)) {
                    uniqueTrackers.add(it)
                }
            }
            adapter = MoskvTrackersAdapter(uniqueTrackers, this@MoskvTrackerSelectorDialogFragment, utils)
        }
        builder
            .setView(view)
            .setCancelable(false)
            .setNegativeButton("Отмена") { dialog, _ -> dialog.dismiss() }
        return builder.create()
    }

    fun toMoskvFragment(tracker: ProfileTrackerDTO) {
        // Created by class name, with tracker assigned afterwards as a plain property; add keeps
        // the current content under it in map_fragment_container, and the back-stack entry lets
        // Back remove it.
        val moskvFragment = Fragment.instantiate(requireContext(), MoskvInfoFragment::class.java.name) as MoskvInfoFragment
        moskvFragment.tracker = tracker
        requireFragmentManager().beginTransaction()
            .add(R.id.map_fragment_container, moskvFragment)
            .addToBackStack(null)
            .commit()
        dismiss()
    }

}
