/*
 * Checks that Settings corrects out-of-range values as they are written, using the Robolectric
 * application as its context.
 */
package com.garvalin.vertical

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun valuesOutOfRangeAreKeptInsideIt() {
        val settings = Settings(RuntimeEnvironment.getApplication())
        // The expected reads show the corrections: 1000 seconds reads back as 300, zoom 50 as 100,
        // and rotation 180 as 90.
        settings.imageSeconds = 1000
        settings.youtubeZoom = 50
        settings.rotation = 180
        // An unknown transition name reads back as "fundido", "7:30" is padded to "07:30", and the
        // invalid hour "25:00" becomes empty.
        settings.transition = "otra"
        settings.screenOn = "7:30"
        settings.screenOff = "25:00"
        assertEquals(300, settings.imageSeconds)
        assertEquals(100, settings.youtubeZoom)
        assertEquals(90, settings.rotation)
        assertEquals("fundido", settings.transition)
        assertEquals("07:30", settings.screenOn)
        assertEquals("", settings.screenOff)

        settings.transition = "ninguna"
        // Advancing from "ninguna" lands on "fundido", so the transition cycle wraps around.
        settings.nextTransition()
        assertEquals("fundido", settings.transition)
        assertEquals(4, settings.pin.length)
        // A second Settings instance sees the same PIN, so the PIN is stored rather than made anew
        // for each instance.
        assertEquals(settings.pin, Settings(RuntimeEnvironment.getApplication()).pin)
    }
}
