// Stand-in for materialdatetimepicker's DatePickerDialog (com.wdullaer:materialdatetimepicker 3.x, not
// served here): a framework DialogFragment, as in 3.x, that shows the platform's plain date picker
// and hands the chosen date to the listener. Only the members the app calls.
package com.wdullaer.materialdatetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        /** monthOfYear is zero-based, as Calendar.MONTH. */
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener callback;
    private int year;
    private int month;
    private int day;
    private Integer accentColor;

    public static DatePickerDialog newInstance(OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.callback = callback;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    public int getAccentColor() {
        return accentColor == null ? 0 : accentColor;
    }

    /** Colours the dialog's buttons. */
    public void setAccentColor(int color) {
        accentColor = color;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Shows the platform picker in place of the library's own material calendar.
        return new android.app.DatePickerDialog(getActivity(),
                (picker, y, m, d) -> {
                    if (callback != null) callback.onDateSet(this, y, m, d);
                }, year, month, day);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (accentColor != null) {
            android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) getDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accentColor);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(accentColor);
        }
    }
}
