/*
 * Starts MainActivity through Robolectric, which also starts AdServer on Settings.PORT, and talks
 * to it over real HTTP on 127.0.0.1. The TV starts unlicensed, so these tests cover the activation
 * screen, the license state, the PIN and activation-code lockouts, and the panel's static files.
 * Each test gets a fresh activity, and the server is stopped afterwards.
 */
package com.garvalin.vertical

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock

/** El panel y la pantalla a través de la app como arranca: AdServer en 8080 y la TV sin activar. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val deviceCode get() = License.pretty(License.deviceCode(activity))

    @Before
    fun start() {
        // setup runs create, start and resume, so rebuild has already drawn the activation text.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stop() {
        // destroy stops AdServer, freeing the port for the next test.
        controller.pause().stop().destroy()
    }

    private class Answer(val code: Int, val type: String?, val bytes: ByteArray) {
        val json get() = JSONObject(String(bytes))
    }

    private fun call(method: String, path: String, pin: String? = null): Answer {
        val c = URL("http://127.0.0.1:${Settings.PORT}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        pin?.let { c.setRequestProperty("X-Pin", it) }
        val code = c.responseCode
        // HttpURLConnection throws from inputStream on 4xx and 5xx, so error bodies are read from
        // errorStream.
        val bytes = (if (code < 400) c.inputStream else c.errorStream).use { it.readBytes() }
        return Answer(code, c.contentType, bytes)
    }

    /**
     * Joins every TextView's text under a view, depth first, to search what the screen shows.
     */
    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) }
        else -> ""
    }

    @Test
    fun lockedTvShowsItsCodeOnScreenAndInTheLicenseState() {
        val screen = texts(activity.window.decorView)
        assertTrue(screen, screen.contains("Esta TV no está activada"))
        assertTrue(screen, screen.contains(deviceCode))
        assertTrue(screen, screen.contains(Settings.panelUrl() ?: "(sin red)"))

        val state = call("GET", "/api/license").json
        assertEquals(true, state.getBoolean("locked"))
        assertEquals(deviceCode, state.getString("deviceCode"))
    }

    /**
     * One empty and four wrong codes make five failures; the sixth attempt is refused as too many
     * tries, and the TV stays locked.
     */
    @Test
    fun wrongCodesAreRefusedAndFiveBlockTheNextTry() {
        val empty = call("POST", "/api/license?code=")
        assertEquals(403, empty.code)
        assertEquals("Código de activación incorrecto", empty.json.getString("error"))
        repeat(4) { assertEquals(403, call("POST", "/api/license?code=00000000").code) }
        val blocked = call("POST", "/api/license?code=00000000")
        assertEquals(403, blocked.code)
        assertTrue(blocked.json.getString("error").startsWith("Demasiados intentos"))
        assertEquals(true, call("GET", "/api/license").json.getBoolean("locked"))
    }

    /**
     * The PIN is checked before the license. A right PIN on a locked TV gets 403 with the device
     * code. Five wrong PINs block even the right one until 60 seconds pass.
     */
    @Test
    fun guardedRoutesAskThePinThenTheLicenseAndFiveWrongPinsBlock() {
        assertEquals(401, call("GET", "/api/state", pin = "0").code)
        val locked = call("GET", "/api/state", pin = Settings(activity).pin)
        assertEquals(403, locked.code)
        assertEquals("Esta TV no está activada", locked.json.getString("error"))
        assertEquals(deviceCode, locked.json.getString("deviceCode"))
        repeat(4) { assertEquals(401, call("GET", "/api/state", pin = "0").code) }
        val blocked = call("GET", "/api/state", pin = Settings(activity).pin)
        assertEquals(401, blocked.code)
        assertTrue(blocked.json.getString("error").startsWith("Demasiados intentos"))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        assertEquals(403, call("GET", "/api/state", pin = Settings(activity).pin).code)
    }

    @Test
    fun releaseShowsItsCodesInTheLicenseState() {
        // License.release returns the machine and release codes that the license state must echo.
        val (machine, release) = License.release(activity)
        val state = call("GET", "/api/license").json
        assertEquals(machine, state.getString("releasedFrom"))
        assertEquals(release, state.getString("releaseCode"))
    }

    @Test
    fun servesThePanelAndItsImages() {
        val page = call("GET", "/")
        assertEquals(200, page.code)
        assertTrue(String(page.bytes).contains("/api/license"))
        val logo = call("GET", "/logo.png")
        assertEquals("image/png", logo.type)
        // Bytes 1 to 3 of every PNG file read "PNG" in ASCII.
        assertEquals("PNG", String(logo.bytes, 1, 3))
    }
}
