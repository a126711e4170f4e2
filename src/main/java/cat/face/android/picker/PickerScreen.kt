/*
 * Shows a full-screen photo picker that puts a live camera preview above a collapsible bottom
 * sheet of gallery albums, and hands the chosen image back as this screen's result. The
 * constructor inflates the layout and inserts a CameraView behind the panels. It also links the
 * album pager to a horizontal tab strip, so choosing either one moves the other. A PickerPresenter
 * built in onCreate drives the screen through the contract methods: it starts and stops the
 * camera, supplies adapters, toggles the gallery and the permission stub, and opens the preview.
 * onPickerSlide recomputes the offsets of the camera, tabs and shutter from the pager's top edge
 * after each layout, slide and gallery change.
 */
package cat.face.android.picker

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FCBottomSheetBehavior
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import cat.face.android.R
import cat.face.android.picker.preview.PickerPreviewScreen
import cat.face.android.swipe.SwipeToDismissScreen
import cat.face.camera.CameraParameters
import cat.face.camera.CameraView
import cat.face.core.util.DimensUtil
import cat.face.core.util2.setOnTimeoutClickListener
import cat.face.core.util2.runOnPreDraw
import cat.face.core.util2.delay
import cat.face.core.util2.toActivitySafe
import cat.face.dataset.ListDataSet
import cat.face.mediastore.MediaStoreAlbum
import cat.face.screen.BaseScreen
import com.tbruyelle.rxpermissions2.RxPermissions
import java.io.File
import kotlin.math.abs

@SuppressLint("ViewConstructor")
class PickerScreen(context: Context, args: Bundle) : SwipeToDismissScreen<PickerContract.Presenter>(context, args), PickerContract.View {

	private val pickerContainer: CoordinatorLayout
	private val shutterButton: View
	private val pickerViewPager: PickerViewPager
	private val tabsRecyclerView: RecyclerView

	/**
	 * Assigned by initCamera during construction, and onPickerSlide dereferences it with !!.
	 */
	private var cameraView: CameraView? = null

	/**
	 * Makes the album pager itself the bottom sheet, so the pager's top edge is the sheet position
	 * that onPickerSlide follows.
	 */
	private val bottomSheetBehavior: FCBottomSheetBehavior<ViewPager>

	private val permissionStub: ViewStub

	/**
	 * Both stay null until showPermissionsStub makes the stub visible and initPermissions looks
	 * them up.
	 */
	private var permissionView: View? = null
	private var permissionsEnable: View? = null


