/*
 * Checks two rules of the IGC output without going through the UI. One is how IgcExporter picks
 * the next flight number for a day from the names of files anywhere under the tracks folder. The
 * other is how IgcWriter formats B records for each hemisphere, carries rounded minutes into
 * degrees, clamps values too wide for their fields, and writes one G record however often finalize
 * runs.
 */
package it.nwp.igclogger

import it.nwp.igclogger.Host.app
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IgcRulesTest : AppTest() {
    private val meta = IgcMeta("P", "G", "ID", "", "", "xd", "7", "baro", 1200, 1013.25, "1.0")

    @Test
    fun flightNumberFollowsThatDaysTracksAnywhereUnderTracks() {
        assertEquals(1, IgcExporter.nextFlightNumber(app, 2026, 7, 15))
        val dir = Storage.tracksDir(app)
        File(dir, "2026-07-15-XDS-001-01.igc").writeText("x")
        File(dir, "old").mkdirs(); File(dir, "old/2026-07-15-XDS-001-03_autotrimmed.igc").writeText("x")
        File(dir, "2026-07-16-XDS-001-07.igc").writeText("x")
        File(dir, "2026-07-15 notes.txt").writeText("x")
        // The highest number that day is 03, in a subfolder and with a suffix, so the next is 4;
        // the notes file and the other day's 07 don't count for this day.
        assertEquals(4, IgcExporter.nextFlightNumber(app, 2026, 7, 15))
        // The next day has only 07, so 8.
        assertEquals(8, IgcExporter.nextFlightNumber(app, 2026, 7, 16))
    }

    @Test
    fun writerFieldsHemispheresCarriesAndClamps() {
        val out = File(app.cacheDir, "w").apply { mkdirs() }
        val w = IgcWriter(out, meta) { _, _, _ -> 120 }
        // -45.99999999° is 45°59.9999994', which rounds to 60.000' and carries to 46°00.000' S;
        // -7.5° becomes 007°30.000' W.
        w.writeFix(1784109600000L, -45.99999999, -7.5, -12, null, 1500, 120)
        w.writeFix(1784109601000L, 0.5, 179.25, 123456, 500, 3, 4)
        w.finalize(); w.finalize()
        // The meta fields come out uppercased and padded: xd becomes XDX and 7 becomes 700.
        assertEquals("2026-07-15-XDX-700-99.igc", w.file.name)
        val lines = w.file.readLines()
        assertEquals("AXDX700", lines[0])
        assertEquals("HFDTEDATE:150726,99", lines[1])
        assertEquals("HFFXA999", lines[2])
        // The fifth argument, null, gives pressure altitude 00000; the fourth gives GPS -0012;
        // 1500 clamps to 999 and 120 to 99.
        assertEquals("B1000004600000S00730000WA00000-001299999", lines.first { it.startsWith("B") })
        // 123456 clamps to 99999 in the GPS field, 500 fills the pressure field, 3 and 4 pad to
        // 003 and 04.
        assertEquals("B1000010030000N17915000EA005009999900304", lines.filter { it.startsWith("B") }[1])
        // The second finalize call adds no further G record.
        assertEquals(1, lines.count { it.startsWith("G") })
    }
}
