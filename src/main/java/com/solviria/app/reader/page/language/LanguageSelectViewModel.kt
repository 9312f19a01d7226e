/*
 * Builds the locale list for a language picker in one of two modes chosen by initData. Book mode
 * shows the preset tags from BookLanguageHelper as locales. TTS mode merges system TTS languages
 * with remote voice locales. initData writes forBookLanguage before filling the flows, because the
 * combine block reads that flag only when one of the two flows emits.
 */
package com.solviria.app.reader.page.language

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.log.ReaderLogger
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.model.Result
import com.solviria.app.reader.page.ReaderRepository
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import org.readium.navigator.media.tts.android.BackgroundTextToSpeech

class LanguageSelectViewModel : BaseViewModel() {
    private val availableLangs = MutableStateFlow<List<Locale>>(ArrayList())
    private val remoteLangs = MutableStateFlow<List<Locale>>(ArrayList())
    private val forBookLanguage = MutableLiveData(false)
    val forBookLanguageData: LiveData<Boolean> = forBookLanguage
    val availableLangList: StateFlow<List<Locale>> = combine(availableLangs, remoteLangs) { available, remote ->
        ReaderLogger.debug(
            "LanguageSelectViewModel",
            "size: ${available.size} , ${remote.size} ,available:${available}, remote:${remote}",
        )
        // Book mode skips deduplication, which would merge zh-Hans and zh-Hant into one "zh"
        // entry. The empty sentinel tag parses to Locale.ROOT, which
        // BookLanguageHelper.localeToTag maps back to "".
        if (forBookLanguage.value == true) {
            return@combine available
        }

        // Example: system en-US followed by remote en-GB both key on "en", so the first is kept
        // and reduced to Locale("en"), dropping region and script.
        available
            .plus(remote)
            .distinctBy { it.language.lowercase() }
            .map { Locale(it.language) }
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /**
     * Only a Success result replaces remoteLangs, so on failure the list from
     * getRemoteLangListLocal stays.
     */
    private suspend fun getRemoteLangList() {
        val response = ReaderRepository.getRemoteVoiceFromServerNew()
        if (response is Result.Success) {
            ReaderLogger.debug("TtsViewModel", "get remote voice list from server")
            remoteLangs.value = response.data.map { it.locale }
        }
    }

    private suspend fun getRemoteLangListLocal() {
        remoteLangs.value = ReaderRepository.getRemoteVoices().map { it.locale }
    }

    /**
     * Initializes the language list.
     *
     * @param context        Context used to query available TTS languages.
     * @param forBookLanguage True to list the preset book languages; false to query system TTS.
     */
    suspend fun initData(context: Context, forBookLanguage: Boolean) {
        this.forBookLanguage.value = forBookLanguage
        if (forBookLanguage) {
            availableLangs.value = BookLanguageHelper.getLanguageTags()
                .map { Locale.forLanguageTag(it) }
            return
        }
        val appContext = context.applicationContext
        // The TTS query runs in its own coroutine, so initData goes on to the remote lists without
        // waiting for it.
        viewModelScope.launch {
            var background: BackgroundTextToSpeech? = null
            try {
                background = BackgroundTextToSpeech.open(appContext) ?: return@launch
                val languages = background.getAvailableLanguages().toList()
                ReaderLogger.debug(
                    "LanguageSelectViewModel",
                    "system TTS available languages count=${languages.size}",
                )
                availableLangs.value = languages
            } catch (e: CancellationException) {
                throw e
            } catch (e: RuntimeException) {
                ReaderLogger.error(
                    "LanguageSelectViewModel",
                    "initialize system TTS failed",
                    e,
                )
            } finally {
                // This runs for every exit path, including the early return when open gives null.
                background?.close()
            }
        }
        // Locally stored voices are set first so the server result, when successful, overwrites
        // them.
        getRemoteLangListLocal()
        getRemoteLangList()
    }

    companion object
}
