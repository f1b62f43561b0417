package ru.obbevan.geoplaner.fragment

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import ru.obbevan.geoplaner.Geoplaner
import ru.obbevan.geoplaner.R
import ru.obbevan.geoplaner.adapter.SchoolTrackersAdapter
import ru.obbevan.geoplaner.net.entity.ProfileTrackerDTO

/**
 * Tracker selection dialog for the school section.
 */
class SchoolTrackerSelectorDialogFragment: DialogFragment() {
    val utils by lazy { (requireActivity().application as Geoplaner).utils }

    /**
     * Both must be set before the dialog is shown; toLessonFragment dereferences fragment with !!.
     * A dialog that the system rebuilds (rotation, restored process) has neither and closes.
     */
    var trackers: List<ProfileTrackerDTO>? = null
    var fragment: SchoolFragment? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (trackers == null) dismiss()
        var alertDialogBuilder = AlertDialog.Builder(requireContext())
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.school_tracker_selector_dialog_fragment, null)
        dialogView.findViewById<RecyclerView>(R.id.school_tracker_selector_list)
            .adapter = SchoolTrackersAdapter(trackers ?: emptyList(), this)
        alertDialogBuilder.setView(dialogView)
        // Not cancelable, so the dialog closes only through a selection or the cancel button.
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setNegativeButton("Отмена") {dialog, _ -> dialog.dismiss()}
        return alertDialogBuilder.create()
    }

    /**
     * Navigates first, then dismisses, so the parent fragment starts the transaction while the
     * dialog is still attached.
     */
    fun toLessonFragment(trackerId: Long) {
        fragment!!.toLessonFragment(trackerId)
        this.dismiss()
    }
}
