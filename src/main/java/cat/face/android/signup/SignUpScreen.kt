/*
 * Keeps the three pages as stacked children, and showPage leaves one of them visible. The entered
 * name, avatar and bio are stored on the presenter rather than in the pages. Listeners set in init
 * route each page's event to the presenter or to showPage, and the presenter answers through
 * onSignUpSuccess or onSignUpFailure.
 */
package cat.face.android.signup

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import cat.face.android.R
import cat.face.android.main.MainView
import cat.face.android.util.Toasts
import cat.face.screen.mvp.BaseMvpScreen

/**
 * Sign-up: the name, the avatar and the bio pages in turn; the bio page's Done creates the
 * account, then the main view replaces this screen. Back goes to the previous page.
 */
@SuppressLint("ViewConstructor")
class SignUpScreen(context: Context, args: Bundle) : BaseMvpScreen<SignUpContract.Presenter>(context, args), SignUpContract.View {

    private val namePage = SignUpNamePage(context)
    private val avatarPage = SignUpAvatarPage(context)
    private val bioPage = SignUpBioPage(context)
    private val pages = listOf(namePage, avatarPage, bioPage)
    /**
     * Index of the visible page in pages; onBackPressed steps it down by one.
     */
    private var page = 0

    init {
        presenter = SignUpPresenter(this)
        pages.forEach { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

        namePage.onNameEnterListener = {
            presenter?.name = it
            namePage.hideKeyboard()
            showPage(1)
        }
        avatarPage.onAvatarSelectedListener = { presenter?.avatar = it }
        // Lets the avatar page start the picker from this screen; its result returns through
        // onActivityResult below.
        avatarPage.activityResultStarter = { intent, requestCode -> startActivityForResult(intent, requestCode) }
        avatarPage.setOnButtonClickListener {
            // Advances only once onAvatarSelectedListener has stored a non-blank avatar; otherwise
            // the page shakes its avatar and stays.
            if (presenter?.avatar.isNullOrBlank()) avatarPage.shakeAvatar() else showPage(2)
        }
        bioPage.onBioEnterListener = {
            presenter?.bio = it
            bioPage.hideKeyboard()
            presenter?.completeSignUp()
        }
        showPage(0)
    }

    private fun showPage(index: Int) {
        page = index
        // GONE, not INVISIBLE, so hidden pages take no layout space.
        pages.forEachIndexed { i, view -> view.visibility = if (i == index) View.VISIBLE else View.GONE }
        // The avatar page, index 1, opens no keyboard.
        when (index) {
            0 -> namePage.openKeyboard()
            2 -> bioPage.openKeyboard()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is handed on without checking requestCode.
        avatarPage.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed(): Boolean {
        // On the name page, Back is left unhandled here.
        if (page == 0) return false
        showPage(page - 1)
        return true
    }

    override fun onSignUpSuccess() {
        setRootScreen(true, MainView::class.java)
    }

    override fun onSignUpFailure() {
        Toasts.show(R.string.signup_failure)
    }
}
