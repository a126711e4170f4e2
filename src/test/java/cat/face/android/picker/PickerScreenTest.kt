package cat.face.android.picker

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.FCBottomSheetBehavior
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import cat.face.android.R
import cat.face.android.picker.preview.PickerPreviewScreen
import cat.face.camera.CameraView
import cat.face.core.util.FastClickChecker
import cat.face.screen.BaseScreen
import cat.face.screen.ScreenRouter
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowContentResolver
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** Opens the picker for a result, as the chat screen does, and keeps what comes back. */
class PickerCallerScreen(context: Context, args: Bundle) : BaseScreen(context, args) {
    val results = mutableListOf<Any>()
    override fun onResult(requestCode: Int, result: Any) {
        results.add(result)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PickerScreenTest {
    private lateinit var activity: FragmentActivity
    private lateinit var caller: PickerCallerScreen

    @Before
    fun setUp() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // The click timer outlives a test, while the clock starts over
        FastClickChecker::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }
            .setLong(FastClickChecker.getInstance(), 0L)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = 90
        })
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    @Test
    fun shutterPhotoComesBackAsJpegFile() {
        val picker = openPicker(granted = true)
        val cameraView = find(picker, CameraView::class.java)!!
        cameraView.onSurfaceTextureAvailable(SurfaceTexture(0), 480, 640)
        // Robolectric's camera takes an empty picture: the camera's part, a real JPEG, is put in
        // its place on the way to the picker's presenter.
        val presenter = picker.presenter!!
        picker.presenter = object : PickerContract.Presenter by presenter {
            override fun onPhotoReady(jpeg: ByteArray, isFrontalCamera: Boolean, albumOrientation: Boolean, aspectRatio: Float) =
                presenter.onPhotoReady(jpegOf(400, 300), isFrontalCamera, albumOrientation, 0.5f)
        }

        picker.findViewById<View>(R.id.shutter).performClick()
        idle()
        sendFromPreview()

        val jpeg = (caller.results.single() as File).readBytes()
        assertEquals(0xFF.toByte(), jpeg[0])
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // Cropped to the preview's 1:2 from the middle of the 4:3 picture
        assertEquals(150 to 300, bitmap.width to bitmap.height)
    }

    @Test
    fun galleryEntryComesBackAsItsFile() {
        val image = withGallery()
        // Opened as the new-chat screen opens it for a cover
        val picker = openPicker(granted = true) { startScreenForResult(0, PickerScreen::class.java, PickerScreen.createArgs(1)) }

        val page = find(picker.findViewById(R.id.vp_picker), RecyclerView::class.java)!!
        page.getChildAt(0).performClick()
        idle()
        sendFromPreview()

        assertEquals(listOf(image), caller.results)
    }

    @Test
    fun nestedScrollEndingDownwardCollapsesTheSheet() {
        withGallery()
        val pager = openPicker(granted = true).findViewById<ViewPager>(R.id.vp_picker)
        val page = find(pager, RecyclerView::class.java)!!
        // The page's list drags the sheet up to 20 px from the top, then its last step is 30 px down
        page.startNestedScroll(View.SCROLL_AXIS_VERTICAL)
        for (dy in listOf(pager.top - 20, -30)) page.dispatchNestedPreScroll(0, dy, IntArray(2), null)
        page.stopNestedScroll()
        idle()

        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, FCBottomSheetBehavior.from(pager).state)
    }

    /** A gallery of one photo, cat.jpg in album Cats. */
    private fun withGallery(): File {
        val image = File(RuntimeEnvironment.getApplication().filesDir, "cat.jpg").apply { writeBytes(jpegOf(40, 40)) }
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
                MatrixCursor(projection).apply {
                    addRow(projection!!.map { if (it == MediaStore.Images.Media.DATA) image.path else "Cats" })
                }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        return image
    }

    @Test
    fun deniedPermissionShowsNoAccessState() {
        val picker = openPicker(granted = false)
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.supportFragmentManager.findFragmentByTag("RxPermissions")!!
            .onRequestPermissionsResult(42, permissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        idle()

        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.fl_permissions_stub).visibility)
        assertEquals(View.GONE, picker.findViewById<View>(R.id.vp_picker).visibility)
    }

    @Test
    fun smallMoveOnAScreenBelowTheDisplayTopStartsNoSwipe() {
        val picker = openPicker(granted = true)
        // The screen's top is 200 px down the display, so raw coordinates are 200 more than local ones
        fun touch(action: Int, y: Float) = picker.dispatchTouchEvent(
            MotionEvent.obtain(0, 0, action, 100f, y + 200f, 0).apply { offsetLocation(0f, -200f) })
        touch(MotionEvent.ACTION_DOWN, 100f)
        touch(MotionEvent.ACTION_MOVE, 108f)
        touch(MotionEvent.ACTION_MOVE, 116f)

        assertEquals(0f, picker.container.translationY)
    }

    private fun openPicker(granted: Boolean,
                           open: PickerCallerScreen.() -> Unit = { startOverlayScreenForResult(0, PickerScreen::class.java, null) }): PickerScreen {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        if (granted) {
            shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = ScreenRouter.attachToActivity(activity, container, null)
        router.setRoot(false, PickerCallerScreen::class.java)
        idle()
        caller = router.rootScreen() as PickerCallerScreen
        caller.open()
        idle()
        return find(container, PickerScreen::class.java)!!
    }

    private fun sendFromPreview() {
        find(activity.window.decorView, PickerPreviewScreen::class.java)!!.findViewById<View>(R.id.iv_send).performClick()
        idle()
    }

    private fun jpegOf(width: Int, height: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        }
        return null
    }
}
