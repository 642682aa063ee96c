package it.nwp.igclogger

import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import java.util.Locale

/** Archivia i file prodotti (tracce, log grezzi, video) e ne fa copie condivisibili. */
object IgcExporter {

    /**
     * Numero del volo del giorno: uno più il più alto tra le tracce di quel giorno già in
     * tracks/ (anche nelle sottocartelle), nominate come da [IgcWriter]: yyyy-mm-dd-MAN-LID-FF…,
     * dove MAN e LID hanno sempre tre caratteri, anche '-'.
     */
    fun nextFlightNumber(ctx: Context, y: Int, m: Int, d: Int): Int {
        val day = Regex("^" + String.format(Locale.ROOT, "%04d-%02d-%02d", y, m, d) + "-.{3}-.{3}-(\\d{2})")
        val last = Storage.tracksDir(ctx).walkTopDown()
            .mapNotNull { f -> day.find(f.name)?.groupValues?.get(1)?.toInt() }
            .maxOrNull() ?: 0
        return last + 1
    }

    /** Copia [file] in tracks/ come [name] (sostituendo un file omonimo); null se non riesce. */
    fun saveTrack(ctx: Context, file: File, name: String): Uri? = copyInto(ctx, Storage.tracksDir(ctx), file, name)

    /** Archivia un file prodotto: i video in Movies/ dei file dell'app, il resto tra le tracce. */
    fun export(ctx: Context, file: File, name: String, mime: String): Uri? {
        val dir = if (mime.startsWith("video/")) ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        else Storage.tracksDir(ctx)
        return dir?.let { copyInto(ctx, it, file, name) }
    }

    /** Copia il contenuto di [uri] in cache/shared come [name], da passare al foglio di condivisione. */
    fun shareableCopy(ctx: Context, uri: Uri, name: String): Uri? = try {
        val out = File(File(ctx.cacheDir, "shared").apply { mkdirs() }, File(name).name)
        ctx.contentResolver.openInputStream(uri)!!.use { i -> out.outputStream().use { i.copyTo(it) } }
        Storage.uriFor(ctx, out)
    } catch (_: Exception) { null }

    private fun copyInto(ctx: Context, dir: File, file: File, name: String): Uri? = try {
        val dest = File(dir.apply { mkdirs() }, File(name).name)
        file.copyTo(dest, overwrite = true)
        Storage.uriFor(ctx, dest)
    } catch (_: Exception) { null }
}
