/*
 * Robolectric tests of the track browser: listing in each sort order, opening files in the viewer
 * and folders in place, importing a document, deleting, moving the selection into a folder, notes
 * and sharing. Each test builds the same small tree in the tracks folder, opens the screen and
 * drives it through views, dialogs and activity results. Outcomes are checked on disk as well as
 * in the list.
 */
package it.nwp.igclogger

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import it.nwp.igclogger.Host.app
import it.nwp.igclogger.Host.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesTest : AppTest() {
    private val dir get() = Storage.tracksDir(app)

    /**
     * Each file holds one short line and gets a modified time day days after a fixed instant. So
     * a-flight (day 3) is the newest and C-flight (day 1) the oldest.
     */
    private fun track(name: String, day: Int) = File(dir, name).apply { writeText("B$day\r\n"); setLastModified(1_700_000_000_000L + day * 86_400_000L) }

    /**
     * Three files whose name order and age order differ only in where C falls, plus an empty
     * folder.
     */
    private fun setUpTracks() {
        track("b-flight.igc", 2); track("a-flight.igc", 3); track("C-flight.gpx", 1)
        File(dir, "club").mkdirs()
    }

    private fun open(): FilesActivity = Robolectric.buildActivity(FilesActivity::class.java).setup().get().also { idle() }
    private fun FilesActivity.list() = findViewById<ListView>(R.id.listTracks)
    /**
     * The list is laid out at a fixed size first. Names come from the adapter's Track items in
     * display order.
     */
    private fun FilesActivity.names(): List<String> {
        val l = list(); l.measure(0, 0); l.layout(0, 0, 1000, 4000)
        return (0 until l.adapter.count).map { (l.adapter.getItem(it) as FilesActivity.Track).name }
    }
    /**
     * The row view is built straight from the adapter for the entry with that name.
     */
    private fun FilesActivity.row(name: String): View {
        val l = list(); l.measure(0, 0); l.layout(0, 0, 1000, 4000)
        val i = names().indexOf(name)
        return l.adapter.getView(i, null, l)
    }
    /**
     * which is the row clicked in the sort dialog, so the SORT_ constants are positions in that
     * list.
     */
    private fun FilesActivity.sort(which: Int) {
        findViewById<View>(R.id.btnSort).performClick(); idle()
        shadowOf(Host.dialog().listView).performItemClick(which); idle()
    }
    /**
     * Clicks the checkbox of each named row.
     */
    private fun FilesActivity.select(vararg names: String) = names.forEach { row(it).findViewById<CheckBox>(R.id.chk).performClick() }

    @Test
    fun listsInEachSortOrderAndRemembersIt() {
        setUpTracks()
        val f = open()
        // Folders come first. The default puts the newest first, which here matches A-Z.
        assertEquals(listOf("club", "a-flight.igc", "b-flight.igc", "C-flight.gpx"), f.names())
        assertEquals("tracks", f.findViewById<TextView>(R.id.tvPath).text)
        f.sort(FilesActivity.SORT_OLD); assertEquals(listOf("club", "C-flight.gpx", "b-flight.igc", "a-flight.igc"), f.names())
        // A-Z puts C after b, so names are compared without regard to case.
        f.sort(FilesActivity.SORT_AZ); assertEquals(listOf("club", "a-flight.igc", "b-flight.igc", "C-flight.gpx"), f.names())
        f.sort(FilesActivity.SORT_ZA); assertEquals(listOf("club", "C-flight.gpx", "b-flight.igc", "a-flight.igc"), f.names())
        // A newly opened screen keeps Z-A, so the chosen order is remembered.
        assertEquals(listOf("club", "C-flight.gpx", "b-flight.igc", "a-flight.igc"), open().names())
        assertEquals("0 items", f.row("club").findViewById<TextView>(R.id.tvMeta).text)
    }

    @Test
    fun opensTheViewerWithThePathAndRefreshesOnItsAnswer() {
        setUpTracks()
        val f = open()
        // Tapping a file starts the viewer for a result, passing the absolute path, the display
        // name and a content uri.
        f.list().performItemClick(f.row("b-flight.igc"), f.names().indexOf("b-flight.igc"), 0)
        val start = shadowOf(f).nextStartedActivityForResult
        assertEquals(MapUniActivity::class.java.name, start.intent.component!!.className)
        assertEquals(File(dir, "b-flight.igc").absolutePath, start.intent.getStringExtra("path"))
        assertEquals("b-flight.igc", start.intent.getStringExtra("name"))
        // the viewer reads the content:// uri the screen hands it
        assertEquals("content", Uri.parse(start.intent.getStringExtra("uri")).scheme)
        val v = Robolectric.buildActivity(MapUniActivity::class.java, start.intent).setup().get()
        assertEquals("b-flight.igc", v.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals(listOf("Share file", "Export GPX", "Export KML", "Trim manually", "Send to server", "Interface size", "Delete"),
            Host.menu(v))
        File(dir, "b-flight.igc").delete()
        // The RESULT_OK answer reloads the list, so the file deleted meanwhile disappears.
        shadowOf(f).receiveResult(start.intent, android.app.Activity.RESULT_OK, null); idle()
        assertFalse("b-flight.igc" in f.names())
        // a folder opens in place, back goes up
        f.list().performItemClick(null, 0, 0); idle()
        // Position 0 is the club folder, since folders are listed first; the path line shows it
        // under tracks.
        assertEquals("tracks/club", f.findViewById<TextView>(R.id.tvPath).text)
        assertEquals(View.VISIBLE, f.findViewById<View>(R.id.tvEmpty).visibility)
        f.findViewById<View>(R.id.btnBack).performClick(); idle()
        assertEquals("tracks", f.findViewById<TextView>(R.id.tvPath).text)
    }

    @Test
    fun aDocumentOpenedAndImportedInTheViewerIsListedOnReturn() {
        setUpTracks()
        val f = open()
        // Open document launches the system picker. Its result is passed on to the viewer as
        // ACTION_VIEW with the same uri.
        f.findViewById<View>(R.id.btnOpenDoc).performClick(); idle()
        val pick = shadowOf(f).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val doc = Uri.fromFile(File(app.cacheDir, "shared.gpx").apply {
            writeText("<gpx><trk><trkseg><trkpt lat=\"46.0\" lon=\"8.0\"><ele>1000</ele></trkpt></trkseg></trk></gpx>") })
        shadowOf(f).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(doc)); idle()
        val view = shadowOf(f).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, view.action); assertEquals(doc, view.data)
        // the viewer, menu, Import into tracks, back
        val v = Robolectric.buildActivity(MapUniActivity::class.java, view).setup().get()
        // Import makes the document appear in tracks as shared.gpx once the viewer's result is fed
        // back.
        Host.menu(v); Host.menuClick(app.getString(R.string.action_import))
        shadowOf(f).receiveResult(view, shadowOf(v).resultCode, shadowOf(v).resultIntent); idle()
        assertTrue("shared.gpx" in f.names())
    }

    @Test
    fun deleteOneAndMany() {
        setUpTracks()
        val f = open()
        // A row's delete button asks for confirmation, naming the file.
        f.row("a-flight.igc").findViewById<View>(R.id.btnRowDelete).performClick(); idle()
        assertEquals("Delete a-flight.igc?", Host.dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertFalse(File(dir, "a-flight.igc").exists()); assertFalse("a-flight.igc" in f.names())
        // Select all after the first delete covers club, b and C, three items. Confirming removes
        // the folder too and leaves tracks empty.
        f.findViewById<View>(R.id.cbSelectAll).performClick()
        f.findViewById<View>(R.id.btnDeleteSel).performClick(); idle()
        assertEquals("Delete 3 items?", Host.dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(emptyList<String>(), dir.list()!!.toList())
    }

    @Test
    fun movesTheSelectionIntoAFolder() {
        setUpTracks()
        // club already holds an a-flight.igc, so the moved file must take another name.
        File(dir, "club/a-flight.igc").writeText("older")
        val f = open()
        f.select("a-flight.igc", "b-flight.igc")
        f.findViewById<View>(R.id.btnMoveSel).performClick(); idle()
        // Position 0 is club, and pasting there moves the selection into it.
        f.list().performItemClick(null, 0, 0); idle()
        f.findViewById<View>(R.id.btnPasteHere).performClick(); idle()
        // The clashing file gets (1) before its extension, and the existing file keeps its
        // content.
        assertEquals(setOf("a-flight.igc", "a-flight (1).igc", "b-flight.igc"), File(dir, "club").list()!!.toSet())
        assertEquals("older", File(dir, "club/a-flight.igc").readText())
        assertEquals(setOf("club", "C-flight.gpx"), dir.list()!!.toSet())
        f.findViewById<View>(R.id.btnBack).performClick(); idle()
        assertEquals(listOf("club", "C-flight.gpx"), f.names())
        // The folder's count includes the files moved in.
        assertEquals("3 items", f.row("club").findViewById<TextView>(R.id.tvMeta).text)
    }

    @Test
    fun aNoteIsWhatTheViewerReads() {
        setUpTracks()
        val f = open()
        // A long press on a row opens the note dialog for that file.
        f.list().onItemLongClickListener.onItemLongClick(f.list(), f.row("a-flight.igc"), f.names().indexOf("a-flight.igc"), 0)
        idle()
        Host.edit(Host.dialog()).setText("Thermals over the ridge")
        Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // The viewer finds the note from only the file uri and name, with no path extra.
        val viewer = Robolectric.buildActivity(MapUniActivity::class.java, Intent(app, MapUniActivity::class.java)
            .putExtra("uri", Uri.fromFile(File(dir, "a-flight.igc")).toString()).putExtra("name", "a-flight.igc")).setup().get()
        assertEquals("Thermals over the ridge", viewer.Bridge().trackNote())
    }

    @Test
    fun sharesTheSelectionAndRefusesAnEmptyFolderName() {
        setUpTracks()
        val f = open()
        f.select("a-flight.igc", "C-flight.gpx")
        f.findViewById<View>(R.id.btnShareSel).performClick(); idle()
        // Sharing starts a chooser that wraps an ACTION_SEND_MULTIPLE with one content uri per
        // selected file.
        val send = shadowOf(f).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(2, uris.size); assertTrue(uris.all { it.scheme == "content" })

        // In the folder picker the neutral button opens a name dialog. Confirming it empty keeps
        // it open and creates nothing.
        f.findViewById<View>(R.id.btnPickFolder).performClick(); idle()
        Host.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle()
        val d = Host.dialog()
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(d.isShowing)
        assertEquals(setOf("club", "a-flight.igc", "b-flight.igc", "C-flight.gpx"), dir.list()!!.toSet())
    }
}
