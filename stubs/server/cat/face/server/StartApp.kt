/*
 * The start command (see README), not a test: it starts the server and sticker service stand-ins on
 * free localhost ports, points the settings at them, launches the launcher activity under Robolectric (its host
 * here), prints the texts the shown screen holds and saves a PNG of it drawn with Robolectric's
 * native graphics. Its name doesn't end in Test, so only -Dtest=StartApp runs it.
 */
package cat.face.server

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cat.face.android.activity.MainActivity
import io.ellato.stub.StickerServiceStandIn
import io.swagger.client.infrastructure.Misc
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = StandInServer.start()
        System.setProperty(Misc.BASE_PATH_PROPERTY, server.url)
        println("Server stand-in: ${server.url}")
        val stickers = StickerServiceStandIn()
        System.setProperty("ellato.sticker.server", stickers.url)
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val screen = activity.get().window.decorView
            println("Shown screen texts:")
            texts(screen).forEach { println("  $it") }
            val png = File("target/start-screen.png")
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen picture: ${png.absolutePath}")
            activity.pause().stop().destroy()
        } finally {
            System.clearProperty(Misc.BASE_PATH_PROPERTY)
            System.clearProperty("ellato.sticker.server")
            stickers.close()
            server.stop()
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull((view.text?.takeIf { it.isNotEmpty() } ?: view.hint)?.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
