/*
 * Runs the player on the TV and the panel server behind it. AdServer calls back from its own
 * threads, and those calls are posted to the main thread. There, rebuild either shows the
 * activation text or builds a filtered, ordered list that play, swap and next walk through one
 * view at a time. The started flag, set in onStart and cleared in onStop, gates every rebuild.
 * stopPlaying cancels pending timers and frees the shown view. snapshot lets the server fetch a
 * JPEG of the stage by drawing on the main thread.
 */
package com.garvalin.vertical

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Arranque de la app y reproductor. Levanta el servidor del panel; sin licencia muestra la
 * pantalla de activación, con licencia pasa las publicidades, paradas sobre la TV girada.
 */
class MainActivity : Activity() {

    private lateinit var settings: Settings
    private lateinit var server: AdServer
    private val handler = Handler(Looper.getMainLooper())

    /** Todo lo que se ve, girado según `rotation`: mide lo que la pantalla, de costado. */
    private lateinit var stage: FrameLayout
    /**
     * Message overlay; swap brings it back on top of each new view, and say(null) hides it.
     */
    private lateinit var info: TextView

    /**
     * index is the position in playlist of the ad on screen; play sets it and next reads it.
     */
    private var playlist = listOf<MediaEntry>()
    private var meta = mapOf<String, AdMeta>()
    private var index = 0
    /**
     * The view on the stage now; the next swap or stopPlaying releases it.
     */
    private var shown: View? = null
    /**
     * While false, rebuild returns at once, so a late server change or retry can't start playback
     * after onStop.
     */
    private var started = false

    /**
     * Volatile because the server reads it through nowShowing from its own threads.
     */
    @Volatile
    private var current: MediaEntry? = null

