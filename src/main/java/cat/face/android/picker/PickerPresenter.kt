package cat.face.android.picker

import android.Manifest
import android.graphics.BitmapFactory
import android.net.Uri
import cat.face.android.util.ImageTranscoder
import cat.face.dataset.ListDataSet
import cat.face.mediastore.MediaStoreAlbum
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Camera and gallery need the camera and storage permissions; without them the view shows its
 * no-access stub. A shot or a gallery image opens the preview, whose file is the picker's result.
 */
class PickerPresenter(private val view: PickerContract.View, private val rxPermissions: RxPermissions, mode: Int)
    : PickerContract.Presenter {

    private val dataSet = ListDataSet<MediaStoreAlbum>()
    private val disposables = CompositeDisposable()
    private var granted = false

    init {
        requestPermissions()
    }

    override fun requestPermissions() {
        disposables.add(rxPermissions.requestEach(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                .toList()
                .subscribe { answers -> onPermissions(answers.all { it.granted }) })
    }

    private fun onPermissions(allGranted: Boolean) {
        // The permission dialog may have reset the system bars.
        view.ensureFullScreen()
        if (!allGranted) {
            view.showPermissionsStub()
            return
        }
        granted = true
        view.hidePermissionsStub()
        view.cameraStart()
        view.setAdapter(PickerPagerAdapter(dataSet) { entry -> entry?.let { view.openPreview(it.uri, false) } }, dataSet)
        disposables.add(Observable.fromCallable { MediaStoreAlbum.query(view.context()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ albums ->
                    dataSet.setItems(albums)
                    view.setHasGalleryPhotos(albums.isNotEmpty())
                }, { }))
    }

    /**
     * Crops the shot to what the preview showed (the view's aspect ratio, turned for a landscape
     * picture; mirrored for the front camera) and writes it as a JPEG file. A picture that does
     * not decode is dropped.
     */
    override fun onPhotoReady(jpeg: ByteArray, isFrontalCamera: Boolean, albumOrientation: Boolean, aspectRatio: Float) {
        disposables.add(Observable.fromCallable {
            val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: throw IllegalStateException("Can't decode the picture")
            val cropped = ImageTranscoder.centerCropBitmap(bitmap, if (albumOrientation) 1 / aspectRatio else aspectRatio, isFrontalCamera)!!
            ImageTranscoder.compressBitmap(cropped, JPEG_QUALITY).first
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.openPreview(Uri.fromFile(it), true) }, { }))
    }

    override fun onStart() {
        if (granted) view.cameraStart()
    }

    override fun onStop() {
        view.cameraStop()
    }

    override fun onDestroy() {
        disposables.dispose()
    }

    companion object {
        private const val JPEG_QUALITY = 90
    }
}
