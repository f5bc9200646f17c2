package com.garvalin.vertical

import android.os.Handler
import android.os.Looper
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowSystemClock

/**
 * Arranca la app como lo haría Android y la deja andando -Dtv.seconds segundos (600 si no se
 * indica), para usar el panel desde un navegador o curl. No corre con las pruebas (ver README).
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class TvStart {

    @Test
    fun run() {
        val ready = CountDownLatch(1)
        Handler(Looper.getMainLooper()).post {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            ready.countDown()
        }
        ready.await()
        println("Panel: http://127.0.0.1:${Settings.PORT}")
        // El reloj de Robolectric no corre solo: se adelanta cada segundo, como en una TV.
        repeat((System.getProperty("tv.seconds") ?: "600").toInt()) {
            Thread.sleep(1000)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        }
    }
}
