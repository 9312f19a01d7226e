/*
 * Wires voice-cloning data sources, the repository and an audio file manager from the injected
 * dependencies on first use, then hands them to view model factories, item action handlers and
 * activity launches. Two mutable flows hold the shared state: a clone-in-progress flag and a set
 * of selected voice ids. Each is combined with a repository stream into an eagerly shared
 * StateFlow. The clone-method entry point checks that flag and the clone limit, may show a usage
 * notice first, and keeps the flag set only while one of its dialogs is open.
 */
package com.solviria.feature.valnetro.impl

import android.content.Context
import analytics.AnalyticsManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.image.source.NavigationLauncher
import app.log.ReaderLogger
import app.valnetro.analytics.ValneTroAnalytics
import app.valnetro.myvoice.MyVoiceItemActionDelegateParams
import app.valnetro.myvoice.ValneTroService
import app.valnetro.myvoice.MyVoiceItemActionDelegate
import com.solviria.app.core.base.app.BaseApp
import com.solviria.feature.valnetro.api.ValneTroParams
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.data.datasource.local.db.ValneTroDatabaseSource
import com.solviria.feature.valnetro.impl.data.datasource.local.clone.ValneTroSampleSource
import com.solviria.feature.valnetro.impl.data.datasource.remote.clone.ValneTroApiSource
import com.solviria.feature.valnetro.impl.data.preference.ValneTroPreference
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroRepository
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowActivity
import com.solviria.feature.valnetro.impl.page.myvoice.MyVoiceItemActionHandler
import com.solviria.feature.valnetro.impl.page.myvoice.MyVoicesActivity
import com.solviria.mid.mediaprocessor.LiTrMediaProcessor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import audio.AudioFileManager
import audio.AudioFileManagerImpl
import valnetro.factory.ValneTroViewModelFactory
import dialog.CloneLimitDialog
import dialog.CloneMethodDialog
import dialog.CloneNoticeDialog

internal class ValneTroServiceImpl(private val deps: ValneTroServiceDependencies) : ValneTroService {

	companion object {
		private const val TAG = "ValneTroServiceImpl"
	}

	/**
	 * Runs once per instance, before any lazy member is built, so the media processor is ready
	 * before the repository or clone screens use it.
	 */
	init {
		LiTrMediaProcessor.initialize(deps.appContext)
	}

