package it.nwp.igclogger

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object Storage {
    /** Directory tracce, creata se manca. */
    fun tracksDir(ctx: Context): File =
        File(ctx.getExternalFilesDir(null), "tracks").apply { mkdirs() }

    /**
     * The authority must match the declared FileProvider, and f must lie under a path it exposes,
     * or getUriForFile throws IllegalArgumentException.
     */
    fun uriFor(ctx: Context, f: File): Uri =
        FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f)

    /**
     * File in tracks/ con nome [name]; se esiste già, il primo libero
     * tra "base (1).ext", "base (2).ext", ... così nessuna traccia viene sovrascritta.
     */
    fun uniqueTrackFile(ctx: Context, name: String): File = uniqueFile(tracksDir(ctx), name)

    /** Come [uniqueTrackFile], in una cartella qualsiasi. */
    fun uniqueFile(dir: File, name: String): File {
        val f0 = File(dir, name)
        if (!f0.exists()) return f0
        // lastIndexOf splits off only the final extension, so "a.b.igc" becomes "a.b (1).igc".
        // With no dot, the counter goes at the end.
        val dot = name.lastIndexOf('.')
        val base = if (dot >= 0) name.substring(0, dot) else name
        val ext = if (dot >= 0) name.substring(dot) else ""
        var i = 1
        while (true) {
            val cand = File(dir, "$base ($i)$ext")
            if (!cand.exists()) return cand
            i++
        }
    }
}
