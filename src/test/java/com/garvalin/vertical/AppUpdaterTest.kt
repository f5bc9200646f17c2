/*
 * Checks that AppUpdater refuses files that are not a newer build of this app. It also checks that
 * checkOnline takes a newer APK from the address set in the vertical.update.url property.
 */
package com.garvalin.vertical

import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** target/vertical.apk es la versión instalada (1.0); target/newer.apk, la misma app en 2.0. */
@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun refusesWhatIsNotANewerApkOfThisApp() {
        // A text file with an .apk name fails the package archive check.
        val text = File(context.cacheDir, "texto.apk").apply { writeText("hola") }
        val notApk = AppUpdater.receive(context, text)
        assertFalse(notApk.ok)
        assertEquals("El archivo no es un APK válido", notApk.message)

        // The same version fails the versionCode comparison, and the message shows the installed
        // versionName.
        val same = AppUpdater.receive(context, File("target/vertical.apk"))
        assertFalse(same.ok)
        assertEquals("Esa versión no es más nueva que la instalada (1.0)", same.message)
    }

    @Test
    fun checkOnlineTakesANewerApkFromTheUpdateAddress() {
        // A file URI lets URL.openStream read the local APK; the finally block clears the property
        // for the other tests.
        System.setProperty("vertical.update.url", File("target/newer.apk").toURI().toString())
        try {
            AppUpdater.checkOnline(context, true)
        } finally {
            System.clearProperty("vertical.update.url")
        }
        assertEquals("2.0", AppUpdater.readyVersion)
    }
}
