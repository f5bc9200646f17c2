package com.garvalin.vertical

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.net.URL

/**
 * Actualización de la app: un APK subido desde el panel o bajado del servidor de
 * actualizaciones. Queda una sola versión lista para instalar.
 */
object AppUpdater {

    /** Dirección del APK nuevo; la propiedad del sistema vertical.update.url la reemplaza. */
    private const val UPDATE_URL = "UPDATE_URL_PLACEHOLDER"

    class Result(val ok: Boolean, val message: String, val version: String? = null)

    /** versionName de la actualización lista para instalar, o null. */
    @Volatile
    var readyVersion: String? = null
        private set

    private fun readyFile(context: Context) = File(context.filesDir, "actualizacion.apk")

    /** Revisa que el archivo sea un APK más nuevo de esta app y lo deja listo. */
    @Synchronized
    @Suppress("DEPRECATION")
    fun receive(context: Context, file: File): Result {
        val pm = context.packageManager
        val apk = pm.getPackageArchiveInfo(file.absolutePath, 0)
            ?: return Result(false, "El archivo no es un APK válido")
        if (apk.packageName != context.packageName) return Result(false, "Ese APK es de otra app")
        val installed = pm.getPackageInfo(context.packageName, 0)
        if (apk.versionCode <= installed.versionCode) {
            return Result(false, "Esa versión no es más nueva que la instalada (${installed.versionName})")
        }
        file.copyTo(readyFile(context), overwrite = true)
        readyVersion = apk.versionName ?: apk.versionCode.toString()
        return Result(true, "Actualización lista para instalar", readyVersion)
    }

    /** ¿La app puede instalar paquetes? (desde Android 8 hace falta el permiso). */
    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /** Baja el APK del servidor; si algo falla, todo queda como estaba. */
    fun checkOnline(context: Context, force: Boolean) {
        if (!force && readyVersion != null) return
        val temp = File.createTempFile("actualizacion", ".apk", context.cacheDir)
        try {
            URL(System.getProperty("vertical.update.url") ?: UPDATE_URL).openStream().use { input ->
                temp.outputStream().use { input.copyTo(it) }
            }
            receive(context, temp)
        } catch (e: Exception) {
            // Sin red, sin servidor o dirección sin configurar.
        } finally {
            temp.delete()
        }
    }

    /** Pasa la versión lista al instalador del sistema (si no hay ninguna, no hace nada). */
    fun install(context: Context) {
        val apk = readyFile(context).takeIf { readyVersion != null && it.isFile } ?: return
        val installer = context.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite("app.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // El resultado vuelve a MainActivity, que muestra la confirmación si el sistema la pide.
            val back = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            session.commit(back.intentSender)
        }
    }
}
