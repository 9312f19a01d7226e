/*
 * Drives the profile screen by merging user, login, guest-user, note-count, app-version and
 * access-region data into one ProfileUiState flow plus a few LiveData values, and by turning
 * clicks into analytics events, clipboard copies and navigation requests. Construction runs
 * loadPageData, which starts long-lived collectors in viewModelScope. Each collector copies the
 * current state and changes only its own fields, so they never erase each other's work. onResume
 * adds one-shot refreshes for the feedback unread count and the invitation entry, and refreshes
 * the note total on every resume after the first. Several click handlers choose between a member
 * page, a guest login and the login page based on the current login kind.
 */
package com.solviria.app.page.profile

import analytics.AnalyticsManager
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import kotlinx.coroutines.flow.map
import androidx.lifecycle.viewModelScope
import app.links.AppLinksConfig
import channel.ChannelManager
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.IntentUtils
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.model.Result
import com.solviria.app.data.manager.DomainManager
import com.solviria.app.data.model.domain.GuestUserInfo
import com.solviria.app.data.model.domain.LoginInfo
import com.solviria.app.data.model.domain.UserInfo
import com.solviria.app.data.preference.app.IAppPreference
import com.solviria.app.data.repository.config.IAppConfigRepository
import com.solviria.app.data.repository.note.INoteRepository
import com.solviria.app.data.repository.serverconfig.IServerConfigRepository
import com.solviria.app.data.repository.upgrade.IUpgradeRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.data.usecase.NoteUserCase
import com.solviria.app.extensions.withLogin
import com.solviria.app.page.about.AboutActivity
import com.solviria.app.page.browser.BrowserActivity
import com.solviria.app.page.config.ConfigActivity
import com.solviria.app.page.login.LoginActivity
import com.solviria.app.page.note.ReadNoteActivity
import com.solviria.app.page.setting.SettingsActivity
import com.solviria.app.resource.R
import app.ui.binding.ImageResData
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import app.service.locator.ServiceLocator
import app.log.ReaderLogger
import tracking.ProfileTracker
import app.image.source.ImageResource
import app.image.source.NavigationLauncher
import app.image.source.TextSpec
import profile.ui.NoteItemUiState
import profile.ui.ProfileUiState
import app.valnetro.myvoice.ValneTroService

/**
 * appContext is used to resolve TextSpec values, build the nickname and start the share intent.
 */
