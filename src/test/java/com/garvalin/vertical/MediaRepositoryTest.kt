/*
 * Checks how MediaRepository lists uploaded ads and reads YouTube ids. Files are written straight
 * into uploadDir; load should keep only media and valid .youtube files, in name order.
 * youtubeIdFrom should accept a bare id or any of the common YouTube link forms.
 */
package com.garvalin.vertical

import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaRepositoryTest {

    @Test
    fun loadListsTheUploadedAdsInNameOrder() {
        val context: Context = RuntimeEnvironment.getApplication()
        val dir = MediaRepository.uploadDir(context)
        File(dir, "b.mp4").writeText("v")
        File(dir, "A.jpg").writeText("i")
        File(dir, "c.youtube").writeText("dQw4w9WgXcQ\n")
        File(dir, "d.youtube").writeText("no es un id")
        // Hidden files, .txt files and a .youtube file without a valid id are left out of the
        // list.
        File(dir, ".oculta.jpg").writeText("i")
        File(dir, "notas.txt").writeText("t")

        val ads = MediaRepository.load(context)
        assertEquals(listOf("A.jpg", "b.mp4", "c.youtube"), ads.map { it.name })
        // Every file from uploadDir is marked fromPc; only the .mp4 is a video.
        assertEquals(listOf(true, true, true), ads.map { it.fromPc })
        assertEquals(listOf(false, true, false), ads.map { it.isVideo })
        assertEquals("dQw4w9WgXcQ", ads[2].youtubeId)
        assertEquals(listOf("demo_1.png", "demo_2.png"), MediaRepository.demo(context).map { it.name })
    }

    @Test
    fun youtubeIdComesFromEveryLinkForm() {
        listOf(
            " dQw4w9WgXcQ ", "https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=3", "https://youtu.be/dQw4w9WgXcQ",
            "https://youtube.com/shorts/dQw4w9WgXcQ", "https://www.youtube.com/embed/dQw4w9WgXcQ",
            "https://www.youtube.com/live/dQw4w9WgXcQ?si=x"
        ).forEach { assertEquals(it, "dQw4w9WgXcQ", MediaRepository.youtubeIdFrom(it)) }
        // Links from other sites give null.
        assertNull(MediaRepository.youtubeIdFrom("https://vimeo.com/12345"))
    }
}
