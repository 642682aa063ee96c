package it.nwp.igclogger

import java.util.Locale
import kotlin.comparisons.compareValues

/**
 * Orders tracks by name descending, ignoring case, by swapping the lowercased arguments passed to
 * compareValues.
 */
class SortByDescendingTrackName : Comparator<FilesActivity.Track> {
    override fun compare(o1: FilesActivity.Track, o2: FilesActivity.Track): Int =
        compareValues(o2.name.lowercase(Locale.ROOT), o1.name.lowercase(Locale.ROOT))
}
