/*
 * Shows a front-camera screen that asks for camera permission, watches detected faces and takes a
 * photo once a face is well placed, then uploads it and returns the server's layers and stickers
 * to the caller. Face arrays from the camera go through a PublishSubject and are throttled. They
 * are then handled on the main thread by faceDetectionListener, which updates the status text and
 * indicator and queues or cancels a delayed shot through uiHandler. A captured bitmap flows
 * through handleBitmap and handlePhoto into an upload on the io scheduler. The
 * faceDetectionEnabled flag, shared by the listener, the tap handler and the progress methods,
 * keeps detection off while a photo is being processed.
 */
package io.ellato.sdk

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.hardware.Camera
import android.animation.Animator
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.provider.Settings
import android.support.annotation.ColorInt
import android.support.annotation.StringRes
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import cat.face.camera.CameraParameters
import cat.face.camera.CameraView
import cat.face.core.util2.fetchAccentColor
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.ellato.sdk.util.NetworkClient
import io.ellato.sdk.view.CameraIndicatorView
import io.ellato.sdk.view.ConstrainedFrameLayout
import java.util.concurrent.TimeUnit

@SuppressLint("CheckResult")
class CameraActivity : AppCompatActivity() {

    companion object {
        /**
         * Only message code uiHandler uses; it is queued to fire a delayed shot and removed to
         * cancel it.
         */
        private const val MSG_PHOTO_TAKE = 0

        /**
         * The "layers" extra is added only when non-null, and its mere presence is what onCreate
         * checks to turn the navigation icon into a close button instead of hiding it.
         */
        fun intent(act: Activity, layers: String?): Intent {
            val intent = Intent(act, CameraActivity::class.java)
            if (layers != null) {
                intent.putExtra("layers", layers)
            }
            return intent
        }
    }

    /**
     * Set once the request is denied with no rationale to show; from then on the enable-access
     * button opens the app's system settings page instead of asking again.
     */
    private var cameraPermissionBlockedForever: Boolean = false

    private var content: LinearLayout? = null

    private var cameraRootContainer: ConstrainedFrameLayout? = null
    private var contentBackground: Drawable? = null

    private var cameraContainer: FrameLayout? = null
    private var cameraView: CameraView? = null
    private var cameraIndicatorView: CameraIndicatorView? = null

    private var statusTextView: TextView? = null

    private var permissionsStub: FrameLayout? = null
    private var innerPermissionsStub: LinearLayout? = null
    private var waitingAccessTextView: TextView? = null
    private var enableAccessTextView: TextView? = null

