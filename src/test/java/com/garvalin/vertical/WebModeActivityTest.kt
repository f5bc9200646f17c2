/*
 * Drives WebModeActivity through opening, loading a second address and closing, all with
 * Robolectric. The static open call only records an intent on a plain host activity, which a
 * controller then turns into the real activity.
 */
package com.garvalin.vertical

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebModeActivityTest {

    @Test
    fun opensLoadsTheNextAddressAndCloses() {
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        WebModeActivity.open(app, "https://m.youtube.com")
        // Robolectric does not launch started activities itself, so the recorded intent is taken
        // from the host and built here.
        val controller = Robolectric.buildActivity(WebModeActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // This WebView reference is kept, so the later check shows that the second address loads
        // into the same view.
        val web = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("https://m.youtube.com", shadowOf(web).lastLoadedUrl)
        assertTrue(WebModeActivity.isOpen())

        WebModeActivity.open(app, "https://open.spotify.com/search/mi%20tema")
        // The second intent goes to the existing instance through newIntent instead of building a
        // new activity.
        controller.newIntent(shadowOf(app).nextStartedActivity)
        assertEquals("https://open.spotify.com/search/mi%20tema", shadowOf(web).lastLoadedUrl)

        WebModeActivity.close()
        // Closing only marks the activity as finishing, so the test runs the lifecycle to destroy
        // before checking isOpen.
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        assertFalse(WebModeActivity.isOpen())
    }
}
