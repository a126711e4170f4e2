/*
 * Runs EllaToView end to end under Robolectric. A Camera shadow takes a plain JPEG selfie, a local
 * sticker service is reached through the ellato.sticker.server property, and Fresco records every
 * image URI it is asked for. The view's camera and editor intents are collected rather than
 * started, so each test builds the activity from the single intent and later feeds its result back
 * through handleCameraResult or handleEditorResult. Each state change is stored as its layer
 * string, or null, and the tests assert on the selfie upload, the editor's save and arguments, and
 * a denied camera permission.
 */
package io.ellato.sdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import cat.face.camera.CameraView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.listener.BaseRequestListener
import com.facebook.imagepipeline.request.ImageRequest
import io.ellato.sdk.util.Util
import io.ellato.stub.StickerServiceStandIn
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AvatarStickerTest.SelfieCamera::class])
class AvatarStickerTest {

    /** The camera double: its shot is a plain-coloured JPEG selfie. */
    @Implements(Camera::class)
    class SelfieCamera : ShadowCamera() {
        /**
         * Robolectric injects the Camera this shadow belongs to, which is passed back to the JPEG
         * callback.
         */
        @RealObject
        lateinit var camera: Camera

        companion object {
            /**
             * This counter is static, so setUp resets it before each test.
             */
            var shots = 0
        }