    /**
     * Kept as fields so removeCallbacks can cancel exactly these pending posts.
     */
    private val advance = Runnable { next() }
    private val retry = Runnable { rebuild() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        settings = Settings(this)
        // The width and height specs are swapped: a 1920x1080 screen gets a 1080x1920 stage, which
        // fills the screen once settings.rotation turns it 90 or 270 degrees.
        stage = object : FrameLayout(this) {
            override fun onMeasure(widthSpec: Int, heightSpec: Int) = super.onMeasure(heightSpec, widthSpec)
        }
        info = TextView(this).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(0xB0000000.toInt())
            textSize = 22f
            gravity = Gravity.CENTER
            setPadding(32, 32, 32, 32)
        }
        stage.addView(info, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(stage, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        })
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO), 1)
        }
        // El servidor llama desde sus propios hilos: lo que toca la pantalla va al principal.
        server = AdServer(this,
            onChange = { live -> if (live) runOnUiThread { rebuild() } },
            onCommand = { name, arg -> runOnUiThread { command(name, arg) } },
            nowShowing = { current?.name },
            snapshot = { snapshot() })
        server.start()
    }

    override fun onStart() {
        super.onStart()
        started = true
        rebuild()
    }

    // Con el modo web encima no se reproduce nada detrás.
    override fun onStop() {
        started = false
        stopPlaying()
        super.onStop()
    }

    override fun onDestroy() {
        server.stop()
        super.onDestroy()
    }

    // El instalador avisa acá; si pide que el usuario confirme, se muestra su pantalla.
    @Suppress("DEPRECATION")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { startActivity(it) }
    }

    private fun command(command: String, arg: String?) {
        // Unknown commands are ignored, and play with a name not in the playlist does nothing.
        // open passes the text after the first '|', or the whole arg if there is none. A failed
        // settings launch is swallowed by runCatching.
        when (command) {
            "play" -> playlist.indexOfFirst { it.name == arg }.takeIf { it >= 0 }?.let { play(it) }
            "next" -> next()
            "open" -> WebModeActivity.open(this, arg.orEmpty().substringAfter('|'))
            "close" -> WebModeActivity.close()
            "install" -> AppUpdater.install(this)
            "install-permission" -> runCatching {
                startActivity(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")))
            }
        }
    }

    /** Arma la lista de nuevo: licencia, archivos, datos, orden, azar y horario de pantalla. */
    private fun rebuild() {
        if (!started) return
        stopPlaying()
        // The rotation is set before any early return, so the activation and off-hours screens are
        // turned like the ads.
        stage.rotation = settings.rotation.toFloat()
        if (!License.isActive(this)) {
            val released = License.lastRelease(this)
                ?.let { "\n\nLiberada: máquina ${it.first}, código de liberación ${it.second}" } ?: ""
            return say("Esta TV no está activada\n\nCódigo de la máquina: " +
                License.pretty(License.deviceCode(this)) +
                "\nActivala desde el panel: ${Settings.panelUrl() ?: "(sin red)"}$released")
        }
        val on = settings.screenOn
        val off = settings.screenOff
        // The schedule applies only when both times are set: with screenOn 08:00 and screenOff
        // 20:00, at 21:00 inWindow is false and the screen goes black.
        if (on.isNotEmpty() && off.isNotEmpty() && !PlaylistMeta.inWindow(on, off)) {
            // Fuera de horario: pantalla negra; se vuelve a mirar en un minuto.
            handler.postDelayed(retry, 60_000)
            return say(null)
        }
        // Metadata is reread on every rebuild, so panel edits apply from the next lap.
        meta = PlaylistMeta.metaMap(this)
        // The saved order comes first, then filtering by enabled flag, day and hours. Ads with no
        // saved metadata get AdMeta defaults and always pass.
        val ads = PlaylistMeta.sort(this, MediaRepository.load(this))
            .filter { (meta[it.name] ?: AdMeta()).playsAt() }
        playlist = if (settings.shuffle) ads.shuffled() else ads
        // With nothing playable, the bundled demo images loop under the panel address, PIN and
        // last load report.
        if (playlist.isEmpty()) {
            playlist = MediaRepository.demo(this)
            say("Panel: ${Settings.panelUrl() ?: "(sin red)"}   PIN: ${settings.pin}\n" +
                "Subí publicidades desde el panel o copialas en una carpeta \"${MediaRepository.FOLDER}\".\n\n" +
                MediaRepository.lastReport)
        } else say(null)
        play(0)
    }

    private fun say(text: String?) {
        info.text = text
        info.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    private fun next() {
        // Al terminar la vuelta se rearma la lista: así entran los horarios que cambiaron.
        if (index + 1 >= playlist.size) rebuild() else play(index + 1)
    }

    private fun play(i: Int) {
        // Dropping any pending advance first keeps an older timer from skipping the new ad early
        // after a manual play or next.
        handler.removeCallbacks(advance)
        val ad = playlist.getOrNull(i) ?: return
        index = i
        current = ad
        stage.rotation = settings.rotation.toFloat()
        val view = when {
            ad.youtubeId != null -> youtube(ad.youtubeId)
            ad.isVideo -> video(ad.uri)
            else -> image(ad.uri)
        }
        swap(view)
        // Metadata seconds above 0 win. Otherwise images use settings.imageSeconds and videos get
        // no timer, moving on from their completion listener. With seconds 0 and imageSeconds 10,
        // an image stays 10000 ms.
        val seconds = (meta[ad.name]?.seconds ?: 0).takeIf { it > 0 }
            ?: if (ad.isVideo) null else settings.imageSeconds
        seconds?.let { handler.postDelayed(advance, it * 1000L) }
    }

    private fun image(uri: Uri): View {
        fun open() = if (uri.scheme == "asset") assets.open(uri.path.orEmpty().removePrefix("/"))
            else contentResolver.openInputStream(uri)
        // Se achica al decodificar para que una foto grande no llene la memoria.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { open()?.use { BitmapFactory.decodeStream(it, null, bounds) } }
        // The sample doubles until the longer side fits 2048: a 5000 px photo gives 5000, 2500,
        // then 1250, so sample is 4. A failed bounds pass leaves it at 1.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        // A stream or decode failure gives a null bitmap and an empty ImageView rather than an
        // exception.
        val bitmap = runCatching {
            open()?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
        }.getOrNull()
        return ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageBitmap(bitmap)
        }
    }

    /** TextureView y no SurfaceView: una superficie no se deja girar. */
    private fun video(uri: Uri): View {
        val view = TextureView(this)
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                // The player exists only once the texture does, and it is kept in the view's tag,
                // where release finds it.
                view.tag = MediaPlayer().apply {
                    setSurface(Surface(texture))
                    setOnPreparedListener { player ->
                        if (settings.muted) player.setVolume(0f, 0f)
                        // Se ajusta a la pantalla sin deformarlo.
                        val scale = minOf(stage.width.toFloat() / player.videoWidth, stage.height.toFloat() / player.videoHeight)
                        // For a 1080x1920 stage and a 1920x1080 video, scale is min(0.5625, 1.78)
                        // = 0.5625, so the view becomes 1080x607, centered.
                        view.layoutParams = FrameLayout.LayoutParams((player.videoWidth * scale).toInt(),
                            (player.videoHeight * scale).toInt(), Gravity.CENTER)
                        player.start()
                    }
                    setOnCompletionListener { next() }
                    // Returning true marks the error as handled, so the completion listener
                    // doesn't fire too and advance a second time.
                    setOnErrorListener { _, _, _ -> next(); true }
                    try {
                        setDataSource(this@MainActivity, uri)
                        prepareAsync()
                    } catch (e: Exception) {
                        // A bad source is skipped through the handler, so the swap to the next
                        // view runs after this callback returns.
                        handler.post { next() }
                    }
                }
            }
            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit
            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
        }
        return view
    }

    private fun youtube(id: String): View = WebView(this).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        // youtubeZoom is a percentage: 150 scales the WebView to 1.5, and the zoom transition
        // keeps that scale.
        val zoom = this@MainActivity.settings.youtubeZoom / 100f
        scaleX = zoom
        scaleY = zoom
        val mute = if (this@MainActivity.settings.muted) 1 else 0
        // loop=1 repeats an embedded video only when playlist names it too, so the id goes in
        // twice.
        loadUrl("https://www.youtube.com/embed/$id?autoplay=1&controls=0&loop=1&playlist=$id&mute=$mute")
    }

    /** Cambia a la vista nueva con la transición elegida; la anterior se libera al terminar. */
    private fun swap(view: View) {
        val old = shown
        shown = view
        stage.addView(view, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        info.bringToFront()
        var effect = settings.transition
        // aleatoria picks one of the four effects for each swap; ninguna and any unknown name add
        // no motion.
        if (effect == "aleatoria") effect = listOf("fundido", "deslizar", "subir", "zoom").random()
        val anim = view.animate().setDuration(if (effect == "ninguna") 0 else 700)
        when (effect) {
            "fundido" -> { view.alpha = 0f; anim.alpha(1f) }
            "deslizar" -> { view.translationX = stage.width.toFloat(); anim.translationX(0f) }
            "subir" -> { view.translationY = stage.height.toFloat(); anim.translationY(0f) }
            "zoom" -> {
                // Starts from a third of the current scale, not of 1, so a zoomed YouTube view
                // returns to its own zoom.
                val scale = view.scaleX
                view.alpha = 0f
                view.scaleX = scale / 3
                view.scaleY = scale / 3
                anim.alpha(1f).scaleX(scale).scaleY(scale)
            }
        }
        // The old view is freed only at the end of the animation, so the two overlap during the
        // transition.
        anim.withEndAction { old?.let { release(it) } }.start()
    }

    /**
     * Frees what the view holds, a MediaPlayer from video or a WebView from youtube, then removes
     * it from the stage.
     */
    private fun release(view: View) {
        (view.tag as? MediaPlayer)?.release()
        (view as? WebView)?.destroy()
        stage.removeView(view)
    }

    private fun stopPlaying() {
        // After this, nowShowing reports nothing and next has no list to step through until
        // rebuild.
        handler.removeCallbacks(advance)
        handler.removeCallbacks(retry)
        shown?.let { release(it) }
        shown = null
        current = null
        playlist = emptyList()
    }

    /** Lo que se ve ahora, derecho, en JPEG (se dibuja en el hilo principal). */
    private fun snapshot(): ByteArray? {
        // Called on a server thread. It waits up to 5 seconds for the main thread to draw, and an
        // empty stage, a timeout or any failure gives null.
        val task = FutureTask<ByteArray?> {
            if (stage.width == 0 || stage.height == 0) null else {
                val bitmap = Bitmap.createBitmap(stage.width, stage.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.BLACK)
                // Drawing the stage itself skips the rotation its parent applies, which is why the
                // picture comes out upright.
                stage.draw(canvas)
                ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
            }
        }
        handler.post(task)
        return try {
            task.get(5, TimeUnit.SECONDS)
        } catch (e: Exception) {
            null
        }
    }
}
