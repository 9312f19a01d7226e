package com.solviria.app.page.profile

import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import app.binding3.ProfileBinding as ActivityProfileBinding
import app.image.source.NavigationUiState

/**
 * Profile Activity
 *
 * Displays the Profile page.
 */
class ProfileActivity : BaseVMActivity<ActivityProfileBinding, ProfileViewModel>(R.layout.activity_profile) {

    // Data binding variable id
    override fun getBindingVariableId(): Int = 45

    /**
     * Initialize views
     */
    override fun initViews() {
        // Set TitleBar background color
        titleBar.setBackgroundColor(resources.getColor(R.color.profilePage_titleBar_colorSurface))
    }

    /**
     * Setup listeners
     */
    override fun setupListeners() {
    }

    /**
     * The status bar takes the same color as the title bar so the top of the page reads as one
     * band.
     */
    override fun getStatusBarColor(): Int {
        return resources.getColor(R.color.profilePage_titleBar_colorSurface)
    }

    companion object {
        /**
         * Create navigation UI state
         */
        fun createRoute(): NavigationUiState {
            // The route carries no parameters, so the page needs no extras to open.
            return NavigationUiState(ProfileActivity::class.java)
        }
    }

}
