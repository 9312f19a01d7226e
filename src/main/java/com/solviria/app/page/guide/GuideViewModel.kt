/*
 * Decides at creation whether the guide must wait for privacy consent, and reports the outcome to
 * GuideActivity through two LiveData event streams. onCreate starts collecting the use case's
 * flow. A true value publishes a show request whose callbacks carry the close and agree behaviour,
 * while a false value only records the guide as seen. Agreeing persists consent, records the guide
 * and then publishes the hide request, in that order. onClickStartReading leaves the guide by
 * posting navigation to HomeActivity followed by a recreate request.
 */
package com.solviria.app.page.guide

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import analytics.AnalyticsManager
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.repository.config.IAppConfigRepository
import com.solviria.app.data.usecase.PrivacyPolicyUseCase
import com.solviria.app.page.home.HomeActivity
import app.guide.GuideEvents
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.links.AppLinksConfig
import app.livedata.Event
import app.log.ReaderLogger
import app.image.source.TextSpec
import app.privacy.dialog.HidePrivacyPolicyDialogUiState
import app.privacy.dialog.ShowPrivacyPolicyDialogUiState

class GuideViewModel(
    private val appConfigRepository: IAppConfigRepository,
    private val privacyPolicyUseCase: PrivacyPolicyUseCase,
    private val appLinksConfig: AppLinksConfig,
) : BaseViewModel() {

    private val _policyEvents = MutableLiveData<Event<ShowPrivacyPolicyDialogUiState>>()

    val policyEvents: LiveData<Event<ShowPrivacyPolicyDialogUiState>> = _policyEvents

    private val _uiState = MutableLiveData<Event<HidePrivacyPolicyDialogUiState>>()

    val uiState: LiveData<Event<HidePrivacyPolicyDialogUiState>> = _uiState

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // The coroutine runs in viewModelScope, so collection ends when the view model is cleared
        // rather than when the activity stops.
        viewModelScope.launch {
            checkAndShowPrivacyPolicyDialog()
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        AnalyticsManager.getTypedService(GuideEvents::class.java).onGuidePageShow()
    }

    private suspend fun checkAndShowPrivacyPolicyDialog() {
        // collectLatest cancels a block that is still running when a newer value arrives, so only
        // the latest decision is acted on.
        privacyPolicyUseCase.shouldShowPrivacyPolicyDialog().collectLatest { shouldShow ->
            ReaderLogger.debug(tag, "checkAndShowPrivacyPolicyDialog: shouldShow=$shouldShow")
            if (shouldShow) {
                showPrivacyPolicyDialog()
            } else {
                // When no dialog is needed, the guide is marked as shown at once, without waiting
                // for any user action.
                appConfigRepository.saveHasShownGuidePage()
            }
        }
    }

    private fun showPrivacyPolicyDialog() {
        ReaderLogger.debug(tag, "showPrivacyPolicyDialog")
        // Assigning .value is synchronous and must happen on the main thread. The agree callback's
        // coroutine also stays on the main dispatcher through viewModelScope.
        _policyEvents.value = Event(
            ShowPrivacyPolicyDialogUiState(
                onClickClose = {
                    AnalyticsManager.getTypedService(GuideEvents::class.java).onSplashRejectPrivacyClick()
                    ReaderLogger.debug(tag, "onClickClose")
                    postRecreateActivity()
                },
                onClickAgree = {
                    AnalyticsManager.getTypedService(GuideEvents::class.java).onSplashAgreePrivacyClick()
                    ReaderLogger.debug(tag, "onClickAgree")
                    viewModelScope.launch {
                        // Hiding comes last, so the dialog is dismissed only after consent and the
                        // guide flag have both been saved. If either suspending call throws, the
                        // dialog stays up.
                        privacyPolicyUseCase.agreePrivacyPolicy()
                        appConfigRepository.saveHasShownGuidePage()
                        hidePrivacyPolicyDialog()
                    }
                },
                content = TextSpec.FromResource(com.solviria.app.resource.R.string.str_privacy_policy_content),
                title = TextSpec.FromResource(com.solviria.app.resource.R.string.str_terms_and_privacy_policy),
                termsOfServiceUrl = appLinksConfig.termOfService,
                privacyPolicyUrl = appLinksConfig.privacyPolicy
            )
        )
    }

    fun hidePrivacyPolicyDialog() {
        ReaderLogger.debug(tag, "hidePrivacyPolicyDialog")
        // A new Event is created on each call, so repeated hides each reach the activity as fresh
        // content.
        _uiState.value = Event(HidePrivacyPolicyDialogUiState())
    }

    fun onClickStartReading() {
        ReaderLogger.info(tag, "onClickStartReading")
        AnalyticsManager.getTypedService(GuideEvents::class.java).onGuideStartClick()
        // Navigation is posted before the recreate request, and both go through BaseViewModel
        // helpers.
        postNavigateActivity(HomeActivity.createRequest())
        postRecreateActivity()
    }

}
