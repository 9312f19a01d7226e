/*
 * Runs the login screen: it tracks the privacy checkbox, turns typed email text into the email UI
 * state, and starts email, Google and WeChat login. The checkbox flag in mutableUiState has two
 * writers, the init collector on the shared PhoneAuthAgreement flow and setPrivacyChecked, so the
 * last write wins. Email text goes through onEmailTextChanged, waits out a 300 ms debounce, lands
 * in emailInput and is mapped eagerly into emailInputState. Email and Google login run in
 * viewModelScope between showLoading and hideLoading, and their failures end in a toast rather
 * than an exception.
 */
package com.solviria.app.page.login

import android.content.Context
import analytics.AnalyticsManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import app.config2.BasePackageConfigProvider
import app.email.EmailDataUiState
import app.image.source.TextSpec
import app.links.AppLinksConfig
import app.log.ReaderLogger
import com.solviria.app.cbas.login.LoginStatus
import com.solviria.app.cbas.login.LoginType
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.getOrThrow
import com.solviria.app.core.utils.EmailValidator
import com.solviria.app.data.manager.wx.WxSdk
import com.solviria.app.data.model.enums.EmailState
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.data.rn.navigation.EmailAuthNavigator
import com.solviria.app.data.rn.navigation.PhoneAuthAgreement
import com.solviria.app.resource.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tracking.login.LoginEventTracker