	init {
		LayoutInflater.from(context).inflate(R.layout.screen_picker, container, true)

		fitsSystemWindows = false

		// Swipe-to-dismiss is limited to the DIR_DOWN direction.
		allowDirection = DIR_DOWN

		pickerContainer = findViewById(R.id.picker_container)

		shutterButton = findViewById(R.id.shutter)
		// Must run after pickerContainer and shutterButton are assigned, because initCamera adds
		// the preview to the container and wires the shutter.
		initCamera()

		pickerViewPager = findViewById(R.id.vp_picker)
		pickerViewPager.offscreenPageLimit = 1
		pickerViewPager.pageMargin = DimensUtil.dpToPx(10)
		pickerViewPager.setCornersRadius(resources.getDimension(R.dimen.picker_corner_radius))

		tabsRecyclerView = findViewById(R.id.rv_albums)
		tabsRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

		pickerViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
			override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

			// Keeps the tab highlight and the tab scroll position in step with pager swipes.
			override fun onPageSelected(position: Int) {
				(tabsRecyclerView.adapter as AlbumTabsAdapter?)?.selectPosition(position)
				tabsRecyclerView.smoothScrollToPosition(position)
			}

			override fun onPageScrollStateChanged(state: Int) {}
		})

		bottomSheetBehavior = FCBottomSheetBehavior.from(pickerViewPager)
		initBottomSheet()

		permissionStub = findViewById(R.id.permissions_stub)

		// The gallery starts hidden and undraggable until the presenter reports that photos exist.
		setHasGalleryPhotos(false)
	}

	private fun initBottomSheet() {
		bottomSheetBehavior.enabled = false
		bottomSheetBehavior.isHideable = false
		bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
		// Only the panel height minus the tabs height peeks, because the tabs are translated above
		// the sheet instead of sitting inside it.
		bottomSheetBehavior.peekHeight = (resources.getDimension(R.dimen.picker_bottom_panel_height) - resources.getDimension(R.dimen.picker_tabs_height)).toInt()

		bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
			override fun onSlide(bottomSheet: View, slideOffset: Float) {
				onPickerSlide()
			}

			override fun onStateChanged(bottomSheet: View, newState: Int) {

				// The scrollable child is refreshed only once the sheet comes to rest.
				if (newState != BottomSheetBehavior.STATE_DRAGGING && newState != BottomSheetBehavior.STATE_SETTLING) {
					bottomSheetBehavior.updateScrollableChild()
				}

				// Swipe-to-dismiss is allowed only while the sheet is collapsed, so dragging an
				// expanded sheet never dismisses the screen.
				setEnabled(newState == BottomSheetBehavior.STATE_COLLAPSED)
			}

		})

		pickerViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
			override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

			}

			override fun onPageSelected(position: Int) {

			}

			override fun onPageScrollStateChanged(state: Int) {
				// After a page swipe settles, the sheet picks up the scrolling content of the new
				// page.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					bottomSheetBehavior.updateScrollableChild()
				}
			}
		})
	}

	private fun initPermissions() {
		// These views exist only after the ViewStub has been made visible.
		permissionView = findViewById(R.id.fl_permissions_stub)
		// Empty listener so the stub consumes clicks
		permissionView?.setOnClickListener { }

		permissionsEnable = findViewById(R.id.tv_permissions_enable)
		permissionsEnable?.let {
			it.setOnTimeoutClickListener {presenter?.requestPermissions()}
		}
	}

	private fun initCamera() {
		// The last argument is the preview's width/height ratio, or 0 when there is no camera
		// view; for example, a 1080x1440 preview gives 0.75.
		val parameters = CameraParameters(true, null, false, false, CameraParameters.DEFAULT_PREVIEW_SIZE, CameraParameters.DEFAULT_PICTURE_SIZE, null, { }, null, { jpeg, frontalCamera, albumOrientation ->
			presenter?.onPhotoReady(jpeg, frontalCamera, albumOrientation, cameraView?.let { it.width.toFloat() / it.height } ?: 0F)
		}, null, null)

		// Throws if the context is not backed by an activity.
		val activity = context.toActivitySafe()!!

		cameraView = CameraView(activity, parameters).apply {
			setBackgroundColor(Color.BLACK)
			setCornersRadius(resources.getDimension(R.dimen.picker_corner_radius))
			layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT).apply {
				// The bottom margin keeps the preview's layout clear of the bottom panel.
				bottomMargin = resources.getDimension(R.dimen.picker_bottom_panel_height).toInt()
			}

			// Index 0 places the camera beneath every other child, so the sheet, tabs and shutter
			// draw over it.
			pickerContainer.addView(this, 0)
		}

		shutterButton.setOnTimeoutClickListener {
			cameraView?.takeJpegPhoto()
		}
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		super.onLayout(changed, left, top, right, bottom)
		// The translations depend on measured heights, so they are recomputed after every layout
		// pass.
		onPickerSlide()
	}
	
	override fun openAnimator(from: BaseScreen?, to: BaseScreen): Animator {
		// This 100 ms delay is one of the 100 terms added into TOTAL_OPEN_DELAY.
		return super.openAnimator(from, to).delay(100)
	}

	override fun onCreate() {
		presenter = PickerPresenter(this, RxPermissions(activity!!), args.getInt(ARG_MODE))
	}

	override fun onReset() {
		back()
	}

	override fun setAdapter(adapter: PickerPagerAdapter, dataSet: ListDataSet<MediaStoreAlbum>) {
		pickerViewPager.adapter = adapter
		tabsRecyclerView.adapter = AlbumTabsAdapter(tabsRecyclerView, dataSet) { _, position ->
			pickerViewPager.setCurrentItem(position, abs(position - pickerViewPager.currentItem) <= 1)
		}
	}

	override fun cameraStart() {
		cameraView?.start()
	}

	override fun cameraStop() {
		cameraView?.stop()
	}

	override fun setHasGalleryPhotos(hasPhotos: Boolean) {
		bottomSheetBehavior.enabled = hasPhotos

		if (hasPhotos) {
			pickerViewPager.visibility = View.VISIBLE
			tabsRecyclerView.visibility = View.VISIBLE
		} else {
			pickerViewPager.visibility = View.GONE
			tabsRecyclerView.visibility = View.GONE
		}

		if(tabsRecyclerView.adapter != null) {
			// The tab strip is reset to its first album once the new visibility has been laid out.
			tabsRecyclerView.runOnPreDraw {
				tabsRecyclerView.scrollToPosition(0)
				return@runOnPreDraw false
			}
		}

		pickerViewPager.runOnPreDraw {
			onPickerSlide()
			return@runOnPreDraw false
		}
	}

	override fun showPermissionsStub() {
		// Swipe-to-dismiss stays off while the permission stub covers the screen.
		setEnabled(false)
		permissionStub.visibility = View.VISIBLE
		initPermissions()
	}

	override fun hidePermissionsStub() {
		// Restores the same rule as onStateChanged, re-enabling swipe only when the sheet is
		// collapsed.
		setEnabled(bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED)
		permissionView?.visibility = View.GONE
	}

	override fun openPreview(uri: Uri, fromCamera: Boolean) {
		// Request code 0; the preview's outcome comes back through onResult.
		startOverlayScreenForResult(0, PickerPreviewScreen::class.java, PickerPreviewScreen.createArgs(uri, fromCamera, args.getInt(ARG_MODE, 0)))
	}

	override fun setResultAndClose(file: File) {
		setResult(file)
		dismiss()
	}

	override fun onResult(requestCode: Int, result: Any) {
		// Passes the preview's result on unchanged, using pop where setResultAndClose uses
		// dismiss.
		setResult(result)
		pop()
	}

	private fun onPickerSlide() {

		if (pickerViewPager.visibility == View.VISIBLE) {
			// Stacks the camera above the tabs, which sit directly above the pager. For example,
			// pager top 1500, camera 1200 and tabs 120 give a camera offset of 180 and a tabs
			// offset of 1380.
			cameraView!!.translationY = (pickerViewPager.top - cameraView!!.height - tabsRecyclerView.height).toFloat()
			tabsRecyclerView.translationY = (pickerViewPager.top - tabsRecyclerView.height).toFloat()
			// The shutter sits 10 dp above the tabs.
			shutterButton.translationY = tabsRecyclerView.translationY - DimensUtil.dpToPx(10) - this.shutterButton.height
		} else {
			// Without a gallery the camera keeps its layout position, and the shutter sits 10 dp
			// above its bottom edge.
			cameraView!!.translationY = 0F
			shutterButton.translationY = cameraView!!.height.toFloat() - DimensUtil.dpToPx(10) - this.shutterButton.height
		}
	}

	override fun isFullScreen() = true

	override fun ensureFullScreen() = ensureFlags()

	companion object {

		private const val ARG_MODE = "mode"

		// Adds the base screen animation, this screen's 100 ms open delay, the swipe screen's open
		// animation and another 100 ms.
		val TOTAL_OPEN_DELAY = BaseScreen.getAnimationDuration() + 100 + SwipeToDismissScreen.OPEN_ANIMATION_DURATION + 100

		fun createArgs(mode: Int): Bundle {
			val args = Bundle()
			args.putInt(ARG_MODE, mode)
			return args
		}
	}

}
