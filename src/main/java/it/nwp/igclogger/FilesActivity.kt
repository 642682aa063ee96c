package it.nwp.igclogger

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Archivio delle tracce: cartelle e file sotto tracks/, ordinamento, selezione, sposta, condividi, note. */
class FilesActivity : AppCompatActivity() {

    /** Una riga della lista: una traccia o una cartella ([count] elementi). */
    class Track(val file: File, val name: String, val isDir: Boolean, val modified: Long, val size: Long, val count: Int)

    companion object {
        const val SORT_NEW = 0; const val SORT_OLD = 1; const val SORT_AZ = 2; const val SORT_ZA = 3

        /** Cartelle prima, poi le tracce, ciascuno nell'ordine scelto. */
        fun sorted(items: List<Track>, sort: Int): List<Track> {
            val cmp: Comparator<Track> = when (sort) {
                SORT_OLD -> compareBy { it.modified }
                SORT_AZ -> SortByTrackName()
                SORT_ZA -> SortByDescendingTrackName()
                else -> compareByDescending { it.modified }
            }
            return items.sortedWith(compareBy<Track> { !it.isDir }.then(cmp))
        }

        /** Sposta [files] in [dest], senza sovrascrivere; restituisce quelli non spostati. */
        fun move(files: List<File>, dest: File): List<File> = files.filter { f ->
            f.parentFile?.canonicalFile == dest.canonicalFile ||
                dest.canonicalPath.startsWith(f.canonicalPath + File.separator) ||
                !f.renameTo(Storage.uniqueFile(dest, f.name))
        }.filter { it.exists() }
    }

    private lateinit var root: File
    private lateinit var cur: File
    private var items: List<Track> = emptyList()
    private val selected = HashSet<File>()
    private var clipboard: List<File> = emptyList()
    private lateinit var list: ListView
    private val adapter = Adapter()