        /**
         * The shutter and raw callbacks are never called; only the JPEG callback receives a 64 by
         * 48 image at quality 90.
         */
        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            shots++
            val selfie = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff2040c0.toInt()) }
            val out = ByteArrayOutputStream()
            selfie.compress(Bitmap.CompressFormat.JPEG, 90, out)
            jpeg?.onPictureTaken(out.toByteArray(), camera)
        }
    }

    private val standIn = StickerServiceStandIn()
    private lateinit var host: Activity
    private lateinit var ellaToView: EllaToView
    private val intents = mutableListOf<Intent>()
    private val states = mutableListOf<String?>()
    private val requested = mutableListOf<Uri>()

    @Before
    fun setUp() {
        // tearDown clears the property, so it never leaks into other tests.
        System.setProperty("ellato.sticker.server", standIn.url)
        SelfieCamera.shots = 0
        val app = RuntimeEnvironment.getApplication()
        // Android gives every app its native library folder; SoLoader (Fresco) reads it
        app.applicationInfo.nativeLibraryDir = System.getProperty("java.io.tmpdir")
        // The listener records the source URI of each request, so the test can compare it with the
        // sticker URI it expects.
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setRequestListeners(setOf(object : BaseRequestListener() {
            override fun onRequestStart(request: ImageRequest, callerContext: Any?, requestId: String, isPrefetch: Boolean) {
                requested.add(request.sourceUri)
            }
        })).build())
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ellaToView = EllaToView(host)
        host.setContentView(ellaToView)
        ellaToView.setOnCameraIntent { intents.add(it) }
        ellaToView.setOnEditorIntent { intents.add(it) }
        ellaToView.setOnStateChangeListener { states.add(it?.toLayers()) }
    }

    @After
    fun tearDown() {
        System.clearProperty("ellato.sticker.server")
        // listener is shared on EllaToView rather than on this view, so it is reset after each
        // test.
        EllaToView.listener = null
        standIn.close()
    }

    @Test
    fun selfieIsUploadedAndItsLayersShownOnTheAvatar() {
        // There are two cameras: id 0 faces back, and id 1 faces front with orientation 270.
        // Camera permission is granted up front, so no prompt appears.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        ellaToView.performClick()

        // single() fails unless the click produced exactly one intent.
        val camera = Robolectric.buildActivity(CameraActivity::class.java, intents.single()).setup().get()
        val cameraView = camera.findViewById<FrameLayout>(R.id.fl_camera_container)!!.getChildAt(0) as CameraView
        // Called by hand because no real surface ever becomes available under Robolectric.
        cameraView.onSurfaceTextureAvailable(SurfaceTexture(0), 480, 640)
        // A well placed face queues the timed shot; the tap shoots first, and the queued one is dropped
        cameraView.parameters.faceDetectionListener!!.invoke(arrayOf(Camera.Face().apply { rect = Rect(-300, -300, 300, 300) }), 1, 0)
        val status = camera.findViewById<TextView>(R.id.tv_status)!!
        // The status text changes to the taking-photo string once the timed shot is queued.
        awaitMain { status.text == camera.getString(R.string.sf_camera_taking_photo) }
        status.performClick()
        awaitMain { camera.isFinishing }
        // Three more seconds of looper time let delayed work posted during the shot run before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // One shot shows that the queued timed shot was dropped after the tap fired.
        assertEquals(1, SelfieCamera.shots)

        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        ellaToView.handleCameraResult(shadowOf(camera).resultIntent)
        val layers = states.single()!!
        // Passing layers as the message prints the actual string when the regex, six hex digits
        // for skin and a width-by-height face, fails.
        assertTrue(layers, layers.matches(Regex("skin-[0-9a-f]{6};face-\\d+x\\d+")))
        // The avatar view asks for the sticker of those layers, which the service draws
        val sticker = layers.createStickerUri(host.resources.getDimensionPixelSize(R.dimen.ellaToAvatarSize))
        // The avatar must have requested exactly this URI, once.
        assertEquals(listOf(sticker), requested)
        val image = URL(sticker.toString()).openStream().use { BitmapFactory.decodeStream(it) }
        // The service's image width must equal the size query parameter that createStickerUri put
        // in the URI.
        assertEquals(sticker.getQueryParameter("size"), "${image.width}")
    }

    @Test
    fun editorReturnsChangedLayers() {
        // With layers already set, the click is expected to open the editor instead of the camera.
        ellaToView.ellatoState = EllaToView.EllatoState.fromLayers("skin-112233;face-64x48")
        ellaToView.performClick()

        val editor = Robolectric.buildActivity(StickerEditorActivity::class.java, intents.single()).setup().get()
        val page = editor.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("file:///android_asset/layer/layer.html", shadowOf(page).lastLoadedUrl)
        // The page's bridge is fetched and save is called on it, as the page itself would do.
        val bridge = shadowOf(page).getJavascriptInterface("AndroidBridge") as EditorScreen.JSInterface
        bridge.save("skin-112233;face-64x48;hair-2")
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        ellaToView.handleEditorResult(shadowOf(editor).resultIntent)
        // Only the saved layers appear, so assigning ellatoState directly recorded no state
        // change.
        assertEquals(listOf<String?>("skin-112233;face-64x48;hair-2"), states)
    }

    @Test
    fun editorGetsLayersWithQuotesAndBackslashesWhole() {
        // The layers hold an apostrophe, a space and a single backslash, which must reach the page
        // unchanged.
        val layers = "text-it's a \\ cat"
        val editor = Robolectric.buildActivity(StickerEditorActivity::class.java, StickerEditorActivity.intent(host, layers)).setup().get()
        val page = editor.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // Robolectric loads no page, so the finish callback that triggers App.init is called by
        // hand.
        shadowOf(page).webViewClient.onPageFinished(page, "file:///android_asset/layer/layer.html")
        shadowOf(Looper.getMainLooper()).idle()

        // Wrapping App.init's argument list in brackets parses it as a JSON array, so this passes
        // only if quotes and backslashes were escaped as JSON. Four arguments are expected, the
        // first being the unique id, then "android", then the layers.
        val args = JSONArray("[" + shadowOf(page).lastEvaluatedJavascript.removePrefix("App.init(").removeSuffix(");") + "]")
        assertEquals("${Util.getUniqueId(editor)}:android:$layers", args.getString(0))
        assertEquals(4, args.length())
    }

    @Test
    fun deniedCameraShowsEnableAccessAndTellsTheListener() {
        val told = mutableListOf<String>()
        EllaToView.listener = object : EllaToView.Listener {
            override fun onCameraPermissionRequest() { told.add("request") }
            override fun onCameraPermissionGranted() { told.add("granted") }
            override fun onCameraPermissionDenied() { told.add("denied") }
        }
        // Unlike the selfie test, CAMERA isn't granted here, so the camera activity is expected to
        // ask for it.
        ellaToView.openCamera()
        val camera = Robolectric.buildActivity(CameraActivity::class.java, intents.single()).setup().get()
        val request = shadowOf(camera).lastRequestedPermission
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        // The listener should hear the request and then the denial, and never a grant.
        assertEquals(listOf("request", "denied"), told)
        assertEquals(View.VISIBLE, camera.findViewById<View>(R.id.tv_enable_access)!!.visibility)
        assertEquals(View.GONE, camera.findViewById<View>(R.id.tv_waiting_access)!!.visibility)
    }

    /**
     * Polls for up to 10 s of wall-clock time. Each round sleeps 20 ms so other threads can
     * progress, then runs queued main-looper work, since the condition can depend on both.
     */
    private fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
