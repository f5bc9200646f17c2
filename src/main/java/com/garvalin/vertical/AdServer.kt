package com.garvalin.vertical

import android.content.Context
import android.net.Uri
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Servidor local (NanoHTTPD) que aloja el panel web y su API.
 *
 * Los endpoints de datos piden el PIN (cabecera X-Pin o ?pin=...). El panel, los
 * logos y la licencia se sirven sin PIN.
 */
class AdServer(
    private val context: Context,
    /** Se llama tras cada cambio; el valor indica si afecta lo que corre en vivo. */
    private val onChange: (live: Boolean) -> Unit,
    /** Comandos que van al reproductor. */
    private val onCommand: (String, String?) -> Unit,
    /** Título de lo que se está emitiendo ahora (o null si no hay nada). */
    private val nowShowing: () -> String? = { null },
    /** Captura de la pantalla en JPEG (null si no se puede). */
    private val snapshot: () -> ByteArray? = { null }
) : NanoHTTPD(Settings.PORT) {

    private val settings = Settings(context)
    private var pinFails = 0
    private var pinBlockedUntil = 0L               // tiempo real (elapsedRealtime)

    // Every unhandled exception becomes a JSON 500 carrying its message, so handlers may throw
    // freely.
    override fun serve(session: IHTTPSession): Response = try {
        route(session)
    } catch (e: Exception) {
        json(Response.Status.INTERNAL_ERROR, JSONObject().put("error", e.message ?: "error"))
    }

    private fun route(session: IHTTPSession): Response {
        val uri = session.uri ?: "/"

        if (uri == "/" || uri == "/index.html") {
            val html = context.assets.open("panel.html").bufferedReader().use { it.readText() }
            return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html)
        }

        // Logos del panel: a color y en blanco y negro.
        if (uri in listOf("/logo.png", "/logo_bw.png", "/favicon.png")) {
            return try {
                // Only the three names listed above get here, so the asset name is always one of
                // them without the slash.
                val bytes = context.assets.open(uri.removePrefix("/")).use { it.readBytes() }
                newFixedLengthResponse(Response.Status.OK, "image/png", ByteArrayInputStream(bytes), bytes.size.toLong())
            } catch (e: Exception) { // asset ausente o ilegible
                json(Response.Status.NOT_FOUND, JSONObject().put("error", "sin logo"))
            }
        }

        // El código de desbloqueo. Se sirve aunque la TV todavía no esté activada.
        if (uri == "/api/license") {
            // The throttle is checked before the code is tried, so while waitSeconds() is above
            // zero no code is even tested, right or wrong.
            if (session.method == Method.POST) {
                val wait = License.waitSeconds()
                if (wait > 0) {
                    return json(Response.Status.FORBIDDEN,
                        JSONObject().put("error", "Demasiados intentos. Esperá $wait segundos."))
                }
                val ok = License.activate(context, param(session, "code").orEmpty())
                // A successful activation counts as a live change so the player can start with the
                // new license state.
                if (ok) onChange(true)
                return json(if (ok) Response.Status.OK else Response.Status.FORBIDDEN,
                    if (ok) JSONObject().put("ok", true) else JSONObject().put("error", "Código de activación incorrecto"))
            }
            return json(Response.Status.OK, licenseJson())
        }

        // NanoHTTPD stores header names in lower case, so "x-pin" matches an X-Pin header sent in
        // any case. Everything above this check is reachable without a PIN. Every route below it
        // needs both the PIN and an active license.
        val pin = session.headers["x-pin"] ?: param(session, "pin")
        // Como la activación: tras 5 PIN errados no se prueba ninguno (ni el bueno) por un minuto.
        synchronized(this) {
            val wait = ((pinBlockedUntil - android.os.SystemClock.elapsedRealtime() + 999) / 1000).toInt()
            if (wait > 0) {
                return json(Response.Status.UNAUTHORIZED,
                    JSONObject().put("error", "Demasiados intentos. Esperá $wait segundos."))
            }
            if (pin != settings.pin) {
                if (++pinFails >= 5) {
                    pinFails = 0
                    pinBlockedUntil = android.os.SystemClock.elapsedRealtime() + 60_000L
                }
                return json(Response.Status.UNAUTHORIZED, JSONObject().put("error", "PIN incorrecto"))
            }
        }
        // Sin licencia, la TV no se administra (excepto leer el código de arriba).
        if (!License.isActive(context)) {
            return json(Response.Status.FORBIDDEN,
                licenseJson().put("error", "Esta TV no está activada"))
        }

        return when {
            uri == "/api/state" -> state()
            uri == "/api/upload" && session.method == Method.PUT -> upload(session)
            uri == "/api/delete" && session.method == Method.POST -> delete(session)
            uri == "/api/rename" && session.method == Method.POST -> rename(session)
            uri == "/api/youtube" && session.method == Method.POST -> addYoutube(session)
            uri == "/api/ytmode" && session.method == Method.POST -> webMode(session)
            uri == "/api/settings" && session.method == Method.POST -> saveSettings(session)
            // Datos de una parrilla: el panel la arma desde state(), esto lo escribe.
            uri == "/api/meta" && session.method == Method.POST -> saveMeta(session)
            uri == "/api/order" && session.method == Method.POST -> saveOrder(session)
            uri == "/api/play" && session.method == Method.POST -> {
                // The name goes to the player as given, without checking that such a file exists.
                val name = param(session, "name")
                    ?: return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "Falta el nombre"))
                onCommand("play", name)
                json(Response.Status.OK, JSONObject().put("ok", true))
            }
            // Qué se ve en la TV en este momento (o 404 si no hay captura).
            uri == "/api/preview.jpg" -> {
                val jpg = snapshot()
                if (jpg != null) {
                    // no-store makes the browser fetch a fresh capture on every request instead of
                    // reusing an old frame.
                    newFixedLengthResponse(Response.Status.OK, "image/jpeg", ByteArrayInputStream(jpg), jpg.size.toLong())
                        .apply { addHeader("Cache-Control", "no-store") }
                } else json(Response.Status.NOT_FOUND, JSONObject().put("error", "Sin vista previa"))
            }
            // Subida directa de un APK desde el panel: queda listo para instalar.
            uri == "/api/update" && session.method == Method.PUT -> {
                val files = HashMap<String, String>()
                // For a PUT, parseBody writes the request body to a temporary file and puts its
                // path under "content". No such entry means no body was received.
                session.parseBody(files)
                val temp = files["content"]
                    ?: return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "Archivo vacío"))
                val result = AppUpdater.receive(context, java.io.File(temp))
                if (!result.ok) {
                    json(Response.Status.BAD_REQUEST, JSONObject().put("error", result.message))
                } else {
                    json(Response.Status.OK, JSONObject().put("ok", true).put("version", result.version)
                        .put("needsPermission", !AppUpdater.canInstall(context)))
                }
            }
            // "Buscar ahora": mira si hay una versión más nueva online.
            uri == "/api/update/check" && session.method == Method.POST -> {
                // The check runs in the background, so this reply does not say whether an update
                // exists. Its result shows up later as updateReady in state().
                Thread { AppUpdater.checkOnline(context, true) }.start()
                json(Response.Status.OK, JSONObject().put("ok", true))
            }
            // Instala la versión lista. Si falta el permiso, se lo pide a la TV.
            uri == "/api/update/install" && session.method == Method.POST -> {
                // Without install permission the TV is asked to grant it, and the panel gets
                // ok=false with needsPermission so it can retry.
                if (!AppUpdater.canInstall(context)) {
                    onCommand("install-permission", null)
                    json(Response.Status.OK, JSONObject().put("ok", false).put("needsPermission", true))
                } else {
                    onCommand("install", null)
                    json(Response.Status.OK, JSONObject().put("ok", true))
                }
            }
            uri == "/api/next" && session.method == Method.POST -> {
                onCommand("next", null)
                json(Response.Status.OK, JSONObject().put("ok", true))
            }
            uri.startsWith("/file/") -> serveFile(uri.removePrefix("/file/"))
            else -> json(Response.Status.NOT_FOUND, JSONObject().put("error", "no existe"))
        }
    }

    /** Estado para el pantallazo de activación (sin versión, ni hora, ni IP). */
    private fun licenseJson(): JSONObject = JSONObject()
        .put("locked", !License.isActive(context))
        .put("deviceCode", License.pretty(License.deviceCode(context))).also { body ->
            License.lastRelease(context)?.let { last ->
                body.put("releasedFrom", last.first).put("releaseCode", last.second)
            }
        }

    private fun state(): Response {
        val arr = JSONArray()
        val meta = PlaylistMeta.metaMap(context)
        var totalUsed = 0L
        for (ad in PlaylistMeta.sort(context, MediaRepository.load(context))) {
            // El tamaño real del archivo en disco (0 si no vino del panel).
            val size = if (ad.fromPc) java.io.File(MediaRepository.uploadDir(context), ad.name).length() else 0L
            totalUsed += size
            arr.put(
                JSONObject()
                    .put("name", ad.name)
                    .put("video", ad.isVideo)
                    .put("pc", ad.fromPc)
                    .put("youtube", ad.youtubeId ?: "")
                    .put("size", size)
                    .put("meta", (meta[ad.name] ?: AdMeta()).toJson())
            )
        }
        val labels = JSONObject().apply { Settings.TRANSITION_LABELS.forEach { (k, v) -> put(k, v) } }
        val settingsObj = JSONObject()
            .put("transition", settings.transition)
            .put("seconds", settings.imageSeconds)
            .put("rotation", settings.rotation)
            .put("muted", settings.muted)
            .put("youtubeZoom", settings.youtubeZoom)
            .put("shuffle", settings.shuffle)
            .put("screenOn", settings.screenOn)
            .put("screenOff", settings.screenOff)
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) { "" }
        val deviceObj = JSONObject()
            .put("version", version)
            .put("ip", Settings.localIp() ?: "")
            .put("free", context.filesDir.usableSpace)
            .put("used", totalUsed)
            .put("now", nowShowing() ?: "")
            .put("webMode", WebModeActivity.isOpen())
            .put("updateReady", AppUpdater.readyVersion ?: "")
            .put("time", java.text.SimpleDateFormat("HH:mm", java.util.Locale.ROOT).format(java.util.Date()))
        return json(
            Response.Status.OK,
            JSONObject()
                .put("ads", arr)
                .put("settings", settingsObj)
                .put("device", deviceObj)
                .put("transitions", JSONArray(Settings.TRANSITIONS))
                .put("labels", labels)
        )
    }

    /**
     * Guarda los datos de una publicidad (encendido, días, horario, duración).
     * Todo opcional: sólo se cambia lo que viene informado.
     */
    private fun saveMeta(session: IHTTPSession): Response {
        val name = param(session, "name")?.takeIf { it.isNotBlank() }
            ?: return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "Falta el nombre"))

        val current = PlaylistMeta.metaMap(context)[name] ?: AdMeta()
        param(session, "on")?.let { current.enabled = it == "true" }
        // Non-numeric values are ignored and numbers are clamped. "900" stores 600 and "-5" stores
        // 0.
        param(session, "sec")?.toIntOrNull()?.let { current.seconds = it.coerceIn(0, 600) }
        param(session, "from")?.let { current.from = PlaylistMeta.cleanTime(it) }
        param(session, "to")?.let { current.to = PlaylistMeta.cleanTime(it) }
        // Los días vienen como una marca por día ("1".."7"): sólo se acepta un
        // 1-7 válido, sin repetidos y ordenado.
        param(session, "days")?.let { raw ->
            current.days = raw.filter { it in '1'..'7' }.toSet().sorted().joinToString("")
        }

        PlaylistMeta.setMeta(context, name, current)
        onChange(true)
        // Returning the full state lets the panel redraw from the saved data.
        return state()
    }

    /** Guarda el orden de la parrilla. Llega como un arreglo JSON ("names"). */
    private fun saveOrder(session: IHTTPSession): Response {
        // A missing or malformed "names" value is treated as an empty order rather than an error.
        val arr = try { JSONArray(param(session, "names") ?: "[]") } catch (e: Exception) { JSONArray() }
        val names = (0 until arr.length()).map { arr.getString(it) }
        PlaylistMeta.setOrder(context, names)
        onChange(true)
        return state()
    }

    private fun upload(session: IHTTPSession): Response {
        val name = cleanName(param(session, "name"))
            ?: return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "Formato no permitido"))
        val files = HashMap<String, String>()
        session.parseBody(files)
        val tempPath = files["content"]
            ?: return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "Archivo vacío"))
        val temp = java.io.File(tempPath)
        val destDir = MediaRepository.uploadDir(context)
        var dest = java.io.File(destDir, name)
        // Collisions get a numbered suffix starting at 2, e.g. "promo.mp4" becomes "promo
        // (2).mp4", then "promo (3).mp4".
        var i = 2
        while (dest.exists()) { // no pisar uno existente
            dest = java.io.File(destDir, name.substringBeforeLast('.') + " ($i)." + name.substringAfterLast('.'))
            i++
        }
        // copyTo without overwrite throws if the target exists. The loop above guarantees it does
        // not, and serve() turns any other failure into a 500.
        temp.copyTo(dest)
        onChange(true)
        return json(Response.Status.OK, JSONObject().put("ok", true).put("name", dest.name))
    }

    private fun delete(session: IHTTPSession): Response {
        val f = uploaded(param(session, "name"))
        val ok = f?.delete() ?: false
        if (ok) {
            // ok is only true when f was non-null and deleted. Renaming to null drops its metadata
            // entry.
            PlaylistMeta.rename(context, f!!.name, null) // que no quede su marca suelta
            onChange(true)
        }
        return json(Response.Status.OK, JSONObject().put("ok", ok))
    }

    private fun rename(session: IHTTPSession): Response {
        val f = uploaded(param(session, "name"))
        var to = param(session, "to")
        // Si no se indicó extensión, se conserva la actual (no romper que es foto o video).
        if (f != null && to != null && !MediaRepository.isSupported(to)) to += "." + f.extension
        val newName = cleanName(to)
        if (f == null || newName == null)
            return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "Nombre no válido"))
        val old = f.name
        // renameTo returns false instead of throwing, and the metadata only moves when the file
        // really moved. A name that another file already has is refused, so that file is not lost.
        val dest = java.io.File(f.parentFile, newName)
        val ok = (dest == f || !dest.exists()) && f.renameTo(dest)
        if (ok) {
            PlaylistMeta.rename(context, old, newName) // así no pierde su día/hora/marca
            onChange(true)
        }
        return json(Response.Status.OK, JSONObject().put("ok", ok))
    }

    /** Agrega un link de YouTube como una publicidad más. */
    private fun addYoutube(session: IHTTPSession): Response {
        val url = param(session, "url") ?: ""
        val id = MediaRepository.youtubeIdFrom(url)
            ?: return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "No reconozco ese link de YouTube"))

        // Nombre prolijo: el que puso, o uno por defecto. Siempre termina en .youtube.
        val base = param(session, "name")?.takeIf { it.isNotBlank() }
            ?.substringBeforeLast(".youtube")
            ?: "youtube_$id"
        val name = cleanName("$base.youtube")
            ?: return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "Nombre no válido"))

        // The file only holds the video id. An existing file with the same name is replaced, not
        // suffixed as in upload().
        val f = java.io.File(MediaRepository.uploadDir(context), name)
        f.writeText(id)
        onChange(true)
        return json(Response.Status.OK, JSONObject().put("ok", true).put("name", name))
    }

    /**
     * Modo web en la TV (YouTube o Spotify).
     *   open   → abre el servicio pedido (youtube | spotify)
     *   close  → cierra el modo web
     *   search → busca dentro del mismo servicio
     *   link   → abre un link de YouTube
     */
    private fun webMode(session: IHTTPSession): Response {
        // Any value other than "spotify", including none, selects YouTube.
        val site = if (param(session, "site") == "spotify") "spotify" else "youtube"
        val home = WebModeActivity.homeOf(site)
        when (param(session, "action")) {
            "close" -> onCommand("close", null)
            "open" -> onCommand("open", "$site|$home")
            "link" -> {
                val id = MediaRepository.youtubeIdFrom(param(session, "url") ?: "")
                    ?: return json(Response.Status.BAD_REQUEST,
                        JSONObject().put("error", "No reconozco ese link de YouTube"))
                // Se abre la página móvil del video.
                onCommand("open", "youtube|https://m.youtube.com/watch?v=$id")
            }
            "search" -> {
                val q = (param(session, "q") ?: "").trim()
                val encoded = java.net.URLEncoder.encode(q, "UTF-8")
                // Sin texto se abre la página de inicio del servicio.
                val url = if (q.isNotEmpty()) {
                    // URLEncoder turns spaces into "+", which the YouTube query string accepts but
                    // a Spotify path does not. So "mi tema" becomes "mi%20tema" for Spotify.
                    if (site == "spotify") "https://open.spotify.com/search/" + encoded.replace("+", "%20")
                    else "https://m.youtube.com/results?search_query=$encoded"
                } else home
                // Commands for the player carry "site|url" as their single argument.
                onCommand("open", "$site|$url")
            }
            else -> return json(Response.Status.BAD_REQUEST, JSONObject().put("error", "acción desconocida"))
        }
        return json(Response.Status.OK, JSONObject().put("ok", true))
    }

    private fun saveSettings(session: IHTTPSession): Response {
        param(session, "transition")?.let { settings.transition = it }
        param(session, "seconds")?.toIntOrNull()?.let { settings.imageSeconds = it }
        param(session, "rotation")?.toIntOrNull()?.let { settings.rotation = it }
        param(session, "muted")?.let { settings.muted = it == "true" }
        param(session, "youtubeZoom")?.toIntOrNull()?.let { settings.youtubeZoom = it }
        param(session, "shuffle")?.let { settings.shuffle = it == "true" }
        // Horarios de encendido y apagado de la pantalla.
        param(session, "screenOn")?.let { settings.screenOn = it }
        param(session, "screenOff")?.let { settings.screenOff = it }
        // Se avisa con true sólo si cambió el orden (`shuffle`) o los horarios de
        // pantalla (`screenOn`/`screenOff`).
        val changedLive = param(session, "shuffle") != null
            || param(session, "screenOn") != null
            || param(session, "screenOff") != null
        onChange(changedLive)
        return state()
    }

    private fun serveFile(name: String): Response {
        // The name is URL-decoded before the same checks as delete and rename are applied.
        val f = uploaded(Uri.decode(name))
            ?: return json(Response.Status.NOT_FOUND, JSONObject().put("error", "no existe"))
        val mime = when (f.extension.lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "bmp" -> "image/bmp"
            "mp4", "m4v" -> "video/mp4"
            "webm" -> "video/webm"
            else -> "application/octet-stream"
        }
        return newFixedLengthResponse(Response.Status.OK, mime, FileInputStream(f), f.length())
    }

    // --- helpers ---

    private fun param(s: IHTTPSession, key: String): String? = s.parameters[key]?.firstOrNull()

    private fun uploaded(name: String?): java.io.File? {
        // Rejecting "/" and ".." keeps every lookup inside the upload directory. takeIf also turns
        // directories and missing files into null.
        if (name.isNullOrBlank() || name.contains('/') || name.contains("..")) return null
        return java.io.File(MediaRepository.uploadDir(context), name).takeIf { it.isFile }
    }

    private fun cleanName(name: String?): String? {
        if (name.isNullOrBlank()) return null
        // Any client path is cut off and disallowed characters become "_", capped at 120 chars.
        // "C:\fotos\oferta#1.jpg" becomes "oferta_1.jpg".
        val base = name.substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[^\\p{L}\\p{N}._ -]"), "_").trim().take(120)
        // A leading dot is refused, which also rules out "." and "..".
        if (base.isEmpty() || base.startsWith(".")) return null
        // Only names with an extension the repository supports pass. Anything else yields null.
        return base.takeIf { MediaRepository.isSupported(it) }
    }

    private fun json(status: Response.Status, body: JSONObject): Response =
        newFixedLengthResponse(status, "application/json; charset=utf-8", body.toString())
}
