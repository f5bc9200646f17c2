package com.garvalin.vertical

import android.content.Context
import android.content.SharedPreferences
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.Collections

/** Ajustes persistentes de la app */
class Settings(context: Context) {

    /**
     * The application context keeps this object from holding on to an Activity.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("ajustes", Context.MODE_PRIVATE)

    /** Rotación: 90 o 270 */
    var rotation: Int
        get() = prefs.getInt("rotacion", 90)
        set(value) = prefs.edit().putInt("rotacion", if (value == 270) 270 else 90).apply()

    /** Segundos que se muestra cada imagen (3–300) */
    var imageSeconds: Int
        get() = prefs.getInt("segundos_imagen", 10)
        set(value) = prefs.edit().putInt("segundos_imagen", value.coerceIn(3, 300)).apply()

    /** ¿Los vídeos se reproducen sin sonido? */
    var muted: Boolean
        get() = prefs.getBoolean("silencio", false)
        set(value) = prefs.edit().putBoolean("silencio", value).apply()

    /** Qué efecto se usa al pasar de un elemento al siguiente */
    var transition: String
        get() = prefs.getString("transicion", TRANSITIONS[0]) ?: TRANSITIONS[0]
        set(value) = prefs.edit()
            .putString("transicion", if (value in TRANSITIONS) value else TRANSITIONS[0])
            .apply()

    /** Ampliación del vídeo de YouTube en % (100–180) */
    var youtubeZoom: Int
        get() = prefs.getInt("zoom_youtube", 130)
        set(value) = prefs.edit().putInt("zoom_youtube", value.coerceIn(100, 180)).apply()

    /** ¿Está activado el modo puntero? */
    var pointerMode: Boolean
        get() = prefs.getBoolean("modo_puntero", false)
        set(value) = prefs.edit().putBoolean("modo_puntero", value).apply()

    /** ¿La lista de reproducción se baraja al azar? */
    var shuffle: Boolean
        get() = prefs.getBoolean("aleatorio", false)
        set(value) = prefs.edit().putBoolean("aleatorio", value).apply()

    /** Hora en que la pantalla se enciende ("" si no hay) */
    var screenOn: String
        get() = prefs.getString("pantalla_desde", "") ?: ""
        set(value) = prefs.edit().putString("pantalla_desde", PlaylistMeta.cleanTime(value)).apply()

    /** Hora en que la pantalla se apaga ("" si no hay) */
    var screenOff: String
        get() = prefs.getString("pantalla_hasta", "") ?: ""
        set(value) = prefs.edit().putString("pantalla_hasta", PlaylistMeta.cleanTime(value)).apply()

    /** Pasa a la transición siguiente de la lista (ciclo circular) */
    fun nextTransition() {
        val i = TRANSITIONS.indexOf(transition)
        // Wraps from the last entry to the first: "ninguna" (index 5) gives (5 + 1) % 6 = 0,
        // "fundido". An unknown stored value gives index -1, which also lands on 0.
        transition = TRANSITIONS[(i + 1) % TRANSITIONS.size]
    }

    /** PIN de 4 cifras; se crea al azar la primera vez */
    val pin: String
        get() {
            // The first read creates and stores the PIN; every later read returns the stored value
            // unchanged.
            prefs.getString("pin", null)?.let { return it }
            // 1000 + nextInt(9000) gives 1000 to 9999, so the PIN always has exactly 4 digits and
            // never starts with zero.
            val nuevo = (1000 + SecureRandom().nextInt(9000)).toString()
            prefs.edit().putString("pin", nuevo).apply()
            return nuevo
        }

    /**
     * TRANSITIONS[0] is the default and the fallback for invalid values, so reordering the list
     * changes both.
     */
    companion object {
        /** Puerto del panel */
        const val PORT = 8080

        /** Transiciones disponibles, en el orden en que se recorren */
        val TRANSITIONS = listOf("fundido", "deslizar", "subir", "zoom", "aleatoria", "ninguna")

        /** Nombre legible de cada transición */
        val TRANSITION_LABELS = mapOf(
            "fundido" to "Fundido",
            "deslizar" to "Deslizar a un lado",
            "subir" to "Deslizar hacia arriba",
            "zoom" to "Zoom",
            "aleatoria" to "Aleatoria (cambia cada vez)",
            "ninguna" to "Sin transición"
        )

        /** Primera IPv4 privada de una interfaz activa (null si no hay o si falla) */
        fun localIp(): String? = try {
            // Any exception while listing interfaces or addresses makes this return null.
            // Site-local means the private 10/8, 172.16/12 and 192.168/16 ranges.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .flatMap { Collections.list(it.inetAddresses) }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { it.isSiteLocalAddress }?.hostAddress
        } catch (e: Exception) {
            null
        }

        /** URL local del panel (null si no hay IP local) */
        fun panelUrl(): String? = localIp()?.let { "http://$it:$PORT" }
    }
}