	private val preference by lazy { ValneTroPreference(deps.preferenceName) }
	/**
	 * SupervisorJob keeps one failed child coroutine from cancelling the other flows shared in
	 * this Main-thread scope.
	 */
	private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main) }
	/**
	 * Set while the notice or method dialog is open; a second dialog request that arrives
	 * meanwhile returns early.
	 */
	private val cloneInProgress = MutableStateFlow(false)
	private val selectedVoiceIds = MutableStateFlow<Set<String>>(emptySet())
	/**
	 * First access builds the repository and starts eager collection in the scope.
	 */
	private val cloneVoiceListFlow by lazy { createCloneVoiceListFlow() }
	private val isInValneTroFlow by lazy { createIsInValneTroFlow() }

	private val audioFileManager by lazy { createAudioFileManager() }
	private val apiSource by lazy { createApiSource() }
	private val databaseSource by lazy { createDatabaseSource() }
	private val repository by lazy { createRepository() }

	private fun createApiSource(): ValneTroApiSource {
		return ValneTroApiSource(deps.retrofitClient)
	}

	private fun createDatabaseSource(): ValneTroDatabaseSource {
		return ValneTroDatabaseSource(deps.getCloneVoiceDao)
	}

	private fun createAudioFileManager(): AudioFileManager {
		return AudioFileManagerImpl(deps.coreDirManager)
	}

	private fun createRepository(): ValneTroRepository {
		return ValneTroRepository(
			appContext = BaseApp.getInstance(),
			applicationScope = scope,
			databaseState = deps.databaseState,
			dirManager = audioFileManager,
			valneTroSampleSource = ValneTroSampleSource(BaseApp.getInstance()),
			fileUploadBus = deps.fileUploadBus,
			valneTroApiSource = apiSource,
			valneTroDatabaseSource = databaseSource,
			canDeleteVoice = deps.canDeleteVoice,
			getWebUrl = deps.getWebUrl
		)
	}

	/**
	 * Enabled-state flow is true if either input is true; for example, flag false and recording
	 * true gives true. It reads false until both upstreams have emitted.
	 */
	private fun createIsInValneTroFlow(): StateFlow<Boolean> {
		return combine(
			cloneInProgress,
			repository.observeRecordingState()
		) { cloneInProgress, isRecording ->
			cloneInProgress || isRecording
		}.stateIn(scope, SharingStarted.Eagerly, false)
	}

	/**
	 * Marks selection without changing order: voices A and B with selected ids {B} give A
	 * unselected and B selected. Reads an empty list until both upstreams emit.
	 */
	private fun createCloneVoiceListFlow(): StateFlow<List<CloneVoice>> {
		return combine(
			repository.observeCloneVoices(),
			selectedVoiceIds
		) { cloneVoices, selectedIds ->
			cloneVoices.map { voice ->
				voice.copy(isSelected = selectedIds.contains(voice.voiceId))
			}
		}.stateIn(scope, SharingStarted.Eagerly, emptyList())
	}

	override fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory {
		return ValneTroViewModelFactory(extra, deps.appContext, repository)
	}

	override fun createActionDelegate(params: MyVoiceItemActionDelegateParams): MyVoiceItemActionDelegate {
		ReaderLogger.info(TAG, "createMyVoiceItemActionDelegate")
		return MyVoiceItemActionHandler(deps.appContext, params, repository)
	}

	/**
	 * Reads the limit from the dependency on each call and converts it to Int.
	 */
	override fun getCloneLimit(): Int {
		return deps.getMaxCloneVoice.invoke().toInt()
	}

	/**
	 * Starts a repository fetch of the voice list; the selected ids are left as they are.
	 */
	override fun clearCloneVoices() {
		ReaderLogger.info(TAG, "fetchCloneVoiceList")
		repository.fetchCloneVoiceList()
	}

	override fun initValneTro(context: Context) {
		ReaderLogger.info(TAG, "launchMyVoicesActivity")
		NavigationLauncher.startActivity(MyVoicesActivity.navigationState(), context)
	}

	override val cloneVoices: StateFlow<List<CloneVoice>>
		get() = cloneVoiceListFlow

	/**
	 * Replaces the whole selection; ids that match no voice have no effect on the list.
	 */
	override fun selectVoices(voiceIds: Set<String>) {
		selectedVoiceIds.value = voiceIds
	}

	override fun observeCloneEnabled(): StateFlow<Boolean> {
		return isInValneTroFlow
	}

	override fun showCloneMethodSelectDialog(
		lifecycleOwner: LifecycleOwner,
		context: Context,
		params: ValneTroParams,
		onCloneVoiceLimit: (() -> Unit)?
	) {

		if (cloneInProgress.value) return

		fun onLimitDialogDismissed() {
			cloneInProgress.value = false
		}

		val maxCount = getCloneLimit()
		ReaderLogger.info(TAG, "showCloneMethodSelectDialog: maxCount=$maxCount")
		// Under the limit, the flag is set before launching, so a repeated tap during the
		// coroutine's first step is ignored.
		if (repository.canCreateCloneVoice(maxCount)) {
			cloneInProgress.value = true
			// UNDISPATCHED runs the body at once in this call, up to its first suspension point.
			lifecycleOwner.lifecycleScope.launch(start = CoroutineStart.UNDISPATCHED) {
				var dialogShown = false
				try {
					// When the notice was already accepted, showCloneMethodData has just stored
					// whether the method dialog opened, and that result is kept here.
					dialogShown = if (preference.hasAcceptedCloneUsageNotice()) {
						showCloneMethodData(lifecycleOwner, context, params)
						cloneInProgress.value
					} else {
						CloneNoticeDialog.show(lifecycleOwner, context) { agreed ->
							if (agreed) {
								// On agreement, saves the acceptance and clears the flag even if
								// saving throws, then opens the method dialog, which sets the flag
								// again.
								lifecycleOwner.lifecycleScope.launch(start = CoroutineStart.UNDISPATCHED) {
									try {
										preference.saveCloneUsageNoticeAccepted()
									} finally {
										cloneInProgress.value = false
									}
									showCloneMethodData(lifecycleOwner, context, params)
								}
							} else {
								// Declining the notice ends the flow with nothing in progress.
								cloneInProgress.value = false
							}
						}
					}
				} finally {
					// The flag stays set only while a dialog is showing
					cloneInProgress.value = dialogShown
				}
			}
		} else {
			// The limit branch never sets the flag; dismissing the limit dialog only clears it.
			// The caller's limit callback runs as soon as the dialog is requested.
			CloneLimitDialog.show(lifecycleOwner, context, maxCount, ::onLimitDialogDismissed)
			onCloneVoiceLimit?.invoke()
		}
	}

	override fun startValneTro(context: Context, params: ValneTroParams) {
		ReaderLogger.info(TAG, "launchCloneFlow: params=$params")
		NavigationLauncher.startActivity(ValneTroFlowActivity.createNavigationState(params), context)
	}

	private fun showCloneMethodData(
		lifecycleOwner: LifecycleOwner,
		context: Context,
		params: ValneTroParams
	) {
		AnalyticsManager.getTypedService(ValneTroAnalytics::class.java).showFileOrRecord()
		// Logs the analytics event, then stores whether the method dialog opened; the dialog's
		// callback clears the flag when it closes.
		cloneInProgress.value = CloneMethodDialog.show(lifecycleOwner, context, params) {
			cloneInProgress.value = false
		}
	}
}
