/*
 * Tracks privacy-policy consent. The package config decides whether consent is asked at all, and
 * the app preference persists the agreement. An in-memory replaying shared flow wakes callers
 * suspended in waitForConsent when agreePrivacyPolicy runs on the same instance.
 */
package com.solviria.app.data.usecase

import app.config2.BasePackageConfigProvider
import com.solviria.app.data.preference.app.IAppPreference
import app.log.ReaderLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/**
 * 隐私政策相关的业务聚合
 */
class PrivacyPolicyUseCase(
    private val appPreference: IAppPreference
) {
    companion object {
        private const val TAG = "PrivacyPolicyUseCase"
    }

    /**
     * 用户同意隐私政策事件流
     * 当用户点击"同意"时，emit 一个事件
     * replay = 1 确保如果信号已经发出，新的订阅者也能立即获取到
     */
    private val consentFlow = MutableSharedFlow<Unit>(replay = 1)

    /**
     * 用户同意隐私政策
     */
    suspend fun agreePrivacyPolicy() {
        ReaderLogger.debug(TAG, "agreePrivacyPolicy")
        appPreference.saveAgreedPrivacyPolicy()
        // The flag is saved before emitting, and the replay buffer keeps this Unit, so a later
        // waitForConsent on this instance returns at once.
        consentFlow.emit(Unit)
    }

    /**
     * 判断是否需要展示隐私政策弹框
     *
     * 业务规则：
     * 1. 如果 SHOW_PRIVACY_DIALOG = false，不需要展示弹框
     * 2. 如果 SHOW_PRIVACY_DIALOG = true 且本地没有同意标识，需要展示弹框
     * 3. 如果 SHOW_PRIVACY_DIALOG = true 且本地已有同意标识，不需要展示弹框
     *
     * @return 如果需要展示弹框返回 true，否则返回 false
     */
    fun shouldShowPrivacyPolicyDialog(): Flow<Boolean> = flow {
        // Config and preference are read when the flow is collected, not when
        // shouldShowPrivacyPolicyDialog is called.
        if (!BasePackageConfigProvider.getConfig().showPrivacyDialog) {
            ReaderLogger.debug(TAG, "shouldShowPrivacyPolicyDialog: SHOW_PRIVACY_DIALOG=false, no need to show")
            emit(false)
            return@flow
        }

        // 判断是否已经同意
        val hasAgreed = appPreference.hasAgreedPrivacyPolicy()
        ReaderLogger.debug(TAG, "shouldShowPrivacyPolicyDialog: SHOW_PRIVACY_DIALOG=true, hasAgreed=$hasAgreed")
        emit(!hasAgreed)
    }

    /**
     * 等待用户同意隐私政策
     * 如果不需要同意（配置关闭或已同意），立即返回
     * 否则等待用户同意事件
     */
    suspend fun waitForConsent() {
        // 如果不需要展示隐私政策弹框，直接返回
        if (!BasePackageConfigProvider.getConfig().showPrivacyDialog) {
            return
        }

        // 如果已经同意，直接返回
        if (appPreference.hasAgreedPrivacyPolicy()) {
            // Otherwise consentFlow.first() suspends, with no timeout, until agreePrivacyPolicy
            // emits or the caller is cancelled.
            return
        }

        // 等待用户点击"同意"
        consentFlow.first()
    }
}
