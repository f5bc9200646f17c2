/*
 * Checks the PlaylistMeta store and AdMeta's schedule test. It saves metadata, sorts by the saved
 * order, then renames and drops an ad to see both the data and the order follow. It also covers
 * time cleaning, plus day and hour windows, including one that crosses midnight.
 */
package com.garvalin.vertical

import android.content.Context
import android.net.Uri
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaylistMetaTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Test entries are plain images at a file URI named after the ad.
     */
    private fun entry(name: String) = MediaEntry(Uri.parse("file:///$name"), name, false)

    @Test
    fun metaIsSavedSortedRenamedAndDropped() {
        PlaylistMeta.setMeta(context, "a.jpg", AdMeta(enabled = false, seconds = 20, from = "08:00", to = "12:30", days = "135"))
        // AdMeta has no equals, so the round trip compares JSON text.
        assertEquals(AdMeta(false, 20, "08:00", "12:30", "135").toJson().toString(),
            PlaylistMeta.metaMap(context)["a.jpg"]!!.toJson().toString())

        PlaylistMeta.setOrder(context, listOf("c.jpg", "a.jpg"))
        val sorted = PlaylistMeta.sort(context, listOf("a.jpg", "d.jpg", "b.jpg", "c.jpg").map(::entry))
        // c and a follow the saved order; d and b are unlisted and keep their input order.
        assertEquals(listOf("c.jpg", "a.jpg", "d.jpg", "b.jpg"), sorted.map { it.name })

        PlaylistMeta.rename(context, "a.jpg", "z.jpg")
        assertNull(PlaylistMeta.metaMap(context)["a.jpg"])
        assertEquals(20, PlaylistMeta.metaMap(context)["z.jpg"]!!.seconds)
        // a.jpg's slot in the order now belongs to z.jpg, so the unlisted a.jpg goes last.
        assertEquals(listOf("c.jpg", "z.jpg", "a.jpg"),
            PlaylistMeta.sort(context, listOf("a.jpg", "z.jpg", "c.jpg").map(::entry)).map { it.name })

        PlaylistMeta.rename(context, "z.jpg", null)
        assertTrue(PlaylistMeta.metaMap(context).isEmpty())
        // Dropping z.jpg leaves only c.jpg in the order; b and z follow as given.
        assertEquals(listOf("c.jpg", "b.jpg", "z.jpg"),
            PlaylistMeta.sort(context, listOf("b.jpg", "z.jpg", "c.jpg").map(::entry)).map { it.name })
    }

    @Test
    fun cleanTimeKeepsOnlyValidHours() {
        assertEquals("07:05", PlaylistMeta.cleanTime(" 7:05 "))
        assertEquals("23:59", PlaylistMeta.cleanTime("23:59"))
        // A single minute digit, hour 24 or minute 60 all give "".
        listOf("24:00", "12:60", "7", "ab:cd", "", "1:2").forEach { assertEquals(it, "", PlaylistMeta.cleanTime(it)) }
    }

    /** 2026-12-16 es miércoles (día 3). */
    private fun at(hour: Int, minute: Int = 0) = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 16, hour, minute) }

    @Test
    fun playsOnItsDaysInsideItsWindow() {
        // Default AdMeta plays at any hour on any day.
        assertTrue(AdMeta().playsAt(at(3)))
        assertFalse(AdMeta(enabled = false).playsAt(at(10)))
        assertFalse(AdMeta(days = "124567").playsAt(at(10)))
        assertTrue(AdMeta(days = "3").playsAt(at(10)))
        // from is inclusive and to exclusive: 09:00 plays, 17:00 does not.
        assertTrue(AdMeta(from = "09:00", to = "17:00").playsAt(at(9)))
        assertFalse(AdMeta(from = "09:00", to = "17:00").playsAt(at(17)))
        assertFalse(AdMeta(from = "09:00").playsAt(at(8, 59)))
        // Pasando la medianoche.
        assertTrue(AdMeta(from = "22:00", to = "02:00").playsAt(at(23)))
        assertTrue(AdMeta(from = "22:00", to = "02:00").playsAt(at(1)))
        assertFalse(AdMeta(from = "22:00", to = "02:00").playsAt(at(12)))
    }
}
