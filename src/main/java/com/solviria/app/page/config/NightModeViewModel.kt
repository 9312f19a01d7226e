/*
 * Holds the night-mode choice for a settings page and applies user changes through the dark-mode
 * helper and the config repository. On creation it reads the cached mode once, then mirrors the
 * repository's mode flow into nightMode and recreates the page on each change signal. Every action
 * runs in viewModelScope, so pending work is cancelled when the model is cleared.
 */
package com.solviria.app.page.config

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.log.ReaderLogger
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.core.utils.NightModeHelper
import com.solviria.app.data.repository.config.AppConfigRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

// Night mode values: 0 = follow system, 1 = day, 2 = night
class NightModeViewModel(
    private val appContext: Context,
    private val appConfigRepository: AppConfigRepository
) : BaseViewModel() {

    /**
     * Starts at 0 (follow system) until the cached or flowed value arrives.
     */
    private val mutableNightMode = MutableLiveData(0)
    val nightMode: LiveData<Int> = mutableNightMode

    private fun loadPageData() {
        ReaderLogger.debug(tag, "loadPageData!")
        viewModelScope.launch {
            // Races with the flow collector below; whichever sets the value last wins.
            mutableNightMode.value = appConfigRepository.getNightModeInCache()
        }
        viewModelScope.launch {
            appConfigRepository.nightModeFlow.collect {
                ReaderLogger.debug(tag, "loadPageData：nightModeFlow data=$it")
                mutableNightMode.postOrSetValue(it)
            }
        }
        viewModelScope.launch {
            appConfigRepository.nightModeChange.collectLatest {
                ReaderLogger.debug(tag, "nightModeChange：recreateThisPage")
                recreateThisPage()
            }
        }
    }

    private suspend fun updateNightMode(mode: Int) {
        // Applies the mode to the UI before persisting it.
        NightModeHelper.setDarkMode(mode)
        appConfigRepository.updateNightMode(mode)
    }

    fun changeFollowSwitch(on: Boolean) {
        ReaderLogger.debug(tag, "changeFollowSwitch：on=$on")
        viewModelScope.launch {
            // If the model is cleared during this 500 ms wait, no mode is written.
            delay(500)
            if (on) {
                updateNightMode(0)
            } else {
                // Keep the look the system currently has when leaving follow-system
                if (NightModeHelper.isSystemDarkMode(appContext)) {
                    updateNightMode(2)
                } else {
                    updateNightMode(1)
                }
            }
        }
    }

    fun changeToNightNo() {
        ReaderLogger.debug(tag, "changeToNightNo!")
        viewModelScope.launch {
            updateNightMode(1)
        }
    }

    fun changeToNightYes() {
        ReaderLogger.debug(tag, "changeToNightYes!")
        viewModelScope.launch {
            updateNightMode(2)
        }
    }

    /**
     * Declared after the properties, so mutableNightMode exists before loadPageData runs.
     */
    init {
        loadPageData()
    }
}
