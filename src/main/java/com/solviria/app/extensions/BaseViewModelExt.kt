/*
 * Runs a suspend action in the view model's coroutine scope only once a user session exists. It
 * waits for stored login data, then either runs the action at once or tries a guest login with the
 * config repository's UUID, showing loading around that call. On guest-login failure the action is
 * skipped and navigation to the login screen is posted.
 */
package com.solviria.app.extensions

import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.model.Result
import com.solviria.app.data.repository.config.IAppConfigRepository
import com.solviria.app.data.repository.user.IUserRepository
import app.log.ReaderLogger
import com.solviria.app.page.login.LoginActivity
import kotlinx.coroutines.launch

/**
 * 带登录态检查的操作执行扩展函数
 *
 * @param onLoggedIn 在登录成功后执行操作的suspend回调
 */
fun BaseViewModel.withLogin(
    tag: String,
    invokeFromTag: String,
    userRepository: IUserRepository,
    appConfigRepository: IAppConfigRepository,
    onLoggedIn: suspend () -> Unit
) {
    viewModelScope.launch {
        // Waiting first keeps isLoggedIn from being read before stored login data has loaded,
        // which could start a needless guest login.
        userRepository.awaitLoginDataLoaded()
        if (userRepository.loginInfo.isLoggedIn) {
            onLoggedIn()
            return@launch
        }
        ReaderLogger.debug(tag, "withLogin: invokeFromTag=$invokeFromTag")
        showLoading()
        val uuid = appConfigRepository.getOrGenerateUUID()
        val result = userRepository.guestLogin(uuid)
        // Loading is hidden before branching, so the indicator clears whether the guest login
        // succeeds or fails.
        hideLoading()
        if (result is Result.Success) {
            ReaderLogger.debug(tag, "withLogin: invokeFromTag=$invokeFromTag -> guest login success")
            onLoggedIn()
        } else {
            ReaderLogger.debug(tag, "withLogin: invokeFromTag=$invokeFromTag -> guest login failed, navigate to login page")
            postNavigateActivity(LoginActivity.getLaunchConfig())
        }
    }
}
