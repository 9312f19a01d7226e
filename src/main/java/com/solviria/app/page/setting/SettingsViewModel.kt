/*
 * Backs the account settings screen. It combines the repository's user-info, account-security and
 * login flows into one SettingProfileUiState, which the screen observes through LiveData. One-shot
 * UI events go out on shared flows: avatar clicks, user-name clicks, name-edit results and account
 * toggle requests. Avatar and nickname edits patch the current state after a successful update.
 * Logout and account deletion run against the top activity after posting navigation to home.
 * Binding and unbinding of login methods share the `unbinding` flag as a busy guard, so a second
 * operation is ignored while one is in flight.
 */
package com.solviria.app.page.setting

import android.content.Context
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.config2.BasePackageConfigProvider
import app.image.source.ButtonState
import app.image.source.DialogUiState.ShowDialogUiState as DialogUiState
import app.image.source.ImageResource
import app.image.source.TextSpec
import app.image.source.TextStyle
import app.log.ReaderLogger
import app.ui.binding.ImageResData
import analytics.AnalyticsManager
import com.blankj.utilcode.util.UriUtils
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.ActivityTracker
import com.solviria.app.core.utils.FlowUtils
import com.solviria.app.data.model.enums.EmailBindState
import com.solviria.app.data.repository.tts.ITtsRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.data.rn.navigation.EmailAuthNavigator
import com.solviria.app.data.rn.navigation.PhoneAuthNavigator
import com.solviria.app.di.AppContainer
import com.solviria.app.page.home.HomeActivity
import com.solviria.app.resource.R
import events.AccountEvents
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import java.io.File
import settings.profile.SettingProfileUiState

