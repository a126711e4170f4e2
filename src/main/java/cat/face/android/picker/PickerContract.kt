/*
 * Defines the MVP contract for the photo picker. The presenter drives the view: it sets the album
 * pager adapter, starts and stops the camera, shows or hides the permissions stub, and opens a
 * preview or returns a result file. The view in turn forwards permission requests and captured
 * JPEG bytes to the presenter.
 */
package cat.face.android.picker

import android.net.Uri
import cat.face.dataset.ListDataSet
import cat.face.mediastore.MediaStoreAlbum
import cat.face.screen.mvp.BaseContract
import java.io.File

interface PickerContract {

    interface View : BaseContract.View<Presenter> {
        fun setAdapter(adapter: PickerPagerAdapter, dataSet: ListDataSet<MediaStoreAlbum>)

        fun setHasGalleryPhotos(hasPhotos: Boolean)

        fun cameraStart()
        fun cameraStop()

        fun openPreview(uri: Uri, fromCamera: Boolean)
        fun setResultAndClose(file: File)

        fun hidePermissionsStub()

        fun showPermissionsStub()

        fun ensureFullScreen()
    }

    interface Presenter : BaseContract.Presenter {
        fun requestPermissions()
        fun onPhotoReady(jpeg: ByteArray, isFrontalCamera: Boolean, albumOrientation: Boolean, aspectRatio: Float)
    }

}
