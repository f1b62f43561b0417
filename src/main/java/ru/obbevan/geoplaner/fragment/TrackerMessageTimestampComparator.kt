package ru.obbevan.geoplaner.fragment

import ru.obbevan.geoplaner.utils.TrackerMessage

/**
 * Orders messages by ascending timestamp. Returns:
 * 0 - if a == b
 * -1 - if a < b
 * 1 - if a > b
 */
class TrackerMessageTimestampComparator<T> : Comparator<T> {
    /**
     * Any T that is not a TrackerMessage throws ClassCastException here.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as TrackerMessage).timestamp, (b as TrackerMessage).timestamp)
}
