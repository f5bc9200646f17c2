/*
 * Builds the app's sorted media list of images, videos and YouTube entries from three sources,
 * queried in a fixed order. The first source is the private "anuncios" directory. The second is
 * MediaStore rows whose relative path contains a "Publicidad" segment. The third is "Publicidad"
 * folders found by scanning every storage root that can be discovered. Each source catches its own
 * exceptions, so a failing source adds nothing instead of aborting load. load then merges the
 * results, deduplicates by lowercase name so the earliest source wins, and records which roots and
 * folders were scanned in lastReport.
 */
package com.garvalin.vertical

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.MediaStore
import java.io.File

object MediaRepository {

    const val FOLDER = "Publicidad"

    private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "webp", "bmp", "gif")
    private val VIDEO_EXT = setOf("mp4", "mkv", "webm", "mov", "3gp", "ts", "m4v")
    private const val DEMO_DIR = "demo"

    const val YOUTUBE_EXT = "youtube"
    /**
     * Requires exactly 11 characters from letters, digits, underscore and hyphen. With matches()
     * the whole string must fit.
     */
    val YOUTUBE_ID = Regex("[A-Za-z0-9_-]{11}")

    /** Resumen de la última exploración. */
    @Volatile
    var lastReport: String = ""
        private set

    /**
     * Combina todas las fuentes y deduplica por nombre:
     *  1. Carpeta interna de la app.
     *  2. MediaStore (Android 10+).
     *  3. Exploración de TODAS las memorias montadas: se buscan carpetas
     *     "Publicidad" (cualquier capitalización) en la raíz o un nivel por debajo.
     */
    fun load(context: Context): List<MediaEntry> {
        val entries = mutableListOf<MediaEntry>()

        // This source is added first, so the final distinctBy keeps these fromPc entries over
        // same-named files from MediaStore or the storage scan.
        entries += listFolder(uploadDir(context)).map { it.copy(fromPc = true) }

        // getExternalVolumeNames and the RELATIVE_PATH column used by queryTable need API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            entries += queryMediaStore(context)
        }

        val roots = storageRoots(context)
        // Only identical absolute paths are merged here. A folder reached through two mount paths
        // is listed twice, and its files collapse later in the name deduplication.
        val folders = roots.flatMap { findFolders(it) }.distinctBy { it.absolutePath }
        folders.forEach { entries += listFolder(it) }

        lastReport = buildString {
            append("Memorias revisadas: ")
            append(roots.joinToString { it.absolutePath }.ifEmpty { "ninguna" })
            append("\nCarpetas \"$FOLDER\" encontradas: ")
            append(folders.joinToString { it.absolutePath }.ifEmpty { "ninguna" })
        }

        // distinctBy keeps the first occurrence. For example, "Promo.JPG" from the upload folder
        // and "promo.jpg" from MediaStore leave only the upload entry.
        return entries.distinctBy { it.name.lowercase() }
            .sortedBy { it.name.lowercase() }
    }

    /**
     * mkdirs runs on every call, so callers always get an existing directory path; its result is
     * ignored.
     */
    fun uploadDir(context: Context): File =
        File(context.filesDir, "anuncios").apply { mkdirs() }

    fun isSupported(name: String): Boolean {
        // A name without a dot yields "" and is rejected. "clip.MP4" gives "mp4", which is
        // supported.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in IMAGE_EXT || ext in VIDEO_EXT || ext == YOUTUBE_EXT
    }

    /**
     * Extrae el ID de un video de YouTube desde cualquier formato de enlace
     * (watch?v=, youtu.be/, shorts/, embed/, live/) o el ID pelado.
     */
    fun youtubeIdFrom(url: String): String? {
        val trimmed = url.trim()
        if (YOUTUBE_ID.matches(trimmed)) return trimmed
        val patterns = listOf(
            Regex("[?&]v=([A-Za-z0-9_-]{11})"),
            Regex("youtu\\.be/([A-Za-z0-9_-]{11})"),
            Regex("/shorts/([A-Za-z0-9_-]{11})"),
            Regex("/embed/([A-Za-z0-9_-]{11})"),
            Regex("/live/([A-Za-z0-9_-]{11})"),
        )
        for (p in patterns) {
            val m = p.find(trimmed)
            if (m != null) return m.groupValues[1]
        }
        return null
    }

    /** Imágenes de demostración empaquetadas con la app (sin necesidad de carpeta). */
    fun demo(context: Context): List<MediaEntry> {
        return try {
            // A null listing becomes empty. Any exception from the asset manager ends in an empty
            // list below.
            val names = context.assets.list(DEMO_DIR)?.toList().orEmpty()
            // Without a default, a name with no dot is compared whole, e.g. "readme", and is
            // filtered out. Only images are offered as demo entries.
            names.filter { it.substringAfterLast('.').lowercase() in IMAGE_EXT }
                .sorted()
                .map { name ->
                    MediaEntry(
                        uri = Uri.parse("asset:///$DEMO_DIR/$name"),
                        name = name,
                        isVideo = false,
                    )
                }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ---- Fuente 2: MediaStore (carpetas Publicidad indexadas) ------------------

    private fun queryMediaStore(context: Context): List<MediaEntry> {
        val out = mutableListOf<MediaEntry>()
        // If the volume names cannot be read, only the "external" volume is queried.
        val volumes = try {
            MediaStore.getExternalVolumeNames(context)
        } catch (e: Exception) {
            setOf("external")
        }

        // Each volume is queried twice, once for the images table and once for the video table.
        // YouTube text files never come from this source.
        for (volume in volumes) {
            out += queryTable(
                context,
                MediaStore.Images.Media.getContentUri(volume),
                isVideo = false,
            )
            out += queryTable(
                context,
                MediaStore.Video.Media.getContentUri(volume),
                isVideo = true,
            )
        }
        return out
    }

    private fun queryTable(context: Context, table: Uri, isVideo: Boolean): List<MediaEntry> {
        val result = mutableListOf<MediaEntry>()
        val projection = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
        val selection = "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ? " +
            "OR ${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?"
        // RELATIVE_PATH values end in "/", e.g. "DCIM/Publicidad/". The first pattern matches a
        // top-level folder, the second a nested one, and both also match subfolders below it.
        val selectionArgs = arrayOf("$FOLDER/%", "%/$FOLDER/%")

        try {
            context.contentResolver.query(table, projection, selection, selectionArgs, null)
                ?.use { cursor ->
                    val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                    val nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(idCol)
                        // A null DISPLAY_NAME falls back to the row id, so every entry still has a
                        // name for deduplication and sorting.
                        val name = cursor.getString(nameCol) ?: id.toString()
                        val uri = ContentUris.withAppendedId(table, id)
                        result += MediaEntry(uri = uri, name = name, isVideo = isVideo)
                    }
                }
        } catch (e: Exception) {
            // Sin permiso o columna no disponible: no rompe el resto.
        }
        return result
    }

    // ---- Fuente 3: exploración de memorias por nombre de carpeta ---------------

    private fun storageRoots(context: Context): List<File> {
        // A LinkedHashSet drops repeated paths while keeping the order roots were added.
        val roots = linkedSetOf<File>()

        // Memoria primaria.
        roots += Environment.getExternalStorageDirectory()

        // StorageVolume.getDirectory exists only from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val sm = context.getSystemService(StorageManager::class.java)
                sm?.storageVolumes?.forEach { vol ->
                    vol.directory?.let { roots += it }
                }
            } catch (e: Exception) {
                // ignorar
            }
        }

        // Rutas derivadas de los directorios de la app en otros volúmenes.
        try {
            context.getExternalFilesDirs(null)
                .filterNotNull()
                .forEach { dir ->
                    val path = dir.absolutePath
                    // For example, "/storage/1234-ABCD/Android/data/pkg/files" yields the root
                    // "/storage/1234-ABCD". A path with no "/Android/" gives -1 and is skipped.
                    val idx = path.indexOf("/Android/")
                    if (idx > 0) roots += File(path.substring(0, idx))
                }
        } catch (e: Exception) {
            // ignorar
        }

        // Listado directo de /storage y /mnt/media_rw.
        File("/storage").listFiles()?.forEach { entry ->
            if (entry.isDirectory && entry.name != "self" && entry.name != "emulated") {
                // "self" and "emulated" are skipped; the primary volume is already in the set from
                // the first step.
                roots += entry
            }
        }
        File("/mnt/media_rw").listFiles()?.forEach { entry ->
            if (entry.isDirectory) roots += entry
        }

        // Candidate paths that do not exist are dropped. Unreadable roots later produce null
        // listings and contribute nothing.
        return roots.filter { it.exists() }
    }

    /** Busca carpetas llamadas "Publicidad" (sin importar mayúsculas) bajo la raíz. */
    private fun findFolders(root: File): List<File> {
        val found = mutableListOf<File>()

        fun isMatch(dir: File) = dir.name.equals(FOLDER, ignoreCase = true)

        root.listFiles()?.forEach { child ->
            if (!child.isDirectory) return@forEach
            when {
                // The search covers only direct children and grandchildren of the root. A matching
                // child is taken without looking inside it. Hidden directories and "Android" are
                // not descended into.
                isMatch(child) -> found += child
                child.name.startsWith(".") || child.name == "Android" -> Unit
                else -> child.listFiles()?.forEach { grand ->
                    if (grand.isDirectory && isMatch(grand)) found += grand
                }
            }
        }
        return found
    }

    // ---- Utilidades de archivos directos ---------------------------------------

    private fun listFolder(dir: File): List<MediaEntry> {
        val result = mutableListOf<MediaEntry>()
        dir.listFiles()?.forEach { file ->
            if (!file.isFile || file.name.startsWith(".")) return@forEach
            val ext = file.extension.lowercase()
            when {
                ext == YOUTUBE_EXT -> {
                    // Archivo de texto con el ID del video.
                    val content = try {
                        // A read failure gives "", which fails the ID check, so the file is
                        // skipped.
                        file.readText().trim()
                    } catch (e: Exception) {
                        ""
                    }
                    // The file must hold a bare 11-character ID after trimming; a full link in the
                    // file is rejected.
                    if (YOUTUBE_ID.matches(content)) {
                        result += MediaEntry(
                            uri = Uri.parse("youtube:$content"),
                            name = file.name,
                            isVideo = false,
                            youtubeId = content,
                        )
                    }
                }
                // Local files are addressed by file URIs; extensions in neither set are ignored.
                ext in IMAGE_EXT -> result += MediaEntry(
                    uri = Uri.fromFile(file),
                    name = file.name,
                    isVideo = false,
                )
                ext in VIDEO_EXT -> result += MediaEntry(
                    uri = Uri.fromFile(file),
                    name = file.name,
                    isVideo = true,
                )
            }
        }
        return result
    }
}
