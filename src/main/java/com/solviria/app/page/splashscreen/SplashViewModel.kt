package com.solviria.app.page.splashscreen

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import app.log.ReaderLogger
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.repository.config.IAppConfigRepository
import com.solviria.app.page.guide.GuideActivity
import com.solviria.app.page.home.HomeActivity
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Launcher logic: waits until the app container reports it is initialized, then opens the guide
 * page on first run (it has not been shown yet) or the home page, and finishes the splash.
 */
class SplashViewModel(
    private val initStateFlow: StateFlow<Boolean>,
    private val appConfigRepository: IAppConfigRepository,
) : BaseViewModel() {

    private var routed = false

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // A recreated splash keeps this ViewModel, so the route is posted only once.
        if (routed) return
        routed = true
        viewModelScope.launch {
            initStateFlow.first { it }
            val hasShownGuide = appConfigRepository.hasShownGuidePage()
            ReaderLogger.debug(tag, "initialized: hasShownGuidePage=$hasShownGuide")
            postNavigateActivity(
                if (hasShownGuide) HomeActivity.createRequest() else GuideActivity.createNavigation()
            )
            // Finishes the splash so back from the next page leaves the app.
            postRecreateActivity()
        }
    }
}
