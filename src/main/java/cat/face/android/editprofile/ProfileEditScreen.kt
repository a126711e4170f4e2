/*
 * Lets the user edit a profile's name, bio and avatar layers and hands the saved values back as a
 * screen result. Arguments built by the companion's helpers are read in onCreate, stored on the
 * presenter, and shown in the inputs and avatar view. Save copies the current inputs to the
 * presenter and calls completeProfileEdit only when both a name and layers exist. The presenter
 * then calls onSaveSuccess or onSaveFailure, and camera and editor results are routed back to the
 * avatar view by request code.
 */
package cat.face.android.editprofile

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowInsets
import android.widget.ScrollView
import android.widget.TextView
import cat.face.android.R
import cat.face.android.model.User
import cat.face.android.util.Toasts
import cat.face.android.util.ViewBouncer
import cat.face.core.util.KeyboardUtils
import cat.face.screen.mvp.BaseMvpScreen
import cat.face.ui.DimenUtils
import cat.face.ui.FaceCatInputView
import cat.face.ui.FaceCatToolbar
import io.ellato.sdk.EllaToView

@SuppressLint("ViewConstructor")
open class ProfileEditScreen(context: Context, args: Bundle)
  : BaseMvpScreen<EditProfileContract.Presenter>(context, args),
  EditProfileContract.View {
  private var toolbar: FaceCatToolbar? = null
  private var scrollView: ScrollView? = null

  /**
   * Holds the avatar state, which is turned into a layers string on save and rebuilt from the
   * "layers" argument on load.
   */
  private var ellaToView: EllaToView? = null

  private var nameInput: FaceCatInputView? = null

  private var bioInput: FaceCatInputView? = null

  private var bottomButton: TextView? = null

  companion object {
    fun createArguments(user: User): Bundle {
      return buildArguments(user.name, user.layers, user.bio)
    }

    /**
     * The "bio" key is left out when bio is null, so reading it back later yields null rather than
     * an empty string.
     */
    fun buildArguments(name: String, layers: String, bio: String?): Bundle {
      val args = Bundle()
      args.putString("name", name)
      args.putString("layers", layers)
      if (bio != null) {
        args.putString("bio", bio)
      }
      return args
    }
  }

  init {
    presenter = EditProfilePresenter(this)
    LayoutInflater.from(context).inflate(R.layout.view_profile_edit, this, true)
    toolbar = findViewById(R.id.toolbar)
    toolbar?.setNavigationClickListener { close() }
    scrollView = findViewById(R.id.scroll_view)
    ellaToView = findViewById(R.id.ellato_view)
    ellaToView?.setOnStateChangeListener { }
    // These request codes must match the branches in onActivityResult, or the result never reaches
    // the avatar view.
    ellaToView?.setOnCameraIntent { intent ->
      startActivityForResult(intent, 0x20)
    }
    ellaToView?.setOnEditorIntent { intent ->
      startActivityForResult(intent, 0x21)
    }
    nameInput = findViewById(R.id.iv_name)
    bioInput = findViewById(R.id.iv_bio)
    bioInput?.inputEditText?.minimumHeight = DimenUtils.dp(92)
    bioInput?.inputEditText?.gravity = Gravity.TOP or Gravity.START
    bottomButton = findViewById(R.id.btn_save_changes)

    // The presenter fields are updated before validation, so they hold the current input even when
    // the save is refused.
    bottomButton?.setOnClickListener {
      KeyboardUtils.hideKeyboard(context)
      val layers = ellaToView?.ellatoState?.toLayers()
      val name = nameInput?.input
      // presenter.name holds the name text and presenter.bio the bio text, as in setInfoFromBundle.
      presenter?.avatar = layers
      presenter?.name = name
      presenter?.bio = bioInput?.input
      // Both checks run on one click. With an empty name and null layers, both views bounce and
      // completeProfileEdit is skipped.
      if (layers == null || name.isNullOrEmpty()) {
        if (name.isNullOrEmpty()) {
          ViewBouncer.bounceView(nameInput!!)
        }
        if (layers == null) {
          ViewBouncer.bounceView(ellaToView!!)
        }
        return@setOnClickListener
      }
      presenter?.completeProfileEdit()

    }
  }

  override fun onCreate() {
    setInfoFromBundle(args)
  }

  override fun onSaveSuccess(name: String, layers: String, bio: String?) {
    // The result is a Triple in the order name, layers, bio, with bio possibly null.
    setResult(Triple(name, layers, bio))
    close()
  }

  override fun onSaveFailure() {
    Toasts.show(R.string.network_error)
  }

  override fun dispatchApplyWindowInsets(insets: WindowInsets): WindowInsets {
    // A bottom inset above 100dp scrolls the content down. The scroll is posted, so it runs after
    // this inset dispatch returns.
    if (insets.systemWindowInsetBottom > DimenUtils.dp(100)) {
      uiHandler.post { scrollView?.scrollBy(0, 2000) }
    }
    return super.dispatchApplyWindowInsets(insets)
  }

  fun setInfoFromBundle(args: Bundle?) {
    // A null bundle leaves the presenter and inputs untouched.
    if (args != null) {
      presenter?.name = args.getString("name")
      presenter?.avatar = args.getString("layers")
      presenter?.bio = args.getString("bio")

      nameInput?.input = presenter?.name
      bioInput?.input = presenter?.bio
      ellaToView?.ellatoState = EllaToView.EllatoState.fromLayers(presenter?.avatar)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
    // Any other request code, or a result that is not RESULT_OK, is ignored.
    if (resultCode == Activity.RESULT_OK && requestCode == 0x20) {
      ellaToView?.handleCameraResult(result)
    } else if (resultCode == Activity.RESULT_OK && requestCode == 0x21) {
      ellaToView?.handleEditorResult(result)
    }
  }
}
