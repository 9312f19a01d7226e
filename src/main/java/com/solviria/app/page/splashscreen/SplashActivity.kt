package com.solviria.app.page.splashscreen

import android.view.View
import app.binding3.SplashBinding
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.data.repository.upgrade.INoUpgradeDialog

/**
 * The launcher. Shows the splash background (theme AppSplash) while [SplashViewModel] waits for the
 * app container to finish initializing, then moves on to the guide or the home page.
 */
class SplashActivity : BaseVMActivity<SplashBinding, SplashViewModel>(R.layout.activity_splash), INoUpgradeDialog {

    // Variable id the splash binding takes its view model under.
    override fun getBindingVariableId(): Int = 69

    override fun isImmersiveMode(): Boolean = true

    override fun isTransparentStatusBar(): Boolean = true

    override fun initViews() {
        titleBar.visibility = View.GONE
    }

    override fun setupListeners() {
    }

    // Back does nothing while the splash is routing.
    override fun isBackIntercepted(): Boolean = true
}
