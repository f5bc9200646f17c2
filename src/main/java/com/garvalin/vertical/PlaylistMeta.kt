package com.garvalin.vertical

import android.content.Context
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Datos de una publicidad. Los días van como una marca por día (1 = lunes … 7 = domingo; "" =
 * ningún día), from/to "" es sin límite y seconds 0 usa la duración de siempre.
 */
class AdMeta(
    var enabled: Boolean = true,
    var seconds: Int = 0,
    var from: String = "",
    var to: String = "",
    var days: String = "1234567"
) {
    /** Mismas claves que los parámetros de /api/meta, así el panel lee lo que escribe. */
    fun toJson(): JSONObject = JSONObject()
        .put("on", enabled).put("sec", seconds).put("from", from).put("to", to).put("days", days)

    /** ¿Se emite en este momento? */
    fun playsAt(now: Calendar = Calendar.getInstance()): Boolean {
        // Calendar cuenta domingo = 1 … sábado = 7; acá lunes = 1 … domingo = 7.
        val day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        return enabled && day.toString() in days && PlaylistMeta.inWindow(from, to, now)
    }
}

/** Parrilla: los datos de cada publicidad y el orden, guardados como los ajustes. */
object PlaylistMeta {

    private fun prefs(context: Context) =
        context.getSharedPreferences("parrilla", Context.MODE_PRIVATE)

    private fun metaJson(context: Context) = JSONObject(prefs(context).getString("meta", null) ?: "{}")

    private fun order(context: Context): List<String> {
        val arr = JSONArray(prefs(context).getString("orden", null) ?: "[]")
        return (0 until arr.length()).map { arr.getString(it) }
    }

    fun metaMap(context: Context): Map<String, AdMeta> {
        val all = metaJson(context)
        return all.keys().asSequence().associateWith { name ->
            val m = all.getJSONObject(name)
            AdMeta(m.optBoolean("on", true), m.optInt("sec"), m.optString("from"), m.optString("to"),
                m.optString("days", "1234567"))
        }
    }

    @Synchronized
    fun setMeta(context: Context, name: String, meta: AdMeta) {
        val all = metaJson(context).put(name, meta.toJson())
        prefs(context).edit().putString("meta", all.toString()).apply()
    }

    @Synchronized
    fun setOrder(context: Context, names: List<String>) {
        prefs(context).edit().putString("orden", JSONArray(names).toString()).apply()
    }

    /** Primero los del orden guardado, en ese orden; después el resto como vino. */
    fun sort(context: Context, entries: List<MediaEntry>): List<MediaEntry> {
        val order = order(context)
        return entries.sortedBy { order.indexOf(it.name).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE }
    }

    /** Pasa los datos y el lugar en el orden al nombre nuevo; con null los borra. */
    @Synchronized
    fun rename(context: Context, old: String, new: String?) {
        val all = metaJson(context)
        val meta = all.remove(old)
        if (new != null && meta != null) all.put(new, meta)
        val order = order(context).mapNotNull { if (it == old) new else it }
        prefs(context).edit()
            .putString("meta", all.toString())
            .putString("orden", JSONArray(order).toString())
            .apply()
    }

    /** "HH:mm" para una hora válida (H:mm o HH:mm, 00:00–23:59); "" para cualquier otra cosa. */
    fun cleanTime(text: String): String {
        val m = Regex("(\\d{1,2}):(\\d{2})").matchEntire(text.trim()) ?: return ""
        val (h, min) = m.destructured
        return if (h.toInt() in 0..23 && min.toInt() in 0..59)
            String.format(Locale.ROOT, "%02d:%02d", h.toInt(), min.toInt()) else ""
    }

    /**
     * ¿La hora cae en la franja from–to? Sin límite del lado vacío; si from es mayor que to, la
     * franja pasa la medianoche (22:00–02:00). Vale también para el horario de la pantalla.
     */
    fun inWindow(from: String, to: String, now: Calendar = Calendar.getInstance()): Boolean {
        val time = String.format(Locale.ROOT, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
        val afterFrom = from.isEmpty() || time >= from
        val beforeTo = to.isEmpty() || time < to
        return if (from.isNotEmpty() && to.isNotEmpty() && from > to) afterFrom || beforeTo else afterFrom && beforeTo
    }
}
