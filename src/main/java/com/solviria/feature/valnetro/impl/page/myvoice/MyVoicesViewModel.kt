/*
 * Turns the repository's stream of cloned voices into two state flows for the screen: one UI state
 * per voice, and a count-versus-limit description. It also sends the add and clone clicks into the
 * service's clone-method dialog and records analytics. Both flows are started eagerly in
 * viewModelScope, and each subscribes to observeCloneVoices on its own. Item states come from a
 * mapper built over an action handler, which calls back onVoiceUpdated when a delete is confirmed.
 * Property initializers run in textual order before the trailing init block, so the flows are
 * already collecting when recording is stopped.
 */
package com.solviria.feature.valnetro.impl.page.myvoice

import analytics.AnalyticsManager
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import app.reader.clone.CloneVoiceCountUiState
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.utils.NightModeHelper
import com.solviria.feature.valnetro.api.ValneTroParams
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.api.model.MyVoiceItemUiState
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroDataSource
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import app.log.ReaderLogger
import app.service.locator.ServiceLocator
import app.valnetro.myvoice.MyVoiceItemActionDelegateParams
import app.valnetro.myvoice.MyVoiceItemUiStateMapper
import app.valnetro.myvoice.ValneTroService
import app.myvoice.analytics.MyVoiceAnalytics

class MyVoicesViewModel(
    private val appContext: Context,
    private val valneTroRepository: ValneTroDataSource
) : BaseViewModel() {
    /**
     * Night mode is read once, at construction, so a later theme change does not reach the
     * handler.
     */
    private val actionHandler =
        MyVoiceItemActionHandler(
            appContext = appContext,
            params = MyVoiceItemActionDelegateParams(
                baseViewModel = this,
                isNightMode = NightModeHelper.isDarkModeEnabled(appContext),
                onConfirmDeleteVoice = this::onVoiceUpdated
            ),
            valneTroRepository = valneTroRepository
        )
    /**
     * Must stay below actionHandler. Kotlin initializes properties in order, so moving it up would
     * hand the mapper an unset handler.
     */
    private val itemPresenter = MyVoiceItemUiStateMapper(actionHandler)

    /**
     * Each emission re-maps the whole voice list. Until the first emission the value is an empty
     * list.
     */
    private val voicesUiState: StateFlow<List<MyVoiceItemUiState>> = 
        valneTroRepository.observeCloneVoices()
            .map { voices -> 
                voices.map { voice -> itemPresenter.createUiState(voice) }
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The limit is fetched from the service on every emission, not cached.
     */
    private val cloneCountUiState: StateFlow<CloneVoiceCountUiState> = 
        valneTroRepository.observeCloneVoices()
            .map { voices ->
                val maxCloneVoiceCount = ServiceLocator.getService(ValneTroService::class.java).getCloneLimit()
                ReaderLogger.debug(tag, "cloneVoiceCountUiStateFlow: maxCloneVoiceCount=${maxCloneVoiceCount}")
                // Int.MAX_VALUE stands for no limit
                val hasCountLimitation: Boolean = maxCloneVoiceCount != Int.MAX_VALUE
                // For example, 3 voices with a limit of 5 give "(3/5)" and show = true. A limit of
                // Int.MAX_VALUE gives "" and show = false.
                val countDesc = if (hasCountLimitation) "(${voices.size}/${maxCloneVoiceCount})" else ""
                CloneVoiceCountUiState(
                    show = hasCountLimitation,
                    countDesc = countDesc,
                )
            }
            .stateIn(
                viewModelScope, SharingStarted.Eagerly, CloneVoiceCountUiState()
            )

    /**
     * Exposes the flows read-only to the activity.
     */
    val voicesState: StateFlow<List<MyVoiceItemUiState>> get() = voicesUiState
    val cloneCountState: StateFlow<CloneVoiceCountUiState> get() = cloneCountUiState

    /**
     * Only reports the delete confirmation, with the voice's status, to analytics.
     */
    private fun onVoiceUpdated(voice: CloneVoice) {
        AnalyticsManager.getTypedService(MyVoiceAnalytics::class.java).onDeleteVoiceConfirm(voice.status)
    }

    /**
     * appContext decides the theme, while the caller's context and lifecycle owner host the
     * dialog. Reaching the clone limit calls onFlowFinished.
     */
    private fun startAddVoiceFlow(lifecycleOwner: LifecycleOwner, context: Context) {
        ServiceLocator.getService(ValneTroService::class.java)
            .showCloneMethodSelectDialog(
                lifecycleOwner = lifecycleOwner,
                context = context,
                params = ValneTroParams(
                    isNightMode = NightModeHelper.isDarkModeEnabled(appContext)
                ),
                onCloneVoiceLimit = this::onFlowFinished
            )
    }

    /**
     * Reports that the voice limit was reached.
     */
    private fun onFlowFinished() {
        AnalyticsManager.getTypedService(MyVoiceAnalytics::class.java).onVoiceLimitReached()
    }

    fun onAddVoicesClicked(lifecycleOwner: LifecycleOwner, context: Context) {
        ReaderLogger.info(tag, "onClickAddVoicesBtn")
        AnalyticsManager.getTypedService(MyVoiceAnalytics::class.java).onCreateVoiceClick()
        startAddVoiceFlow(lifecycleOwner, context)
    }

    /**
     * Same logging pattern, same analytics event and same flow as onAddVoicesClicked. Only the log
     * text differs.
     */
    fun onCloneVoicesClicked(lifecycleOwner: LifecycleOwner, context: Context) {
        ReaderLogger.info(tag, "onClickCloneVoicesBtn")
        AnalyticsManager.getTypedService(MyVoiceAnalytics::class.java).onCreateVoiceClick()
        startAddVoiceFlow(lifecycleOwner, context)
    }

    init {
        ReaderLogger.info(tag, "init")
        AnalyticsManager.getTypedService(MyVoiceAnalytics::class.java).onPageShown()
        // Runs every time the view model is created, after both flows have started.
        valneTroRepository.stopRecording()
    }
}
