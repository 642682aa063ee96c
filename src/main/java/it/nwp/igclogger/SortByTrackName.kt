package it.nwp.igclogger

import java.util.Locale
import kotlin.comparisons.compareValues

/**
 * Orders tracks by name ascending, ignoring case by lowercasing both names with Locale.ROOT first.
 */
class SortByTrackName : Comparator<FilesActivity.Track> {
    override fun compare(o1: FilesActivity.Track, o2: FilesActivity.Track): Int =
        compareValues(o1.name.lowercase(Locale.ROOT), o2.name.lowercase(Locale.ROOT))
}
