// Stand-in for materialdatetimepicker's DateRangeLimiter (com.wdullaer:materialdatetimepicker 3.x, not
// served here): the interface a custom range for DatePickerDialog implements, as the library declares it.
package com.wdullaer.materialdatetimepicker.date;

import android.os.Parcelable;

import java.util.Calendar;

public interface DateRangeLimiter extends Parcelable {
    int getMinYear();

    int getMaxYear();

    Calendar getStartDate();

    Calendar getEndDate();

    boolean isOutOfRange(int year, int month, int day);

    Calendar setToNearestDate(Calendar day);
}
