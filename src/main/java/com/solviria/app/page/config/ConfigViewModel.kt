/*
 * Holds the config page's state: a snapshot of two permission checks and the current night-mode
 * value. At construction it takes the first permission snapshot and starts two collectors on
 * AppConfigRepository. One collector mirrors nightModeFlow into LiveData, and the other recreates
 * the page on each nightModeChange emission. The permission click handlers request from the
 * current top activity and re-check in both callbacks. onResume also re-checks, so the snapshot
 * follows changes made outside the app.
 */
package com.solviria.app.page.config

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.core.permission.permissionimpls.BatteryOptimizationPermission
import com.solviria.app.core.permission.permissionimpls.NotificationPermission
import com.solviria.app.core.utils.ActivityTracker
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.reader.translation.TranslationSettingsActivity
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.image.source.NavigationUiState
import app.permission.PermissionManager
import app.settings.permissions.ConfigUiState

class ConfigViewModel(
    private val appContext: Context,
    private val appConfigRepository: AppConfigRepository
) : BaseViewModel() {

    /**
     * This is the writable backing field; observers only see the read-only LiveData below.
     */
    private val _permissionStateLiveData = MutableLiveData<ConfigUiState>()
    val permissionStateLiveData: LiveData<ConfigUiState> = _permissionStateLiveData

    /**
     * It starts at 0 so observers receive a value before the repository flow first emits.
     */
    private val _nightModeStateLiveData = MutableLiveData(0)
    val nightModeStateLiveData: LiveData<Int> = _nightModeStateLiveData

    init {
        loadPageData()
    }

    private fun loadPageData() {
        val notificationPermission = NotificationPermission()
        val batteryOptimizationPermission = BatteryOptimizationPermission()
        // Setting value directly must happen on the main thread, so this relies on the view model
        // being constructed there.
        _permissionStateLiveData.value = ConfigUiState(
            notificationPermission.isGranted(appContext),
            batteryOptimizationPermission.isGranted(appContext),
        )

        viewModelScope.launch {
            // Every change event recreates the page so the new theme is applied. collectLatest
            // cancels a handler still running if another change arrives.
            appConfigRepository.nightModeChange.collectLatest {
                ReaderLogger.debug(tag, "onClickDayNightEntry：recreateThisPage")
                recreateThisPage()
            }
        }
        viewModelScope.launch {
            // Every emitted mode is copied into nightModeStateLiveData, which ConfigActivity shows
            // as its title text.
            appConfigRepository.nightModeFlow.collect {
                _nightModeStateLiveData.postOrSetValue(it)
            }
        }
    }

    fun onClickBatteryPermission() {
        ReaderLogger.info(tag, "onClickBatteryPermission")
        val currentActivity = ActivityTracker.getTopActivity()
        // With no top activity, or one that is not an AppCompatActivity, the click does nothing.
        val activity = currentActivity as? AppCompatActivity ?: return
        // Both the granted and the denied callbacks re-read the real state from the system instead
        // of trusting the outcome.
        PermissionManager.requestPermission(activity, BatteryOptimizationPermission(), {
            refreshPermissionState()
        }, {
            refreshPermissionState()
        })
    }

    fun openNightModeSettings() {
        postNavigateActivity(NightModeActivity.getPageInfo())
    }

    fun onClickNotificationPermission() {
        ReaderLogger.info(tag, "onClickNotificationPermission")
        val currentActivity = ActivityTracker.getTopActivity()
        val activity = currentActivity as? AppCompatActivity ?: return
        PermissionManager.requestPermission(activity, NotificationPermission(), {
            refreshPermissionState()
        }, {
            refreshPermissionState()
        })
    }

    fun openTranslationSettings() {
        // The launch options' activity class and extras are repacked into the NavigationUiState
        // form that postNavigateActivity takes.
        postNavigateActivity(TranslationSettingsActivity.createGlobalLaunchOptions().let { NavigationUiState(it.activityClass, it.extras) })
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // The user may change permissions in system settings while away, so each resume re-checks
        // them.
        refreshPermissionState()
    }

    fun refreshPermissionState() {
        val notificationPermission = NotificationPermission()
        val batteryOptimizationPermission = BatteryOptimizationPermission()
        val newNotificationGranted = notificationPermission.isGranted(appContext)
        val newBatteryOptimized = batteryOptimizationPermission.isGranted(appContext)

        // If no snapshot exists yet, both flags are treated as false for the comparison.
        val nowState = _permissionStateLiveData.value ?: ConfigUiState(false, false)
        // Only a real change is published. For example, notifications still granted and battery
        // unchanged means no new value and no observer callback.
        if (nowState.isNotificationGranted != newNotificationGranted || nowState.isBatteryOptimized != newBatteryOptimized) {
            // copy receives the two flags by position, in the same order as the constructor call
            // in loadPageData.
            _permissionStateLiveData.value = nowState.copy(newNotificationGranted, newBatteryOptimized)
        }
    }
}
