package it.nwp.igclogger

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import kotlin.math.PI
import kotlin.math.sin

/**
 * Suono del variometro su AudioTrack: bip sopra la soglia di salita ([rise] m/s), più rapidi e
 * acuti col crescere della salita; tono basso continuo sotto la soglia di discesa ([sink] m/s).
 * Suona solo dopo che la condizione dura da [delay] secondi; tace mentre [isDnd] è vero.
 */
class VarioBeeper(
    private val rise: Float,
    private val sink: Float,
    private val delay: Float,
    private val volume: Int,
    private val usage: Int,
    private val isDnd: () -> Boolean,
) {
    companion object {
        private const val RATE = 22050

        /** Canale audio scelto nelle impostazioni: 1 = sveglia, altrimenti media. */
        fun usageFor(channel: Int): Int =
            if (channel == 1) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_MEDIA
    }

    @Volatile private var vario = 0f
    @Volatile private var running = false
    private var thread: Thread? = null

    fun setVario(mps: Float) { vario = mps }

    fun start() {
        if (running) return
        running = true
        thread = Thread({ loop() }, "vario-beeper").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        thread?.interrupt(); thread = null
    }

    private fun loop() {
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(RATE / 5 * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        try {
            track.setVolume(volume.coerceIn(0, 100) / 100f)
            track.play()
            var zone = 0
            var since = SystemClock.elapsedRealtime()
            val t0 = SystemClock.elapsedRealtime()
            var writtenMs = 0L
            while (running) {
                val v = vario
                val z = when { v >= rise -> 1; v <= sink -> -1; else -> 0 }
                if (z != zone) { zone = z; since = SystemClock.elapsedRealtime() }
                val armed = SystemClock.elapsedRealtime() - since >= (delay * 1000).toLong()
                if (z == 0 || !armed || isDnd()) { Thread.sleep(50); continue }
                if (z > 0) {
                    // Climb: beep period shrinks from 600 ms towards 150 ms, pitch rises with the climb.
                    val period = (600 - 90 * v).toInt().coerceIn(150, 600)
                    val freq = (700 + 150 * v).coerceIn(700f, 1800f)
                    writtenMs += write(track, tone(freq, period / 2)) + write(track, ByteArray(period / 2 * RATE / 1000 * 2))
                } else {
                    writtenMs += write(track, tone(300f, 400))
                }
                // Never more than the buffer ahead of what has been played.
                val ahead = writtenMs - (SystemClock.elapsedRealtime() - t0)
                if (ahead > 200) Thread.sleep(ahead - 200)
            }
        } catch (_: InterruptedException) {
        } finally {
            try { track.stop() } catch (_: Exception) {}
            track.release()
        }
    }

    /** Writes 16-bit mono PCM, returns its duration in ms. */
    private fun write(track: AudioTrack, pcm: ByteArray): Long {
        track.write(pcm, 0, pcm.size)
        return pcm.size / 2 * 1000L / RATE
    }

    private fun tone(freq: Float, ms: Int): ByteArray {
        val n = ms * RATE / 1000
        val out = ByteArray(n * 2)
        for (i in 0 until n) {
            val v = (sin(2 * PI * freq * i / RATE) * 12000).toInt()
            out[2 * i] = v.toByte(); out[2 * i + 1] = (v shr 8).toByte()
        }
        return out
    }
}
