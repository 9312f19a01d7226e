/*
 * Reads the search Params from the launching intent, hands them to AdvanceSearchViewModel and
 * leaves it to decide which fragment fills the fragment container. Callers start this page through
 * createRoute, which puts the Params in the bundle under the key "params" and sets the slide-up
 * enter animation. The finish override plays the matching slide-down exit.
 */
package com.solviria.app.page.search.advance

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.core.os.bundleOf
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.utils.SystemBarsUtils
import app.binding3.AdvanceSearchBindingBase as ActivityAdvanceSearchBinding
import app.log.ReaderLogger
import app.image.source.NavigationUiState

/**
 * AdvanceSearchActivity
 *
 * Searches for the book given in [Params] and shows the loading page, the matched book's details,
 * or the list of books that did not match.
 */
class AdvanceSearchActivity : BaseVMActivity<ActivityAdvanceSearchBinding, AdvanceSearchViewModel>
    (R.layout.activity_advance_search) {

    /**
     * Carries the book being searched for from the caller to this page, so it must be Parcelable
     * to travel in the intent bundle.
     */
    data class Params(
        val aiSearchBookNativeUUID: String,
        val title: String,
        val author: String,
    ) : Parcelable {
        /**
         * Reads the three strings in the same order writeToParcel writes them; the !! throws if
         * any of them was written as null.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
        )

        /**
         * Write order must stay in step with the Parcel constructor above, or the fields come back
         * swapped.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(aiSearchBookNativeUUID)
            dest.writeString(title)
            dest.writeString(author)
        }
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Parcelable lookups find this object through the CREATOR name, so the companion must keep
         * it.
         */
        companion object CREATOR : Parcelable.Creator<Params> {
            override fun createFromParcel(parcel: Parcel): Params {
                return Params(parcel)
            }
             override fun newArray(size: Int): Array<Params?> {
               return arrayOfNulls(size)
           }
        }
    }

    companion object {

        /**
         * The "params" key here must match the key setupListeners reads back.
         */
        fun createRoute(params: Params): NavigationUiState {
            return NavigationUiState(
                activityClass = AdvanceSearchActivity::class.java,
                bundle = bundleOf("params" to params),
                enterAnim = R.anim.anim_translate_from_bottom_to_top_in,
                exitAnim = 0,
            )
        }

    }

    // Data binding variable id
    override fun getBindingVariableId(): Int = 6

    override fun setupListeners() {
        // Loading starts here rather than in initViews, so the view model gets its params once the
        // page is set up.
        val params = intent.extras?.getParcelable<AdvanceSearchActivity.Params>("params")

        // Without params there is nothing to search for, so the page closes instead of showing an
        // empty loading screen.
        if (params == null) {
            ReaderLogger.error(logTag, "initVMData: params is null")
            finish()
            return
        }

        // Load the page data for the received params
        viewModel.loadPageData(params)
    }

    override fun isImmersiveMode(): Boolean  = true

    override fun getFragmentContainerId(): Int {
        return R.id.fragmentContainerView
    }

    /**
     * The exit animation is set after super.finish() so that every way of closing this page slides
     * it out downward.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.anim_translate_from_top_to_bottom_out)
    }

    override fun initViews() {
        // TitleBar not used on this page; hide it
        titleBar.visibility = View.GONE
        // The title bar is hidden, so the status bar colour is set directly.
        SystemBarsUtils.setStatusBarColor(this, getStatusBarColor())
    }

}
