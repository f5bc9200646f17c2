package com.garvalin.vertical

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID

/**
 * Licencia por máquina, verificada OFFLINE con un código base de 10 dígitos.
 *
 * - La máquina muestra su "código de la máquina", que sale del HWID y de una
 *   semilla guardada.
 * - Cada código base da un código de activación de 8 dígitos válido solo
 *   para esa máquina (hash SHA-256 con clave).
 * - Liberar: se borra la activación, se regenera la semilla y se guardan el
 *   código de la máquina y el de liberación para mostrarlos.
 */
object License {

    private const val KEY = "LICENSE_KEY_PLACEHOLDER"
    private const val PREFS = "licencia"

    private fun sha(text: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))

    /** Tira los bytes del hash como dígitos 0-9. */
    private fun digits(bytes: ByteArray, count: Int): String {
        val sb = StringBuilder()
        var i = 0
        while (sb.length < count) {
            // Masking to 0..255 before mod 10 keeps digits non-negative: byte -1 becomes 255,
            // giving 5. Bytes are reused from the start if count exceeds the hash length.
            sb.append(((bytes[i % bytes.size].toInt() and 0xFF) % 10))
            i++
        }
        return sb.toString()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Semilla de esta instalación (se regenera al hacer "liberar"). */
    private fun installSeed(context: Context): String {
        val p = prefs(context)
        return p.getString("semilla", null) ?: run {
            val s = UUID.randomUUID().toString()
            // commit() writes synchronously, so later calls read the same seed and produce the
            // same device code.
            p.edit().putString("semilla", s).commit()
            s
        }
    }

    /** Código base de 10 dígitos que identifica esta máquina + instalación. */
    fun deviceCode(context: Context): String {
        // A null ANDROID_ID falls back to "0" so a code can still be built.
        val androidId = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: "0"
        val fingerprint = "$androidId|${Build.MANUFACTURER}|${Build.MODEL}|${Build.DEVICE}|${installSeed(context)}"
        return digits(sha(fingerprint), 10)
    }

    fun releaseFor(deviceCode: String): String {
        // Only digits count, so "12345 67890" and "1234567890" give the same code.
        val clean = deviceCode.filter { it.isDigit() }
        // The "liberar" tag keeps release codes distinct from activation codes for the same base
        // code.
        return digits(sha("$KEY|liberar|$clean"), 8)
    }

    /**
     * "Liberar" esta máquina (la tablet queda sin activar). Borra la
     * activación, regenera la semilla y guarda, formateados, el código de la
     * máquina y el de liberación para poder mostrarlos. Devuelve ambos.
     */
    @Synchronized
    fun release(context: Context): Pair<String, String> {
        // Computed before the seed is replaced, so both codes belong to the machine code being
        // released.
        val deviceCode = deviceCode(context)
        val releaseCode = releaseFor(deviceCode)
        prefs(context).edit()
            .remove("codigo")
            .putString("semilla", UUID.randomUUID().toString())
            .putString("liberado_de", pretty(deviceCode))
            .putString("liberacion", pretty(releaseCode))
            .commit()
        return pretty(deviceCode) to pretty(releaseCode)
    }

    /**
     * Si la máquina fue liberada, devuelve el código de la máquina y el de
     * liberación guardados. null si nunca se liberó o ya se recuperó.
     */
    fun lastRelease(context: Context): Pair<String, String>? {
        val p = prefs(context)
        // Both stored values must exist, otherwise null.
        val machine = p.getString("liberado_de", null) ?: return null
        val code = p.getString("liberacion", null) ?: return null
        return machine to code
    }

    /** Código de activación para un código base. */
    fun activationFor(deviceCode: String): String {
        val clean = deviceCode.filter { it.isDigit() }
        return digits(sha("$KEY|$clean"), 8)
    }

    /** Formatea un código partiéndolo en dos mitades separadas por un espacio. */
    fun pretty(code: String): String =
        code.chunked(code.length / 2).joinToString(" ")

    /**
     * Rechecked against the current device code, so a new seed invalidates a stored activation.
     */
    fun isActive(context: Context): Boolean {
        val stored = prefs(context).getString("codigo", null) ?: return false
        return stored == activationFor(deviceCode(context))
    }

    // --- protección contra adivinanza por fuerza bruta ---
    // Tras unos intentos fallidos se bloquea la activación un rato.

    private const val MAX_FAILS = 5
    private const val WAIT_MS = 60_000L            // 1 minuto bloqueado

    /**
     * Held only in memory, so they start at zero in each process.
     */
    private var fails = 0
    private var blockedUntil = 0L                  // tiempo real (elapsedRealtime)

    /** Segundos que falta esperar; 0 si ya se puede intentar. */
    fun waitSeconds(): Int {
        val remaining = blockedUntil - android.os.SystemClock.elapsedRealtime()
        // Rounds up, so 1500 ms remaining reports 2 seconds.
        return if (remaining > 0) ((remaining + 999) / 1000).toInt() else 0
    }

    /**
     * Compara el código ingresado (solo cuentan los dígitos). Si acierta, guarda
     * la activación. Tras [MAX_FAILS] errores, bloquea [WAIT_MS].
     */
    @Synchronized
    @Throws(IOException::class)
    fun activate(context: Context, input: String): Boolean {
        // A blocked attempt returns false without counting as a failure.
        if (waitSeconds() > 0) return false            // todavía bloqueado
        val clean = input.filter { it.isDigit() }
        return if (clean == activationFor(deviceCode(context))) {
            fails = 0
            // Se borra ese código de liberación para que no vuelva a aparecer.
            prefs(context).edit()
                .putString("codigo", clean)
                .remove("liberado_de")
                .remove("liberacion")
                .apply()
            true
        } else {
            fails++
            if (fails >= MAX_FAILS) {
                // After the fifth failure the count restarts and a 60-second block begins.
                fails = 0
                blockedUntil = android.os.SystemClock.elapsedRealtime() + WAIT_MS
            }
            false
        }
    }
}