    private val viewerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) refresh()
    }
    private val docLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@registerForActivityResult
        // Opened as from outside: the viewer's import puts it into tracks/.
        viewerLauncher.launch(Intent(Intent.ACTION_VIEW, uri, this, MapUniActivity::class.java)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_files)
        ThemeUtil.applySystemBars(this)
        TitleSizing.applyUniform(this, findViewById(R.id.tvTitle))
        root = Storage.tracksDir(this); cur = root
        list = findViewById(R.id.listTracks)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, pos, _ -> open(items[pos]) }
        list.setOnItemLongClickListener { _, _, pos, _ -> items[pos].takeIf { !it.isDir }?.let { editNote(it) }; true }
        findViewById<View>(R.id.btnBack).setOnClickListener { goBack() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = goBack()
        })
        findViewById<View>(R.id.btnSort).setOnClickListener { chooseSort() }
        findViewById<CheckBox>(R.id.cbSelectAll).setOnClickListener { v ->
            selected.clear(); if ((v as CheckBox).isChecked) items.forEach { selected.add(it.file) }
            adapter.notifyDataSetChanged()
        }
        findViewById<View>(R.id.btnDeleteSel).setOnClickListener { deleteSelected() }
        findViewById<View>(R.id.btnMoveSel).setOnClickListener { cut() }
        findViewById<View>(R.id.btnPasteHere).setOnClickListener { paste() }
        findViewById<View>(R.id.btnShareSel).setOnClickListener { shareSelected() }
        findViewById<View>(R.id.btnPickFolder).setOnClickListener { pickFolder() }
        findViewById<View>(R.id.btnOpenDoc).setOnClickListener { docLauncher.launch(arrayOf("*/*")) }
        refresh()
    }

    private fun sortMode() = getSharedPreferences("igc_prefs", MODE_PRIVATE).getInt("files_sort", SORT_NEW)

    /** Rilegge la cartella corrente. */
    fun refresh() {
        if (!cur.isDirectory) cur = root
        items = sorted((cur.listFiles() ?: emptyArray()).map { f ->
            Track(f, f.name, f.isDirectory, f.lastModified(), f.length(), f.listFiles()?.size ?: 0)
        }, sortMode())
        selected.retainAll(items.map { it.file }.toSet())
        val rel = cur.relativeTo(root.parentFile!!).path
        findViewById<TextView>(R.id.tvPath).text = rel
        findViewById<View>(R.id.tvEmpty).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        findViewById<CheckBox>(R.id.cbSelectAll).isChecked = items.isNotEmpty() && selected.size == items.size
        findViewById<View>(R.id.btnPasteHere).visibility = if (clipboard.isEmpty()) View.GONE else View.VISIBLE
        adapter.notifyDataSetChanged()
    }

    private fun goBack() {
        if (cur.canonicalFile != root.canonicalFile) { cur = cur.parentFile ?: root; selected.clear(); refresh() }
        else finish()
    }

    private fun open(t: Track) {
        if (t.isDir) { cur = t.file; selected.clear(); refresh(); return }
        viewerLauncher.launch(Intent(this, MapUniActivity::class.java)
            .putExtra("uri", Storage.uriFor(this, t.file).toString())
            .putExtra("name", t.name)
            .putExtra("path", t.file.absolutePath))
    }

    private fun chooseSort() {
        val names = arrayOf(getString(R.string.sort_date_new), getString(R.string.sort_date_old),
            getString(R.string.sort_name_az), getString(R.string.sort_name_za))
        AlertDialog.Builder(this).setTitle(R.string.sort_title)
            .setSingleChoiceItems(names, sortMode()) { d, w ->
                getSharedPreferences("igc_prefs", MODE_PRIVATE).edit().putInt("files_sort", w).apply()
                d.dismiss(); refresh()
            }.show()
    }

    private fun confirm(msg: String, action: () -> Unit) {
        AlertDialog.Builder(this).setTitle(R.string.del_title).setMessage(msg)
            .setPositiveButton(R.string.action_delete) { _, _ -> action(); refresh() }
            .setNegativeButton(R.string.action_cancel, null).show()
    }

    private fun delete(f: File) {
        f.deleteRecursively()
        if (!f.isDirectory) getSharedPreferences("track_notes", MODE_PRIVATE).edit().remove(f.name).apply()
    }

    private fun deleteOne(t: Track) =
        confirm(getString(if (t.isDir && t.count > 0) R.string.del_folder else R.string.del_one, t.name)) { delete(t.file) }

    private fun deleteSelected() {
        val sel = selected.toList()
        if (sel.isEmpty()) { Toast.makeText(this, R.string.files_none, Toast.LENGTH_SHORT).show(); return }
        confirm(getString(R.string.del_many, sel.size)) { sel.forEach { delete(it) } }
    }

    private fun cut() {
        if (selected.isEmpty()) { Toast.makeText(this, R.string.files_none, Toast.LENGTH_SHORT).show(); return }
        clipboard = selected.toList(); selected.clear()
        Toast.makeText(this, getString(R.string.clip_cut_done, clipboard.size), Toast.LENGTH_SHORT).show()
        refresh()
    }

    private fun paste() {
        val failed = move(clipboard, cur)
        failed.forEach { Toast.makeText(this, getString(R.string.rename_failed, it.name), Toast.LENGTH_SHORT).show() }
        Toast.makeText(this, getString(R.string.clip_pasted, clipboard.size - failed.size), Toast.LENGTH_SHORT).show()
        clipboard = emptyList()
        refresh()
    }

    private fun shareSelected() {
        val uris = ArrayList(selected.filter { it.isFile }.map { Storage.uriFor(this, it) })
        if (uris.isEmpty()) { Toast.makeText(this, R.string.files_none, Toast.LENGTH_SHORT).show(); return }
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "application/octet-stream"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(send, getString(R.string.chooser_share)))
    }

    /** Va a una cartella (tracks/ o una sua sottocartella) o ne crea una nuova qui. */
    private fun pickFolder() {
        val dirs = listOf(root) + root.walkTopDown().filter { it.isDirectory && it != root }.sortedWith(SortByFileName())
        AlertDialog.Builder(this).setTitle(R.string.pick_folder)
            .setItems(dirs.map { it.relativeTo(root.parentFile!!).path }.toTypedArray()) { _, w ->
                cur = dirs[w]; selected.clear(); refresh()
            }
            .setNeutralButton(R.string.folder_new) { _, _ -> newFolder() }
            .setNegativeButton(R.string.action_cancel, null).show()
    }

    private fun newFolder() {
        val et = EditText(this).apply { hint = getString(R.string.folder_name) }
        val dlg = AlertDialog.Builder(this).setTitle(R.string.folder_new).setView(et)
            .setPositiveButton(R.string.action_create, null).setNegativeButton(R.string.action_cancel, null).create()
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = et.text.toString().trim()
                val f = File(cur, name)
                if (name.isEmpty() || name.contains('/') || name.startsWith(".") || f.exists() || !f.mkdirs()) {
                    et.error = getString(R.string.folder_name); return@setOnClickListener
                }
                dlg.dismiss(); refresh()
            }
        }
        dlg.show()
    }

    /** Nota di una traccia, letta dal viewer e inviata con il volo. */
    private fun editNote(t: Track) {
        val notes = getSharedPreferences("track_notes", MODE_PRIVATE)
        val et = EditText(this).apply { hint = getString(R.string.note_hint); setText(notes.getString(t.name, "")) }
        AlertDialog.Builder(this).setTitle(R.string.note_title).setView(et)
            .setPositiveButton(R.string.action_save) { _, _ ->
                val n = et.text.toString().trim()
                notes.edit().apply { if (n.isEmpty()) remove(t.name) else putString(t.name, n) }.apply()
            }.setNegativeButton(R.string.action_cancel, null).show()
    }

    private inner class Adapter : BaseAdapter() {
        private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        override fun getCount() = items.size
        override fun getItem(pos: Int) = items[pos]
        override fun getItemId(pos: Int) = pos.toLong()
        override fun getView(pos: Int, convert: View?, parent: ViewGroup): View {
            val v = convert ?: layoutInflater.inflate(R.layout.item_track, parent, false)
            val t = items[pos]
            v.findViewById<TextView>(R.id.tvName).text = t.name
            v.findViewById<TextView>(R.id.tvMeta).text = if (t.isDir) getString(R.string.folder_items, t.count)
                else fmt.format(Date(t.modified)) + " · " + String.format(Locale.US, "%.1f KB", t.size / 1024.0)
            v.findViewById<View>(R.id.ivFolder).visibility = if (t.isDir) View.VISIBLE else View.INVISIBLE
            v.findViewById<View>(R.id.btnRowMap).visibility = if (t.isDir) View.GONE else View.VISIBLE
            v.findViewById<View>(R.id.btnRowMap).setOnClickListener { open(t) }
            v.findViewById<View>(R.id.btnRowDelete).setOnClickListener { deleteOne(t) }
            v.findViewById<CheckBox>(R.id.chk).apply {
                setOnCheckedChangeListener(null)
                isChecked = t.file in selected
                setOnCheckedChangeListener { _, on -> if (on) selected.add(t.file) else selected.remove(t.file) }
            }
            return v
        }
    }
}
