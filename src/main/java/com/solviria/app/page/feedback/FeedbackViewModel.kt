/*
 * Collects a feedback message and an optional email for submission, keeps a character counter, and
 * decides when the submit button is enabled. The submit flag comes from two boolean LiveData
 * sources combined in a MediatorLiveData. Content emptiness updates on every keystroke. Email
 * validity updates only after a 300 ms pause in typing. Submitting shows loading, starts a log
 * upload, sends both texts to the user repository, reports the outcome by toast, and emits an
 * event only on success.
 */
package com.solviria.app.page.feedback

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import locale.AppLanguageProvider
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.safeSetValue
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.EmailValidator
import com.solviria.app.core.utils.UrlOpener
import com.solviria.app.data.manager.LogUploadManager
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.resource.R
import app.links.AppLinksConfig
import app.livedata.Event
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.log.ReaderLogger

class FeedbackViewModel(
    private val appContext: Context,
    private val userRepository: IUserRepository,
    private val appLinksConfig: AppLinksConfig,
    private val logUploadManager: LogUploadManager,
) : BaseViewModel() {
    private val logTag: String get() = tag


    /**
     * The text has the form "n/200"; onContentTextChanged counts characters of the trimmed
     * content, so "  hi " gives "2/200".
     */
    private val _wordCount = MutableLiveData<String>()
    val wordCount: LiveData<String> = _wordCount

    /**
     * This starts true because an empty email is accepted, so a fresh form waits only on content.
     */
    private val _emailValid = MutableLiveData(true)
    private val _contentNotEmpty = MutableLiveData(false)
    private var emailJob: Job? = null

    /**
     * Once observed, both sources deliver their initial values, so this starts at true && false =
     * false.
     */
    val submitEnabled = MediatorLiveData<Boolean>().apply {
        addSource(_emailValid) { updateSubmitEnabled() }
        addSource(_contentNotEmpty) { updateSubmitEnabled() }
    }

    /**
     * This is only ever set to Event(true) after a successful submit; a failure is reported by
     * toast alone.
     */
    private val _submitResult = MutableLiveData<Event<Boolean>>()
    val submitResult: LiveData<Event<Boolean>> = _submitResult

    private var content = String()
    private var email = String()

    init {
        initWordCount()
    }

    /**
     * Comparing with == true treats an unset (null) flag as false.
     */
    private fun updateSubmitEnabled() {
        submitEnabled.value = _emailValid.value == true && _contentNotEmpty.value == true
    }

    private fun compressAndUploadLogFile() {
        ReaderLogger.debug(logTag(), "compressAndUploadLogFile")
        logUploadManager.compressAndUpload(appContext)
    }

    private fun initWordCount() {
        _wordCount.value = "0/200"
    }

    // An empty email is allowed
    private fun isValidEmail(email: String): Boolean {
        return email.isEmpty() || EmailValidator.isValidEmail(email)
    }

    fun onClickOfficialCommunity(activity: Activity) {
        ReaderLogger.info(logTag(), "onClickOfficialReadinCommunity")
        AnalyticsUtil.trackClick("rdify_ainvest_ralravexProfile_guideArea_communityLink")
        // The language is compared with "zh" ignoring case; every other language gets the English
        // link.
        val url = if (AppLanguageProvider.getAppLanguage(activity).equals("zh", true)) {
            appLinksConfig.officialCommunityZh
        } else {
            appLinksConfig.officialCommunityEn
        }
        UrlOpener.openUrl(activity, url)
    }

    fun onClickSubmit() {
        ReaderLogger.info(logTag(), "onClickSubmitBtn")
        AnalyticsUtil.trackClick("rdify_ainvest_ralravexProfile_actionArea_submitBtn")

        // The finally block runs hideLoading even if the repository call throws or the scope is
        // cancelled.
        viewModelScope.launch {
            try {
                showLoading()
                // The log upload is started before the request, and its outcome does not change
                // the submit result.
                compressAndUploadLogFile()
                // The email may be empty here; both values are the trimmed texts stored by the
                // change handlers.
                val result = userRepository.feedbacks(email, content)
                if (result is Result.Success) {
                    showToastResource(R.string.str_feedback_success)
                    _submitResult.value = Event(true)
                } else {
                    ReaderLogger.error(logTag(), "onClickSubmitBtn: submit failed: result=$result")
                    showToastResource(R.string.str_feedback_failed)
                }
            } finally {
                hideLoading()
            }
        }
    }

    fun onEmailTextChanged(s: CharSequence) {
        email = s.toString().trim()
        // The previous pending check is cancelled, so only the last change in a 300 ms window
        // updates validity, and it reads the latest email.
        emailJob?.cancel()
        // Validate only after typing pauses
        emailJob = viewModelScope.launch {
            delay(300)
            _emailValid.value = isValidEmail(email)
        }
    }

    fun onContentTextChanged(s: CharSequence) {
        content = s.toString().trim()
        val l = content.count()
        _wordCount.safeSetValue("$l/200")
        // Because content is trimmed, whitespace-only input counts as empty and disables submit.
        _contentNotEmpty.value = content.isNotEmpty()
    }
}