class LoginViewModel(
    private val userRepository: IUserRepository,
    private val wxSdkManager: WxSdk,
    private val appLinksConfig: AppLinksConfig,
) : BaseViewModel() {
    /**
     * Reads tag from the base class on every access instead of caching it.
     */
    private val logTag: String get() = tag


    /**
     * Read once at construction, so isChineseRegion() keeps returning this value even if the
     * package config later changes.
     */
    private val isChineseRegion: Boolean = BasePackageConfigProvider.getConfig().type.isCn

    /**
     * Starts unchecked and is overwritten whenever PhoneAuthAgreement.acceptedFlow emits.
     */
    private val mutableUiState = MutableStateFlow(
        LoginUiState(
            isPrivacyChecked = false
        )
    )

    /**
     * UI state flow for the login screen, exposed read-only.
     */
    val uiState: StateFlow<LoginUiState> = mutableUiState.asStateFlow()

    init {
        // RN 入口页隐私协议开关状态同步到 uiState.isPrivacyChecked
        viewModelScope.launch {
            // The collection lasts as long as viewModelScope, so the flag follows the shared
            // agreement state for the whole life of the ViewModel.
            PhoneAuthAgreement.acceptedFlow.collect { accepted ->
                mutableUiState.update { it.copy(isPrivacyChecked = accepted) }
            }
        }
    }

    fun isChineseRegion(): Boolean {
        return isChineseRegion
    }

    /**
     * Holds text that is already trimmed and debounced; onEmailTextChanged is its only writer.
     */
    private val emailInput = MutableStateFlow("")


    /**
     * Maps the email input text into the email UI state: the text itself, whether the
     * continue button is enabled (valid email format) and whether the clear button is visible.
     */
    val emailInputState: StateFlow<EmailDataUiState> = emailInput.map {
        // Because input is trimmed before it arrives, typing only spaces gives an empty string,
        // which hides the clear button.
        EmailDataUiState(
            email = TextSpec.FromString(it),
            continueBtnEnable = EmailValidator.isValidEmail(it),
            clearEditBtnVisible = it.isNotEmpty(),
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = EmailDataUiState(),
    )

    /**
     * Handles continue with email.
     * Validates email format and checks if email is registered.
     */
    fun continueWithEmail(context: Context, email: String) {
        ReaderLogger.debug(logTag, "onClickContinueEmailLogin")

        // Trimming here means the same cleaned value is validated, sent to checkEmail and passed
        // to the navigator. An invalid address only logs and returns, with no toast or loading.
        val validatedEmail = email.trim()
        if (!EmailValidator.isValidEmail(validatedEmail)) {
            ReaderLogger.error(logTag, "onClickContinueEmailLogin: invalid email")
            return
        }

        viewModelScope.launch {
            showLoading()
            try {
                // getOrThrow turns a failed Result into an exception and the elvis turns a null
                // success into one too, so both end in the catch and show the str_oops toast.
                val checkEmailResult = userRepository.checkEmail(validatedEmail).getOrThrow()
                    ?: throw NullPointerException("CheckEmailResult is null")
                with(checkEmailResult) {

                    ReaderLogger.debug(logTag, "onClickContinueEmailLogin: result=${checkEmailResult}")
                    AnalyticsManager.getTypedService(LoginEventTracker::class.java)
                        .trackEmailContinue(
                            emailState = emailState,
                        )

                    when (emailState) {
                        EmailState.NEW_USER -> {
                            EmailAuthNavigator.openRegister(context, validatedEmail)
                        }
                        EmailState.OAUTH_USER -> {
                            // A null platform description becomes an empty string before it is
                            // handed to the navigator.
                            val platformName = platformTypeDesc.orEmpty()
                            EmailAuthNavigator.openEmailLogin(context, validatedEmail, platformName)
                        }
                        EmailState.REGISTERED_USER -> {
                            EmailAuthNavigator.openLogin(context, validatedEmail)
                        }
                    }
                }
            } catch (e: Exception) {
                ReaderLogger.error(logTag, "onClickContinueEmailLogin: e=", e)
                showToastResource(R.string.str_oops)
            } finally {
                // Runs on success, on a caught error and on coroutine cancellation, so the loading
                // indicator is never left on.
                hideLoading()
            }
        }
    }

    fun loginWithGoogle(activity: AppCompatActivity) {
        AnalyticsManager.getTypedService(LoginEventTracker::class.java).trackGoogleLogin()
        ReaderLogger.info(logTag, "onClickGoogleLogin")

        viewModelScope.launch {
            showLoading()
            try {
                // There is no catch here: an exception from googleLogin leaves the coroutine after
                // finally hides loading. Any result that is not Success takes the failure branch.
                val result = userRepository.googleLogin(activity)

                ReaderLogger.debug(logTag, "onClickGoogleLogin: result=${result}")

                when (result) {
                    is Result.Success -> {
                        // The activity is recreated before the success analytics are sent.
                        postRecreateActivity()
                        AnalyticsManager.getTypedService(LoginEventTracker::class.java)
                            .trackLoginResult(true)
                        AnalyticsUtil.trackClick(
                            oid = "rdify_ainvest_loginPage_login_thirdPartyLogin",
                            logMap = mutableMapOf(
                                "type" to LoginType.GOOGLE.value,
                                "loginStatus" to LoginStatus.SUCCESS.value,
                            ),
                        )
                    }

                    else -> {
                        showToastResource(R.string.str_google_log_in_failed)
                        AnalyticsManager.getTypedService(LoginEventTracker::class.java)
                            .trackLoginResult(false)
                        AnalyticsUtil.trackClick(
                            oid = "rdify_ainvest_loginPage_login_thirdPartyLogin",
                            logMap = mutableMapOf(
                                "type" to LoginType.GOOGLE.value,
                                "loginStatus" to LoginStatus.FAILED.value,
                            ),
                        )
                    }
                }
            } finally {
                hideLoading()
            }
        }
    }

    private var emailJob: Job? = null

    fun onEmailTextChanged(rawText: CharSequence) {
        // Cancelling the pending job restarts the timer, so typing "a", "ab", "abc" within 300 ms
        // publishes only "abc".
        emailJob?.cancel()

        emailJob = viewModelScope.launch {
            // delay is cancellable, so a newer keystroke drops this stale text before it is
            // trimmed or published.
            delay(DEBOUNCE_ON_EMAIL)

            val text = rawText.toString().trim()
            ReaderLogger.debug(logTag, "onEmailTextChanged: emailLength=${text.length}")
            emailInput.update { text }
        }
    }

    /**
     * Update UI state flag for whether user checked the privacy/agreement.
     */
    fun setPrivacyChecked(isChecked: Boolean) {
        // Local state changes first and the shared agreement state second, so this screen updates
        // without waiting for acceptedFlow to emit.
        mutableUiState.update { it.copy(isPrivacyChecked = isChecked) }
        // 同步到 RN 共享状态
        PhoneAuthAgreement.setAccepted(isChecked)
    }

    /**
     * User agreement URL from app configuration
     */
    fun getUserAgreementUrl(): String = appLinksConfig.privacyPolicy
    /**
     * Privacy policy URL from app configuration
     */
    fun getPrivacyPolicyUrl(): String = appLinksConfig.termOfService

    /**
     * Starts WeChat login through the WeChat SDK.
     */
    fun loginWithWechat() {
        ReaderLogger.info(logTag, "wechatLogin")

        // No loading is shown here and the login result is not handled in this method.
        wxSdkManager.startLogin()
    }

    /**
     * Called when the lifecycle owner resumes; reports the login page exposure.
     *
     * @param owner The [LifecycleOwner] that is being resumed.
     */
    override fun onResume(owner: LifecycleOwner) {
        // The base class handles the resume first, and then the page-shown events are sent on
        // every resume, not only on the first display.
        super.onResume(owner)
        AnalyticsManager.getTypedService(LoginEventTracker::class.java).trackLoginPageShown()
        AnalyticsUtil.trackShow(
            "rdify_ainvest_loginPage",
        )
    }

}

/**
 * Debounce window in milliseconds, used by delay in onEmailTextChanged.
 */
private const val DEBOUNCE_ON_EMAIL = 300L
