/*
 * Shows a time picker and reports the picked time as zero-padded "HH:mm" text through a callback.
 */
package ru.obbevan.geoplaner.picker

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker

import androidx.fragment.app.DialogFragment

class TimePickerDialogFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {

    /**
     * Must be assigned before the user confirms a time, or onTimeSet throws because the lateinit
     * property is still uninitialized.
     */
    lateinit var listener: (String) -> Unit

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        // Two-digit padding makes 7:05 arrive as "07:05" rather than "7:5".
        val hour = String.format("%02d", hourOfDay)
        val min = String.format("%02d", minute)
        listener.invoke("$hour:$min")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return TimePickerDialog(
            activity,
            this,
            8,
            0,
            DateFormat.is24HourFormat(activity)
        )
    }

}
