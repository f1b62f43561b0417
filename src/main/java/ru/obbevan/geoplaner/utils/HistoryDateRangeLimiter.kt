/*
 * Lets a date picker offer any day from the start of a fixed minimum year up to now. It does no
 * per-day filtering: isOutOfRange accepts every date and setToNearestDate returns its input
 * unchanged, so the limits come only from the start, end and year methods. It holds no state, so
 * parceling writes nothing and restoring just builds a fresh instance.
 */
package ru.obbevan.geoplaner.utils

import android.os.Parcel
import android.os.Parcelable
import com.wdullaer.materialdatetimepicker.date.DateRangeLimiter
import java.util.Calendar

class HistoryDateRangeLimiter () : DateRangeLimiter {

    constructor(parcel: Parcel) : this() {
    }

    override fun getMinYear(): Int {
        return 2016
    }

    override fun setToNearestDate(day: Calendar): Calendar {
        return day
    }

    override fun getEndDate(): Calendar {
        return Calendar.getInstance()
    }

    override fun isOutOfRange(year: Int, month: Int, day: Int): Boolean {
        return false
    }

    /**
     * The start is January 1 of the min year, so past history can be chosen; the end is the
     * current moment.
     */
    override fun getStartDate(): Calendar {
        return Calendar.getInstance().apply { set(getMinYear(), Calendar.JANUARY, 1) }
    }

    override fun getMaxYear(): Int {
        // Computed on each call, so the allowed range moves forward with the clock.
        return Calendar.getInstance()[Calendar.YEAR]
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }

    companion object CREATOR : Parcelable.Creator<HistoryDateRangeLimiter> {
        override fun createFromParcel(parcel: Parcel): HistoryDateRangeLimiter {
            return HistoryDateRangeLimiter(parcel)
        }

        override fun newArray(size: Int): Array<HistoryDateRangeLimiter?> {
            return arrayOfNulls(size)
        }
    }
}
