/*
 * Sorts items by their TrackerMessage timestamp in ascending order. An element of any other type
 * fails the cast.
 */
package ru.obbevan.geoplaner.fragment

import ru.obbevan.geoplaner.utils.TrackerMessage

class TimestampComparator<T> : Comparator<T> {
    override fun compare(trackerMessage: T, trackerMessage2: T) =
        compareValues((trackerMessage as TrackerMessage).timestamp,
            (trackerMessage2 as TrackerMessage).timestamp)
}