    private val uiHandler = object : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_PHOTO_TAKE -> {
                    cameraView?.takePhoto()
                }
            }
        }
    }

    private val rxPermissions: RxPermissions by lazy { RxPermissions(this@CameraActivity) }

    private val compositeDisposable = CompositeDisposable()

    /**
     * Bridges the camera's face callback to Rx so updates can be throttled and moved to the main
     * thread.
     */
    private val faceUpdatesSubject = PublishSubject.create<Array<Camera.Face>>()

    /**
     * Reset in onResume when the camera starts; once more than 4000 ms have passed, every face
     * update ends with the tap-to-take prompt in the accent colour.
     */
    private var cameraStartTime = SystemClock.elapsedRealtime()

    private var faceDetectionEnabled = true

    private val faceDetectionListener: Consumer<Array<Camera.Face>> = Consumer { faces: Array<Camera.Face> ->
        if (faceDetectionEnabled) {
            try {
                if (faces.isNotEmpty()) {
                    val face = faces[0]
                    when {
                        // Camera.Face rects use the -1000..1000 coordinate space, so an edge
                        // beyond ±850 means the face is near the frame border; left = -900, for
                        // example, shows the move-face prompt and cancels any queued shot.
                        face.rect.left < -850 || face.rect.top < -850 || face.rect.right > 850 || face.rect.bottom > 850 -> {
                            setStatus(R.string.sf_camera_move_face)
                            cancelTakePhoto()

                            cameraIndicatorView?.animateFullSmall(true)
                        }
                        (face.rect.width() * face.rect.height()).toFloat() / (2000*2000) < .07f -> {
                            setStatus(R.string.sf_camera_move_closer)
                            cancelTakePhoto()

                            cameraIndicatorView?.animateFullSmall(true)
                        }
                        else -> {
                            setStatus(R.string.sf_camera_taking_photo)
                            // Only the first good frame queues a shot and later good frames leave
                            // it alone, so the photo fires 2000 ms after the face first settled
                            // unless a bad frame cancels it first.
                            takePhotoDelayed()

                            cameraIndicatorView?.animateFullBig(true)
                        }
                    }
                } else {
                    cancelTakePhoto()
                    setStatus(R.string.sf_camera_move_face)

                    cameraIndicatorView?.animateFullSmall(true)
                }
                // Runs after whichever branch above was taken, so after 4 s the status is
                // overwritten with the tap prompt even while a shot is queued.
                if (SystemClock.elapsedRealtime() - cameraStartTime > 4000) {
                    setStatus(R.string.sf_camera_tap_to_take_a_photo, fetchAccentColor())
                }
            } catch (e: Exception) {
                // If anything throws while faces are handled, the user is left with the tap prompt
                // rather than a stale hint.
                setStatus(R.string.sf_camera_tap_to_take_a_photo, fetchAccentColor())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sf_activity_camera)

        if (intent.hasExtra("layers")) {
            findViewById<View>(R.id.iv_navigation_icon)?.setOnClickListener {
                finish()
            }
        } else {
            findViewById<View>(R.id.iv_navigation_icon)?.visibility = View.GONE
        }

        cameraRootContainer = findViewById(R.id.fl_camera_root)

        content = findViewById(R.id.fl_content)

        contentBackground = ColorDrawable(Color.WHITE)
        content?.background = contentBackground

        cameraContainer = findViewById<FrameLayout>(R.id.fl_camera_container)!!
        // Front camera whose photo callback goes to handleBitmap and whose face callback feeds
        // faceUpdatesSubject; null face arrays are dropped before reaching the subject.
        cameraView = CameraView(this, CameraParameters(
                pictureSize = Triple(cameraSize(), cameraSize(), maxPhotoSize()),
                previewSize = Triple(cameraSize(), cameraSize(), maxPreviewSize()),
                fastPhotoCallback = { bitmap: Bitmap -> handleBitmap(bitmap) },
                faceDetectionListener = { faces, width, height -> faces?.let { faceUpdatesSubject.onNext(it) } }
            ),
            CameraParameters.Mode.FRONT
        )
        cameraContainer?.addView(cameraView)

        cameraIndicatorView = findViewById(R.id.camera_indicator)
        cameraIndicatorView?.animateFullSmall(false)

        statusTextView = findViewById(R.id.tv_status)
        // Tapping the status text takes a photo at once, but only while detection is enabled, so
        // taps are ignored during an upload or the restore animation.
        statusTextView?.setOnClickListener {
            if (faceDetectionEnabled) {
                cameraView?.takePhoto()
            }
        }

        // Face updates come from the camera; handle them on the UI thread at a limited rate
        compositeDisposable.add(faceUpdatesSubject.throttleFirst(150, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(faceDetectionListener, Consumer<Throwable> { })
        )

        permissionsStub = findViewById(R.id.fl_permissions_stub)
        innerPermissionsStub = findViewById(R.id.ll_inner_permissions_stub)

        waitingAccessTextView = findViewById(R.id.tv_waiting_access)

        enableAccessTextView = findViewById(R.id.tv_enable_access)
        enableAccessTextView?.setOnClickListener {
            if (cameraPermissionBlockedForever) {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", packageName, null))
                startActivity(intent)
            } else {
                requestCameraPermissions()
            }
        }

        // Asked on create; onResume starts the camera only when the permission is already held,
        // while a grant that arrives later starts it from the request callback.
        requestCameraPermissions()
    }

    override fun onResume() {
        super.onResume()

        // Each resume resets the status to the greeting; the 4-second fallback timer restarts only
        // when the camera is actually started.
        setStatus(R.string.sf_camera_hello)

        if (hasCameraPermissions()) {
            switchToCameraMode()

            cameraStartTime = SystemClock.elapsedRealtime()
            cameraView?.start()
        }
    }

    override fun onPause() {
        // A queued shot is removed before the camera stops so it does not fire against a stopped
        // camera.
        cancelTakePhoto()

        cameraView?.stop()

        super.onPause()
    }

    override fun onDestroy() {
        // Disposing ends the face subscription and any upload in flight, so their callbacks do not
        // run against the destroyed activity.
        compositeDisposable.dispose()
        cameraView = null

        super.onDestroy()
    }

    private fun requestCameraPermissions() {
        // Does nothing when the permission is already granted; otherwise the waiting view stays up
        // until requestEach reports, and EllaToView.listener hears about the request, grant or
        // denial.
        if (hasCameraPermissions().not()) {
            switchToAccessWaitingMode()

            EllaToView.listener?.onCameraPermissionRequest()
            rxPermissions
                .requestEach(Manifest.permission.CAMERA)
                .subscribe { permission: Permission ->
                    if (permission.granted) {
                        EllaToView.listener?.onCameraPermissionGranted()

                        switchToCameraMode()
                        cameraView?.start()
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        EllaToView.listener?.onCameraPermissionDenied()

                        switchToNoAccessMode()
                    } else {
                        EllaToView.listener?.onCameraPermissionDenied()

                        cameraPermissionBlockedForever = true
                        switchToNoAccessMode()
                    }
                }
        }
    }

    private fun hasCameraPermissions(): Boolean {
        return rxPermissions.isGranted(Manifest.permission.CAMERA)
    }

    private fun switchToCameraMode() {
        cameraIndicatorView?.visibility = View.VISIBLE

        permissionsStub?.visibility = View.GONE

        waitingAccessTextView?.visibility = View.GONE
        enableAccessTextView?.visibility = View.GONE

        statusTextView?.visibility = View.VISIBLE
    }

    /**
     * Shows the outer permission stub with only the waiting text; the inner stub and enable button
     * stay hidden until a denial is reported.
     */
    private fun switchToAccessWaitingMode() {
        cameraIndicatorView?.visibility = View.INVISIBLE

        permissionsStub?.visibility = View.VISIBLE
        innerPermissionsStub?.visibility = View.GONE

        waitingAccessTextView?.visibility = View.VISIBLE
        enableAccessTextView?.visibility = View.GONE

        statusTextView?.visibility = View.INVISIBLE
    }

    /**
     * Denied state: the inner stub and enable-access button appear, while the camera indicator and
     * status stay invisible rather than gone.
     */
    private fun switchToNoAccessMode() {
        cameraIndicatorView?.visibility = View.INVISIBLE

        permissionsStub?.visibility = View.VISIBLE
        innerPermissionsStub?.visibility = View.VISIBLE

        waitingAccessTextView?.visibility = View.GONE
        enableAccessTextView?.visibility = View.VISIBLE

        statusTextView?.visibility = View.INVISIBLE
    }

    /**
     * Runs when a bitmap arrives: detection is turned off and the camera container fades and
     * shrinks to nothing. The listener is cleared so a restore listener left by hideProgress
     * cannot re-enable detection when this animation ends.
     */
    fun showProgress() {
        faceDetectionEnabled = false

        cameraIndicatorView?.animateSmallSmall(true)

        cameraContainer?.animate()
            ?.setInterpolator(CameraIndicatorView.animationInterpolator)
            ?.setDuration(CameraIndicatorView.animationDuration)
            ?.alpha(0F)
            ?.scaleX(0F)
            ?.scaleY(0F)
            ?.setListener(null)
            ?.start()
    }

    /**
     * Restores the camera after an empty capture or failed upload: clears the status, returns the
     * indicator to its small state and grows the container back. Detection stays off until the
     * animation ends, so face updates during it are ignored.
     */
    fun hideProgress() {
        faceDetectionEnabled = false

        setStatus(0)
        cameraIndicatorView?.animateFullSmall(false)

        cameraContainer?.animate()
            ?.setInterpolator(CameraIndicatorView.animationInterpolator)
            ?.setDuration(CameraIndicatorView.animationDuration)
            ?.alpha(1F)
            ?.scaleX(1F)
            ?.scaleY(1F)
            ?.setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    faceDetectionEnabled = true
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
            ?.start()
    }

    /**
     * Screen width in pixels, never below 1080: a 720 px screen gives 1080, a 1440 px screen gives
     * 1440.
     */
    private fun cameraSize(): Int {
        return maxOf(Resources.getSystem().displayMetrics.widthPixels, 1080)
    }

    private fun maxPhotoSize(): Int {
        return 1920
    }
    private fun maxPreviewSize(): Int {
        return 800
    }

    private fun takePhotoDelayed() {
        // The hasMessages check keeps at most one pending shot, so repeated good frames do not
        // push the deadline back.
        if (uiHandler.hasMessages(MSG_PHOTO_TAKE).not()) {
            uiHandler.sendMessageDelayed(Message.obtain(uiHandler, MSG_PHOTO_TAKE), 2000L)
        }
    }

    private fun cancelTakePhoto() {
        uiHandler.removeMessages(MSG_PHOTO_TAKE)
    }

    private fun handleBitmap(bitmap: Bitmap?) {
        // A null bitmap leaves nothing to upload, so the camera view is restored at once.
        if (bitmap == null) {
            hideProgress()
        } else {
            // Detection stops and a queued shot is dropped before the upload so no second photo is
            // taken while one is being analyzed.
            cancelTakePhoto()
            showProgress()

            handlePhoto(Single.just(bitmap))
        }
    }

    private fun handlePhoto(bitmapSingle: Single<Bitmap>?) {
        if (bitmapSingle == null) {
            hideProgress()
        } else {
            setStatus(R.string.sf_camera_analyzing_photo)

            // Maps the bitmap to the server response on the io scheduler, then returns to the main
            // thread to deliver the result.
            val uploadPhotoFunction = NetworkClient.uploadPhotoMap(this)
            compositeDisposable.add(
                bitmapSingle.subscribeOn(Schedulers.io())
                    .map(uploadPhotoFunction)
                    .map { response -> Pair(response.layers, response.stickers) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            // The caller receives the response's layers and stickers as extras
                            // together with RESULT_OK.
                            val data = Intent()
                            data.putExtra("layers", it.first)
                            data.putExtra("stickers", it.second)
                            setResult(RESULT_OK, data)

                            finish()
                        },
                        {
                            // On failure the user stays on the camera; hideProgress re-enables
                            // detection after its animation so a new shot can be taken.
                            Toast.makeText(this, R.string.sf_photo_upload_error, Toast.LENGTH_SHORT).show()

                            hideProgress()
                        }
                    )
            )
        }
    }

    /**
     * A resource id of 0 clears the text without touching the colour; any other id sets the colour
     * first, black unless one is given.
     */
    private fun setStatus(@StringRes textRes: Int, @ColorInt color: Int = Color.BLACK) {
        if (textRes == 0) {
            statusTextView?.text = null
        } else {
            statusTextView?.setTextColor(color)
            statusTextView?.setText(textRes)
        }
    }
}