class SettingsViewModel(
    private val appContext: Context,
    private val userRepository: IUserRepository,
    private val ttsRepository: ITtsRepository,
) : BaseViewModel() {
    private val TAG: String get() = tag

    private val uiState = MutableLiveData<SettingProfileUiState>()
    /**
     * True while an unbind or Google bind coroutine runs; unbindAccount and onClickAccount return
     * early while it is set, and each sets it back to false in a finally block.
     */
    private var unbinding = false
    val uiStateLive: LiveData<SettingProfileUiState> = uiState

    /**
     * Each click or edit result is emitted as a one-shot event rather than stored in uiState, so
     * it is not re-delivered when the screen re-subscribes to the state.
     */
    private val avatarClickFlow = FlowUtils.createSharedFlow<Boolean>()
    val avatarClickEvents = avatarClickFlow.asSharedFlow()

    private val userNameClickFlow = FlowUtils.createSharedFlow<Boolean>()
    val userNameClickEvents = userNameClickFlow.asSharedFlow()

    private val nameEditFlow = FlowUtils.createSharedFlow<Boolean>()
    val nameEditEvents = nameEditFlow.asSharedFlow()

    /**
     * loadPageData launches a coroutine that writes uiState, so anything it touches must be
     * declared above this block; properties declared below are initialized only after init runs.
     */
    init {
        loadPageData()
    }

    /**
     * Carries (method, flag) pairs, where flag is true for WeChat/Google or requests from
     * onClickBindAccount. The one-slot buffer lets tryEmit succeed from non-suspending click
     * handlers while a collector is busy; with no collector the value is dropped.
     */
    private val accountToggleFlow = kotlinx.coroutines.flow.MutableSharedFlow<Pair<String, Boolean>>(extraBufferCapacity = 1)
    val accountToggleEvents = accountToggleFlow.asSharedFlow()

    /**
     * Uses the server message from a Failed result when it is non-blank; any other result, or a
     * blank message, falls back to the generic error string.
     */
    private fun showResultError(result: Result<*>) {
        showToast((result as? Result.Failed)?.errorMsg?.takeIf(String::isNotBlank) ?: appContext.getString(R.string.common_error_generic))
    }

    /**
     * Returns true only if the method is bound, unbindable, and at least one other login method
     * for this build stays bound; every false path shows its own toast. Example: on a non-CN build
     * with EMAIL bound and unbindable but GOOGLE unbound, the list is [EMAIL, GOOGLE], no other
     * entry is bound, and the result is the last-method toast and false.
     */
    private fun validateUnbind(method: String, security: com.solviria.app.data.model.dto.response.user.AccountSecurityDTO?): Boolean {
        val binding = security?.binding(method) ?: run { showToastResource(R.string.str_account_unbind_unavailable); return false }
        if (!binding.bound) { showToastResource(R.string.str_account_not_bound); return false }
        if (!binding.canUnbind) { showToastResource(when (binding.unbindBlockReason) { "LAST_LOGIN_METHOD" -> R.string.str_account_last_method; "NOT_BOUND" -> R.string.str_account_not_bound; else -> R.string.str_account_unbind_unavailable }); return false }
        val platform = if (BasePackageConfigProvider.getConfig().type.isCn) listOf("PHONE", "EMAIL", "WECHAT") else listOf("EMAIL", "GOOGLE")
        if (platform.any { it != method && security.binding(it).bound }) return true
        showToastResource(R.string.str_account_last_method); return false
    }

    /**
     * TTS is stopped right away, without waiting for the deletion coroutine that
     * launchWithActivity starts.
     */
    private fun handleDeleteAccount() {
        ReaderLogger.info(TAG, "handleDeleteAccount")
        AnalyticsManager.getTypedService(AccountEvents::class.java).clickDeleteConfirm()
        AnalyticsUtil.trackClick("rdify_ainvest_accountSetting_deleteConfirmDialog_confirmDeleteBtn")
        launchWithActivity { activity -> userRepository.deleteAccount(activity) }
        ttsRepository.stop()

    }

    /**
     * Posts navigation to HomeActivity before running the block. If the top activity is missing or
     * not an AppCompatActivity, neither the navigation nor the block happens, and nothing reports
     * it.
     */
    private fun launchWithActivity(block: suspend (AppCompatActivity) -> Unit) {
        viewModelScope.launch {
            val act = ActivityTracker.getTopActivity()
            if (act is AppCompatActivity) {
                postNavigateActivity(HomeActivity.createRequest())
                block(act)
            }
        }
    }

    /**
     * On success the state is patched with the local file path so the new avatar shows at once. If
     * uiState has no value yet, no patch is made. Any failure only shows a toast.
     */
    private fun handleUpdateAvatar(avatarFile: File) {
        viewModelScope.launch {
            val result = userRepository.updateUserAvatar(avatarFile)
            if (result is Result.Success) {
                userRepository.refreshCurrentUserInfo()
                uiState.value?.let { currentState ->
                    val newData = ImageResData(
                        imageRes = ImageResource.DrawablePath(path = avatarFile.absolutePath),
                    )
                    uiState.postOrSetValue(currentState.copy(avatarData = newData))
                }
            } else {
                showToastResource(R.string.str_png_set_fail)
            }
        }
    }

    private fun loadPageData() {
        viewModelScope.launch {
            // combine re-runs the mapping whenever any of the three flows emits. The collector
            // runs for the life of viewModelScope, so each emission replaces the whole state.
            combine(
                userRepository.userInfoFlow,
                userRepository.accountSecurityFlow,
                userRepository.loginInfoFlow,
            ) { userInfo, accountSecurity, loginInfo ->
                val security = accountSecurity ?: com.solviria.app.data.model.dto.response.user.AccountSecurityDTO()
                val env = BasePackageConfigProvider.getConfig().type
                val insideEnv = env.isCn
                val isLoggedIn = loginInfo?.isMemberLogin == true
                val notLinkedSpec = TextSpec.FromResource(R.string.str_setting__not_linked)
                val linkedSpec = TextSpec.FromResource(R.string.str_account_linked)
                val notLinkedAccountSpec = TextSpec.FromResource(R.string.str_account_not_linked)
                // Counts as having a password only if it also can be changed; this picks both the
                // "change" label and the change-password route.
                val hasPassword = security.hasPassword && security.canChangePassword

                // 头像数据转换
                val avatarData = ImageResData(
                    imageRes = ImageResource.DrawablePath(path = userInfo?.avatar ?: ""),
                    placeholder = ImageResource.ColorSource(com.solviria.app.core.R.drawable.core_ic_default_placeholder),
                    error = ImageResource.ColorSource(com.solviria.app.core.R.drawable.core_ic_default_error)
                )

                // 用户名转换
                val usernameSpec = userInfo?.let {
                    TextSpec.FromString(it.getNicknameOrDefault(appContext))
                } ?: TextSpec.FromResource(R.string.str_not_signed_in)

                // 邮箱文本
                val emailText = if (security.email.bound) TextSpec.FromString(security.email.maskedValue.orEmpty()) else notLinkedSpec
                // Example: no password and canSetPassword gives a visible "create" entry. A
                // password that can't be changed makes the local hasPassword false and
                // security.hasPassword true, so the entry is hidden.
                val showPasswordEntry = hasPassword || (!security.hasPassword && security.canSetPassword)
                val passwordText = TextSpec.FromResource(if (hasPassword) R.string.str_setting__change else R.string.str_setting__create)
                // The email row goes through onClickAccount, so the same busy check and
                // bound/unbound branching apply as for the other account rows.
                val clickHandler: (Context) -> Unit = { context -> onClickAccount("EMAIL", context) }
                // Captures the security snapshot of this emission and passes masked email and
                // phone, or empty strings when unbound.
                val passwordClick: (Context) -> Unit = { context ->
                    val email = if (security.email.bound) security.email.maskedValue.orEmpty() else ""
                    val phone = if (security.phone.bound) security.phone.maskedValue.orEmpty() else ""
                    if (hasPassword) { EmailAuthNavigator.openChangePassword(context, email, phone); AnalyticsManager.getTypedService(AccountEvents::class.java).clickChangePassword() }
                    else { EmailAuthNavigator.openSetPassword(context, email, phone); AnalyticsManager.getTypedService(AccountEvents::class.java).clickSetPassword() }
                }

                // Joins the country code and masked number with a space, skipping nulls. For
                // example, "+1" and "***12" give "+1 ***12", and a null code gives just "***12".
                val phoneText = if (security.phone.bound) TextSpec.FromString(listOfNotNull(security.phone.countryCode, security.phone.maskedValue).joinToString(" ")) else notLinkedSpec
                val wechatText = if (security.binding("WECHAT").bound) linkedSpec else notLinkedAccountSpec
                val googleText = if (security.binding("GOOGLE").bound) linkedSpec else notLinkedAccountSpec
                SettingProfileUiState(
                    avatarData = avatarData,
                    username = usernameSpec,
                    showEmailPwdLayout = isLoggedIn,
                    emailText = emailText,
                    showEmailRightArrow = true,
                    showPwdItem = showPasswordEntry,
                    pwdValue = passwordText,
                    onClickEmailItem = clickHandler,
                    onClickPwdItem = passwordClick,
                    showPhone = insideEnv,
                    showWechat = insideEnv,
                    showGoogle = !insideEnv,
                    phoneText = phoneText,
                    wechatText = wechatText,
                    googleText = googleText
                )
            }.collect { newState ->
                uiState.postOrSetValue(newState)
            }
        }
    }

    /**
     * Follows the same order as deletion: analytics, then logout through the top activity with
     * home navigation, then an immediate TTS stop.
     */
    fun onClickLogout() {
        ReaderLogger.info(TAG, "onClickLogout")
        AnalyticsManager.getTypedService(AccountEvents::class.java).clickLogout()
        AnalyticsUtil.trackClick("rdify_ainvest_accountSetting_settingArea_logoutBtn")
        
        launchWithActivity { activity ->
            userRepository.logout(activity)
        }
        ttsRepository.stop()

    }

    fun onClickUserName() {
        ReaderLogger.debug(TAG, "onClickUserName")

        // emit suspends, so it is launched in viewModelScope; this lets the click handler stay
        // non-suspending.
        viewModelScope.launch {
            userNameClickFlow.emit(true)
        }
    }

    /**
     * Converts the picked URI to a file and aborts with only a log entry if the file does not
     * exist on disk.
     */
    fun onPickUserAvatar(uri: Uri) {
        ReaderLogger.info(TAG, "onPickUserAvatar: uri=$uri")
        val avatarFile = UriUtils.uri2File(uri)
        if (!avatarFile.exists()) {
            ReaderLogger.error(TAG, "onPickUserAvatar: avatarFile not exists")
            return
        }
        handleUpdateAvatar(avatarFile)
    }

    fun onClickAvatar() {
        ReaderLogger.debug(TAG, "onClickAvatar")

        viewModelScope.launch {
            avatarClickFlow.emit(true) // 触发头像点击事件
        }
    }

    fun onClickCancelAccount() {
        ReaderLogger.info(TAG, "onClickCancelAccount")
        AnalyticsManager.getTypedService(AccountEvents::class.java).clickDeleteAccount()
        AnalyticsUtil.trackClick("rdify_ainvest_accountSetting_settingArea_deactivateAccountBtn")
        // Only the positive button of this dialog deletes the account, and its countdown is 5
        // seconds. The negative button just records the cancel click.
        val dialogSpec = DialogUiState(
            title = TextStyle.primaryStyle.copy(TextSpec.FromResource(R.string.str_delete_account)),
            description = TextStyle.secondaryStyle.copy(TextSpec.FromResource(R.string.str_confirm_account_deletion)),
            positiveBtnUiState = ButtonState.warning.copy(
                text = TextSpec.FromResource(R.string.confirm),
                onClick = { handleDeleteAccount() },
            ),
            negativeBtnUiState = ButtonState.negative.copy(
                text = TextSpec.FromResource(R.string.cancel), onClick = { AnalyticsUtil.trackClick("rdify_ainvest_accountSetting_deleteConfirmDialog_cancelDeleteBtn") },
            ),
            positiveButtonCountdownSeconds = 5
        )

        postDialogSpec(dialogSpec)
        AnalyticsManager.getTypedService(AccountEvents::class.java).showDeleteAlert()
    }

    /**
     * Runs the full unbind validation against the cached security snapshot; only a valid request
     * is emitted, with the flag true.
     */
    fun onClickBindAccount(method: String) {
        if (!validateUnbind(method, userRepository.accountSecurityFlow.value)) return
        accountToggleFlow.tryEmit(method to true)
    }

    /**
     * Validates twice. The cached snapshot gives an early toast with no network call. A forced
     * refetch then guards against stale data before the unbind request. The flag is set before
     * launching, so repeated taps are ignored until the finally block clears it.
     */
    fun unbindAccount(method: String) {
        if (unbinding) return
        if (!validateUnbind(method, userRepository.accountSecurityFlow.value)) return
        unbinding = true
        viewModelScope.launch {
            showLoading()
            try {
                when (val security = userRepository.getAccountSecurity(true)) {
                    is Result.Success -> if (validateUnbind(method, security.data)) {
                        when (val result = userRepository.unbindAccount(method)) {
                            is Result.Success -> when (method) {
                                "WECHAT", "GOOGLE" -> {
                                    val label = when (method) { "WECHAT" -> R.string.str_account_wechat; "GOOGLE" -> R.string.str_account_google; else -> 0 }
                                    showToast(appContext.getString(R.string.str_account_platform_unlinked, appContext.getString(label)))
                                }
                                "PHONE", "EMAIL" -> showToastResource(R.string.str_account_unbind_success)
                            }
                            else -> showResultError(result)
                        }
                    }
                    else -> showResultError(security)
                }
            } finally { unbinding = false; hideLoading() }
        }
    }

    /**
     * Reads only the cached snapshot, with no fetch, so it returns null until the security flow
     * holds a value.
     */
    fun getAccountBinding(method: String): com.solviria.app.data.model.dto.response.user.AccountBindingDTO? {
        return userRepository.accountSecurityFlow.value?.binding(method)
    }

    /**
     * Any method other than "PHONE" is sent to the email verification route.
     */
    fun navigateToBind(method: String, context: Context) {
        PhoneAuthNavigator.openVerifyIdentity(context, if (method == "PHONE") "phone" else "email")
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        AnalyticsUtil.trackShow("rdify_ainvest_accountSetting")

        viewModelScope.launch {
            // The flow value is read only after the fetch call returns, so the reported bind state
            // follows that refresh. It checks raw hasPassword, unlike the password row, which also
            // requires canChangePassword.
            userRepository.getAccountSecurity()
            val security = userRepository.accountSecurityFlow.value
            AnalyticsManager.getTypedService(AccountEvents::class.java).showAccountPage(
                when {
                    security == null -> EmailBindState.UNKNOWN
                    !security.email.bound -> EmailBindState.NOT_BIND
                    !security.hasPassword -> EmailBindState.BOUND_NEED_PASSWORD
                    else -> EmailBindState.BOUND
                }
            )
        }
    }

    /**
     * The screen learns the outcome only through nameEditEvents. The shown name is patched from
     * the submitted text, and only if a state already exists.
     */
    fun editUserName(nickname: String) {
        viewModelScope.launch {
            val result = userRepository.updateUserName(nickname)
            if (result is Result.Success) {
                userRepository.refreshCurrentUserInfo()
                uiState.value?.let { currentState ->

                    uiState.postOrSetValue(currentState.copy(username = TextSpec.FromString(nickname)))
                }
                nameEditFlow.emit(true)
            } else {
                nameEditFlow.emit(false)
            }
        }
    }

    /**
     * A bound method emits a toggle request instead of opening a bind flow. WeChat/Google are
     * checked with validateUnbind first and carry true; phone/email skip that check and carry
     * false. An unbound method starts its bind route, and any other method string does nothing.
     */
    fun onClickAccount(method: String, context: Context) {
        if (unbinding) return
        val security = userRepository.accountSecurityFlow.value
        val binding = security?.binding(method)
        if (binding != null && binding.bound) {
            val thirdParty = method == "WECHAT" || method == "GOOGLE"
            if (thirdParty && !validateUnbind(method, userRepository.accountSecurityFlow.value)) return
            accountToggleFlow.tryEmit(method to thirdParty)
            return
        }
        when (method) {
            "WECHAT" -> {
                // If the app container is not an AppContainer or has no WeChat SDK, the click does
                // nothing.
                val app = BaseApp.instance
                val appContainer = app.container as? AppContainer
                appContainer?.wxSdk?.startBind()
            }
            "EMAIL" -> {
                // Passes the masked email only when bound, and an empty phone when the phone is
                // unbound.
                val userEmail = security?.email?.takeIf { it.bound }?.maskedValue.orEmpty()
                val userPhone = security?.phone?.takeIf { it.bound }?.maskedValue
                EmailAuthNavigator.openBindEmail(context, userEmail, userPhone.orEmpty())
                
                AnalyticsManager.getTypedService(AccountEvents::class.java).clickLinkEmail()
            }

            "PHONE" -> {
                PhoneAuthNavigator.openBindPhone(context)
            }

            "GOOGLE" -> {
                // 从Context中获取Activity
                val activity = context as? AppCompatActivity
                // Google binding needs an activity. With a plain Context nothing happens, and
                // unbinding is reused as the busy flag so other account clicks are blocked
                // meanwhile.
                if (activity != null) {
                    viewModelScope.launch {
                        unbinding = true
                        showLoading()
                        try {
                            val result = userRepository.bindGoogle(activity)
                            if (result is Result.Success) {
                                showToast(appContext.getString(R.string.str_account_platform_linked, appContext.getString(R.string.str_account_google)))
                            } else {
                                // One specific error code selects the "linked elsewhere" message;
                                // every other failure gets the generic Google bind-failed text.
                                val msg = if ((result as? Result.Failed)?.errorCode == 200107) {
                                    appContext.getString(R.string.str_account_platform_linked_elsewhere, appContext.getString(R.string.str_account_google))
                                } else appContext.getString(R.string.str_account_google_bind_failed)
                                showToast(msg)
                            }
                        } finally { unbinding = false; hideLoading() }
                    }
                }
            }

        }
    }

    companion object
}
