/*
 * Gates pro features behind a per-device unlock code checked with an ECDSA public key. deviceCode
 * shows the user a short Base32 string built from a SHA-256 fingerprint of the Android ID.
 * checkUnlock decodes a code, takes its first 64 bytes as a raw r||s signature, converts it to DER
 * and verifies it against the same fingerprint, so a code only unlocks the device whose
 * fingerprint was signed. A successful check stores the flag that isPro reads back.
 */
package it.nwp.igclogger

import android.content.Context
import android.provider.Settings
import android.util.Base64

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object Pro {

    private const val VER = 1
    // Chiave pubblica ECDSA P-256 in formato SPKI (DER Base64).
    private const val PUB_SPKI_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEz8K86SFyE5ojet7vpXXFApBt5vU6+vnYN6lIyvjha9OcyOrSpC7iMQFWsAyjQ6PHD/I6+amn0frraJp0D1YK9g=="

    /**
     * XORed into deviceCode's bytes: index 0 masks the version, indexes 1 to 8 mask the
     * fingerprint.
     */
    private val MASK = intArrayOf(0x9E, 0x3B, 0xC7, 0x51, 0x2A, 0xF0, 0x68, 0xD4, 0xB7)
    private const val ALPH = "0123456789ABCDEFGHJKMNPQRSTVWXYZ" // niente I,L,O,U
    private const val PREF = "pro"; private const val KEY_PRO = "isPro"

    fun isPro(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_PRO, false)

    fun setPro(ctx: Context, v: Boolean) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_PRO, v).apply()

    // Fingerprint a 8 byte dal solo Android ID
    private fun deviceFingerprint(ctx: Context): ByteArray {
        val aid = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "no-android-id"
        val md = MessageDigest.getInstance("SHA-256")
        val dg = md.digest(aid.toByteArray(Charsets.UTF_8))
        return dg.copyOfRange(0, 8) // 64 bit
    }

    // Primo byte: versione mascherata, poi gli 8 byte di fingerprint mascherati
    fun deviceCode(ctx: Context): String {
        val f = deviceFingerprint(ctx) // 8 byte
        val pack = ByteArray(1 + 8)
        pack[0] = (MASK[0] xor VER).toByte()
        for (i in 0 until 8) pack[1 + i] = (f[i].toInt() xor MASK[1 + i]).toByte()
        // Example: 9 bytes are 72 bits, giving 14 full 5-bit symbols plus 2 leftover bits padded
        // into a 15th, so chunked(4) gives groups of 4, 4, 4 and 3.
        return b32enc(pack).chunked(4).joinToString("-")
    }

    fun checkUnlock(ctx: Context, code: String): Boolean {
        return try {
            val raw = b32dec(code)
            // 64 bytes are 512 bits, so at least 103 symbols are needed (103×5 = 515); bytes past
            // 64 are ignored.
            if (raw.size < 64) return false
            val sig = raw.copyOfRange(0, 64)              // una firma ECDSA è 64 byte
            val der = rawToDer(sig)
            val pub = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.decode(PUB_SPKI_B64, Base64.DEFAULT))) as PublicKey
            val v = Signature.getInstance("SHA256withECDSA").apply {
                // The signed message is the unmasked 8-byte fingerprint recomputed here, not the
                // displayed device code.
                initVerify(pub); update(deviceFingerprint(ctx))
            }
            // Only a valid signature persists the flag; any exception from decoding, key parsing
            // or verification returns false.
            if (v.verify(der)) { setPro(ctx, true); true } else false
        } catch (_: Exception) { false }
    }

    // ---- helper base32 ----
    private fun b32enc(data: ByteArray): String {
        var bits = 0; var value = 0
        val out = StringBuilder()
        for (b in data) {
            value = (value shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) { out.append(ALPH[(value ushr (bits - 5)) and 0x1F]); bits -= 5 }
            value = value and ((1 shl bits) - 1)
        }
        if (bits > 0) out.append(ALPH[(value shl (5 - bits)) and 0x1F])
        return out.toString()
    }
    private fun b32dec(s0: String): ByteArray {
        var s = s0.uppercase().replace("-", "").replace(" ", "")
            .replace('I','1').replace('L','1').replace('O','0').replace('U','V')
        var bits = 0; var value = 0
        val out = ArrayList<Byte>()
        for (c in s) {
            val i = ALPH.indexOf(c); if (i < 0) continue
            value = (value shl 5) or i; bits += 5
            // A byte is emitted once 8 bits are pending; a trailing remainder under 8 bits is
            // dropped.
            if (bits >= 8) { bits -= 8; out.add(((value ushr bits) and 0xFF).toByte()); value = value and ((1 shl bits) - 1) }
        }
        return out.toByteArray()
    }

    // ---- raw r||s -> DER SEQUENCE ----
    private fun rawToDer(raw: ByteArray): ByteArray {
        val r = trimInt(raw.copyOfRange(0, 32)); val s = trimInt(raw.copyOfRange(32, 64))
        // Lengths use the one-byte short form; each INTEGER is at most 33 bytes, so the body stays
        // within 70 bytes.
        val body = byteArrayOf(0x02, r.size.toByte()) + r + byteArrayOf(0x02, s.size.toByte()) + s
        return byteArrayOf(0x30, body.size.toByte()) + body
    }
    private fun trimInt(x: ByteArray): ByteArray {
        var i = 0; while (i < x.size - 1 && x[i] == 0.toByte()) i++
        var v = x.copyOfRange(i, x.size)
        // A set high bit would read as negative in DER, so 0x00 is prepended: 00 00 8A .. trims to
        // 8A .. and becomes 00 8A ...
        if ((v[0].toInt() and 0x80) != 0) v = byteArrayOf(0x00) + v
        return v
    }
}