class ProfileViewModel(
    private val appContext: Context,
    private val userRepository: IUserRepository,
    private val appLinksConfig: AppLinksConfig,
    private val noteRepository: INoteRepository,
    private val noteUserCase: NoteUserCase,
    private val appUpgradeRepository: IUpgradeRepository,
    private val appPreference: IAppPreference,
    private val appConfigRepository: IAppConfigRepository,
    private val serverConfigRepository: IServerConfigRepository
) : BaseViewModel() {
    /**
     * Reads the base class's tag on every access instead of storing a copy.
     */
    private val TAG: String get() = tag


    /**
     * Snapshot emitted by profileInfoFlow and destructured in loadPageData. loginInfo is non-null
     * because the combine falls back to the repository's current value.
     */
    data class ProfileInfo(
        val userInfo: UserInfo?,
        val loginInfo: LoginInfo,
        val guestUserInfo: GuestUserInfo?
    )

    /**
     * Set true at the end of init and cleared by the first onResume, so the note-count refresh
     * that loadPageData already triggered is not repeated at once.
     */
    private var firstResume = false
    /**
     * Holds the in-flight invitation visibility request, so a newer refresh can cancel it and only
     * the latest result writes state.
     */
    private var refreshJob: Job? = null

    /**
     * Any non-success result shows 0, and a negative count is clamped, so a result of -3 also
     * shows 0.
     */
    private fun refreshFeedbackUnreadCount() {
        viewModelScope.launch {
            val unreadCount = when (val result = userRepository.getTicketUnreadCount()) {
                is Result.Success -> result.data.coerceAtLeast(0)
                else -> 0
            }
            // Copying the current value keeps every field written by the other collectors.
            _profileLiveData.value = _profileLiveData.value.copy(feedbackUnreadCount = unreadCount)
        }
    }

    private fun refreshInvitationEntryVisibility() {
        // Cancelling before the reset below stops a stale response from arriving later and
        // overwriting it.
        refreshJob?.cancel()
        // Hides the entry at once, so a guest, a logged-out user or a member with a blank token
        // never sees a previous member's link.
        _profileLiveData.value = _profileLiveData.value.copy(
            showInviteCodeEntry = false,
            inviteCodeUrl = null
        )
        val loginInfo = userRepository.loginInfo
        if (loginInfo.isMemberLogin && loginInfo.userToken.isNotBlank()) {
            refreshJob = viewModelScope.launch {
                val result = userRepository.getInvitationEntryVisibility()
                // Login is read again after the suspend call because the user may have logged out
                // or switched accounts meanwhile. Comparing userId with the snapshot taken before
                // the call detects a switch.
                val latestLoginInfo = userRepository.loginInfo
                // A failed request gives null visibility, which hides the entry.
                val visibility = (result as? Result.Success)?.data
                val url = visibility?.url
                // Only show the entry while the same member is still logged in
                val showEntry = latestLoginInfo.isMemberLogin &&
                    latestLoginInfo.userId == loginInfo.userId &&
                    visibility?.visible == true &&
                    !url.isNullOrBlank()
                _profileLiveData.value = _profileLiveData.value.copy(
                    showInviteCodeEntry = showEntry,
                    inviteCodeUrl = if (showEntry) {
                        url
                    } else {
                        null
                    }
                )
            }
        }
    }

    /**
     * The new total reaches noteEntry through the total-note-count collector in loadPageData, not
     * through a return value.
     */
    private fun refreshTotalNoteCount() {
        ReaderLogger.debug(TAG, "refreshTotalNoteCount")
        noteUserCase.refreshTotalNoteCount()
    }

    /**
     * Rebuilt each time the total note count flow emits.
     */
    private val _noteEntry = MutableLiveData<NoteItemUiState>()
    val noteEntry: LiveData<NoteItemUiState> = _noteEntry

    /**
     * Any logged-in user opens the reading-notes page directly. Otherwise a guest login is tried
     * with the stored or newly generated UUID: success opens the same page, and any other result
     * opens the login page.
     */
    private fun onClickNoteItem() {
        AnalyticsUtil.trackClick("rdify_ainvest_ralravexProfile_functionList_readingNotesEntry")
        val isLoggedIn = userRepository.loginInfo.isLoggedIn
        ReaderLogger.debug(TAG, "onClickNoteItem: isLoggedIn=$isLoggedIn")
        if (isLoggedIn) {
            postNavigateActivity(ReadNoteActivity.getLaunchConfig())
        } else {
            viewModelScope.launch {
                val uuid = appConfigRepository.getOrGenerateUUID()
                when (userRepository.guestLogin(uuid)) {
                    is Result.Success -> {
                        postNavigateActivity(ReadNoteActivity.getLaunchConfig())
                        ReaderLogger.debug(TAG, "guest login success select file from system")
                    }

                    else -> {
                        postNavigateActivity(LoginActivity.getLaunchConfig())
                        ReaderLogger.debug(TAG, "guest login failed goto login page select file")
                    }
                }
            }
        }
    }

    private fun refreshNoteEntry() {
        // Reads the flow's current value rather than an emitted one. A total of 0 hides the count,
        // and 5 shows "5".
        val totalNoteCount = noteRepository.getTotalNoteCountFlow().value.toInt()
        _noteEntry.value = NoteItemUiState(
            showTotalNoteCount = totalNoteCount > 0,
            totalNoteCount = TextSpec.FromString(totalNoteCount.toString()),
            onItemClickAction = { onClickNoteItem() }
        )
    }

    private fun initTotalNoteCount() {
        ReaderLogger.debug("ProfileViewModel", "initTotalNoteCount")
        refreshTotalNoteCount()
    }

    /**
     * Recomputed whenever user info or access region emits. distinctUntilChanged stops repeated
     * identical Booleans, and asLiveData collects only while the LiveData is observed.
     */
    val socialCommunityVisible: LiveData<Boolean> = combine(
        userRepository.userInfoFlow,
        serverConfigRepository.accessRegionFlow
    ) { userInfo, accessRegion ->
        checkSocialCommunityVisible(
            accessRegion = accessRegion,
            isVvip = userInfo?.isVVIP == true
        )
    }.distinctUntilChanged().asLiveData()

    /** The sync, cache and backup rows show for a member login only (the binding reads it as loading). */
    val loading: LiveData<Boolean> = userRepository.loginInfoFlow
        .map { it?.isMemberLogin == true }
        .distinctUntilChanged()
        .asLiveData()

    /**
     * A VVIP user always gets true whatever the region. Anyone else needs the region to be exactly
     * "GLOBAL" and the channel policy to enable the feature, so a non-VVIP user with a null region
     * gets false.
     */
    private fun checkSocialCommunityVisible(
        accessRegion: String?,
        isVvip: Boolean
    ): Boolean {
        if (isVvip) {
            return true
        }
        return accessRegion == "GLOBAL" &&
            ChannelManager.getPolicy().features.socialCommunity
    }

    /**
     * Called once from init. Each launch is a separate collector that lives as long as
     * viewModelScope, so a second call would duplicate every collector.
     */
    private fun loadPageData() {
        ReaderLogger.debug(TAG, "loadPageData")

        viewModelScope.launch {
            // Each login emission re-runs the invitation check, which cancels any check still
            // running.
            userRepository.loginInfoFlow.collect {
                refreshInvitationEntryVisibility()
            }
        }

        viewModelScope.launch {
            profileInfoFlow.collect { (userInfo, loginInfo, guestUserInfo) ->
                ReaderLogger.debug(
                    TAG,
                    "userInfo=$userInfo, loginInfo=$loginInfo, $guestUserInfo"
                )
                // Guests get the guest reader id and members get the user-info reader id. Anyone
                // else, including a member whose user info has not arrived yet, gets an empty id.
                val id = when {
                    loginInfo.isGuestLogin -> {
                        guestUserInfo?.readerId.orEmpty()
                    }

                    loginInfo.isMemberLogin && userInfo != null -> {
                        userInfo.readerId.orEmpty()
                    }

                    else -> {
                        ""
                    }
                }
                // Only a member with loaded user info gets the avatar and nickname. Guests,
                // logged-out users and members still waiting for user info get the sign-in label
                // and login button. Both branches turn showSettingItem on, unlike the initial
                // state.
                if (userInfo != null && loginInfo.isMemberLogin) {
                    _profileLiveData.value = _profileLiveData.value.copy(
                        avatarData = ImageResData(
                            ImageResource.DrawablePath(userInfo.avatar),
                            placeholder = ImageResource.ColorSource(com.solviria.app.core.R.drawable.core_ic_default_placeholder),
                            error = ImageResource.ColorSource(com.solviria.app.core.R.drawable.core_ic_default_error)
                        ),
                        username = TextSpec.FromString(userInfo.getNicknameOrDefault(appContext)),
                        showLoginBtn = false,
                        showId = loginInfo.isLoggedIn,
                        showSettingItem = true,
                        webVersionUrl = TextSpec.FromString(appLinksConfig.webVersionLink),
                        userId = TextSpec.FromFormatResource(R.string.str_id_prefix, id)
                    )
                } else {
                    _profileLiveData.value = _profileLiveData.value.copy(
                        avatarData = ImageResData(
                            ImageResource.DrawablePath(""),
                            placeholder = ImageResource.ColorSource(com.solviria.app.core.R.drawable.core_ic_default_placeholder),
                            error = ImageResource.ColorSource(com.solviria.app.core.R.drawable.core_ic_default_error)
                        ),
                        username = TextSpec.FromResource(R.string.str_sign_in_sign_up),
                        showLoginBtn = true,
                        showId = loginInfo.isLoggedIn,
                        showSettingItem = true,
                        webVersionUrl = TextSpec.FromString(appLinksConfig.webVersionLink),
                        userId = TextSpec.FromFormatResource(R.string.str_id_prefix, id)
                    )
                }
            }
        }

        // Only requests a refresh. The count arrives through the collector launched next.
        initTotalNoteCount()

        viewModelScope.launch {
            // The emitted value is ignored because refreshNoteEntry reads the flow's current value
            // itself.
            noteRepository.getTotalNoteCountFlow().collect {
                refreshNoteEntry()
            }
        }

        viewModelScope.launch {
            // Collection starts only after the version check returns.
            appUpgradeRepository.checkAppVersion()
            appUpgradeRepository.appVersionInfo.collect {
                viewModelScope.launch {
                    // The hint shows only when a higher version exists and that version name is
                    // not yet marked as shown. onClickAbout does the marking. With null version
                    // info, versionName becomes null.
                    val showAppUpgradeHint = if (it?.hasHigherVersion == true) {
                        !appPreference.hasShownAppUpgrade(it.upgradeVersionName)
                    } else false
                    _profileLiveData.value = _profileLiveData.value.copy(
                        showAppUpgradeHint = showAppUpgradeHint,
                        versionName = it?.upgradeVersionName
                    )
                }
            }
        }

        viewModelScope.launch {
            // collectLatest recreates the page on each night-mode change signal.
            appConfigRepository.nightModeChange.collectLatest {
                recreateThisPage()
            }
        }
    }

    /**
     * Initial state has the logged-out look, with the setting item and upgrade hint hidden.
     * loadPageData reads and copies this value during construction.
     */
    private val _profileLiveData = MutableStateFlow(
        ProfileUiState(
            avatarData = ImageResData(
                ImageResource.DrawablePath(""),
                placeholder = ImageResource.ColorSource(com.solviria.app.core.R.drawable.core_ic_default_placeholder),
                error = ImageResource.ColorSource(com.solviria.app.core.R.drawable.core_ic_default_error)
            ),
            username = TextSpec.FromResource(R.string.str_sign_in_sign_up),
            showLoginBtn = true,
            showId = false,
            showSettingItem = false,
            webVersionUrl = TextSpec.FromString(appLinksConfig.webVersionLink),
            showAppUpgradeHint = false,
            versionName = ""
        )
    )

    /**
     * The LiveData value can stay null until an observer is active, which is why onClickUserId
     * uses safe calls.
     */
    val profileLiveData: LiveData<ProfileUiState> = _profileLiveData.asLiveData()

    /**
     * combine emits only after all three flows have emitted at least once. A null loginInfo is
     * replaced by the repository's current login info.
     */
    private val profileInfoFlow = combine(
        userRepository.userInfoFlow,
        userRepository.loginInfoFlow,
        userRepository.guestUserInfoFlow
    ) { userInfo, loginInfo, guestUserInfo ->
        ProfileInfo(userInfo, loginInfo ?: userRepository.loginInfo, guestUserInfo)
    }

    /**
     * Must stay below the declarations of _profileLiveData and profileInfoFlow, because property
     * initializers and init blocks run in declaration order and loadPageData uses both.
     */
    init {
        loadPageData()

        // Lets onResume() skip refreshing the note count on the first pass
        firstResume = true
    }


    fun onClickSettings() {
        ReaderLogger.info(TAG, "onClickSettings")
        AnalyticsUtil
            .trackClick("rdify_ainvest_ralravexProfile_functionList_settingsEntry")
        postNavigateActivity(ConfigActivity.getPageInfo())
    }

    /**
     * The share text is the configured app share link, sent through a system share intent started
     * from appContext.
     */
    fun onClickShareApp() {
        val shareLink = appLinksConfig.appShareLink
        ReaderLogger.info(TAG, "onClickShareApp: appShareLink=$shareLink")
        AnalyticsManager.getTypedService(ProfileTracker::class.java).trackShareClick()
        AnalyticsUtil
            .trackClick("rdify_ainvest_ralravexProfile_functionList_shareBtn")
        appContext.startActivity(IntentUtils.getShareTextIntent(shareLink))
    }

    fun onClickUserId() {
        // Copies the resolved, prefixed id text. If the LiveData has no value yet, content is
        // null.
        val content = profileLiveData.value?.userId?.resolve(appContext)
        ReaderLogger.info(TAG, "onClickUserId:$content")
        ClipboardUtils.copyText(content)
        showToastResource(2131821493)
    }

    /**
     * Analytics and the two refreshes run on every resume. The note count is skipped only on the
     * first resume, since init already requested it.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        AnalyticsManager.getTypedService(ProfileTracker::class.java).trackResume()
        AnalyticsUtil.trackShow("rdify_ainvest_ralravexProfile")
        refreshFeedbackUnreadCount()
        refreshInvitationEntryVisibility()
        if (firstResume) {
            firstResume = false
            return
        }
        refreshTotalNoteCount()
    }

    fun onClickAbout() {
        ReaderLogger.info(TAG, "onClickAbout")
        AnalyticsUtil
            .trackClick("rdify_ainvest_ralravexProfile_functionList_about")
        // While the upgrade hint is visible, its version is saved as shown and the hint is
        // cleared, so it won't come back for that version. Navigation is posted without waiting
        // for this coroutine.
        if (_profileLiveData.value.showAppUpgradeHint) {
            viewModelScope.launch {
                _profileLiveData.value.versionName?.let {
                    appPreference.saveShownAppUpgrade(it, true)
                }
                _profileLiveData.value =
                    _profileLiveData.value.copy(showAppUpgradeHint = false)
            }
        }
        postNavigateActivity(AboutActivity.navigationState())
    }

    fun onClickAvatar() {
        ReaderLogger.info(TAG, "onClickAvatar")
        // Members go to settings. Guests and logged-out users go to the login page, each with its
        // own tracking event.
        if (userRepository.loginInfo.isMemberLogin) {
            val intent = SettingsActivity.createRouteConfig()
            postNavigateActivity(intent)
            AnalyticsManager.getTypedService(ProfileTracker::class.java).trackAvatarSettingsClick()
        } else {
            val intent = LoginActivity.getLaunchConfig()
            postNavigateActivity(intent)
            AnalyticsManager.getTypedService(ProfileTracker::class.java).trackAvatarLoginClick()
        }
    }

    fun onClickCommunity(context: Context, type: String) {
        // The three social types use the same rule as socialCommunityVisible, read from the
        // current region value and user info, and return silently when it fails. Any other type
        // string always opens the page.
        if (type in listOf("discord", "telegram", "whatsapp") &&
            !checkSocialCommunityVisible(
                accessRegion = serverConfigRepository.accessRegionFlow.value,
                isVvip = userRepository.userInfo?.isVVIP == true
            )
        ) {
            return
        }
        val url = DomainManager.baseUrl + "/activity/check-in/community?type=$type&immersive=1"
        ReaderLogger.info(TAG, "onClickCommunity type = $type, url = $url")
        // Starts the activity with the caller's context through NavigationLauncher instead of
        // posting a navigation request.
        NavigationLauncher.startActivity(BrowserActivity.buildIntent(url), context)
    }

    fun onClickCopyWebVersion() {
        ReaderLogger.info(TAG, "onClickCopyWebVersion")
        AnalyticsUtil.trackClick("rdify_ainvest_ralravexProfile_webAppArea_webUrlCopy")
        // Copies the same link the state always holds, the configured web-version link.
        val content = _profileLiveData.value.webVersionUrl.resolve(appContext)
        ClipboardUtils.copyText(content)
        showToastResource(2131821493)
    }

    fun onClickWebUrl() {
        // Does nothing unless refreshInvitationEntryVisibility stored a URL, which it does only
        // when the entry is shown.
        val inviteCodeUrl = _profileLiveData.value.inviteCodeUrl ?: return
        postNavigateActivity(BrowserActivity.buildIntent(inviteCodeUrl))
    }

    fun onClickFeedBack() {
        val url = userFeedbackUrl
        ReaderLogger.info(TAG, "onClickFeedBack url = $url")
        AnalyticsUtil.trackClick("rdify_ainvest_ralravexProfile_functionList_userFeedback")
        postNavigateActivity(
            BrowserActivity.buildIntent(
                url = url,
            )
        )
    }

    fun onClickInviteFriends() {
        val loginInfo = userRepository.loginInfo
        // Same member-and-token condition as the invitation visibility check. Anyone who fails it
        // is sent to the login page.
        if (loginInfo.isMemberLogin && loginInfo.userToken.isNotBlank()) {
            // Trimming trailing slashes means a base URL ending in "/" does not produce a double
            // slash before the path.
            val url = DomainManager.baseUrl.trimEnd('/') +
                "/activity/check-in/inviteFriends?immersive=1"
            postNavigateActivity(BrowserActivity.buildIntent(url))
        } else {
            postNavigateActivity(LoginActivity.getLaunchConfig())
        }
    }

    fun onClickMyBadge(context: Context) {
        val url = DomainManager.baseUrl + "/activity/check-in/badge?immersive=1"
        ReaderLogger.info(TAG, "onClickMyBadge url = $url")
        NavigationLauncher.startActivity(BrowserActivity.buildIntent(url), context)
    }

    fun onClickMyVoices(context: Context) {
        ReaderLogger.info(TAG, "onClickMyVoices")
        // The service start is passed to withLogin as a block, together with the repositories that
        // withLogin receives.
        withLogin(
            tag = TAG,
            invokeFromTag = "onClickMyVoices",
            userRepository = userRepository,
            appConfigRepository = appConfigRepository,
        ) {
            ServiceLocator
                .getService(ValneTroService::class.java)
                .initValneTro(context)
        }
    }

    companion object {
        /**
         * Computed on every read, so a later change to DomainManager.baseUrl is picked up.
         * Trailing slashes are trimmed before the path is added.
         */
        val userFeedbackUrl: String
            get() = DomainManager.baseUrl.trimEnd('/') +
                "/activity/check-in/user-feedback?immersive=1"
    }
}
