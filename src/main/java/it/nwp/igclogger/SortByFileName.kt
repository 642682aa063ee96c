package it.nwp.igclogger

import java.io.File
import java.util.Locale
import kotlin.comparisons.compareValues

/**
 * Orders files by name ascending, lowercasing both names under Locale.ROOT so case is ignored.
 */
class SortByFileName : Comparator<File> {
    override fun compare(o1: File, o2: File): Int =
        compareValues(o1.name.lowercase(Locale.ROOT), o2.name.lowercase(Locale.ROOT))
}
