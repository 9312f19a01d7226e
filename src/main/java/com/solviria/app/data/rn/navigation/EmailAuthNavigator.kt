/*
 * Each public method builds EmailAuthParams with a fixed policy key and passes it to
 * launchEmailAuth, which opens the RN scene "account.emailAuth" with those params as props. The
 * methods differ only in the key and in which extras they set. Binding, changing and setting a
 * password add the phone. Email login adds the login source. Plain login and register send the
 * email alone.
 */
package com.solviria.app.data.rn.navigation

import ai.EmailAuthParams
import android.content.Context
import com.solviria.rn.host.RNContainerNavigator
import com.solviria.rn.host.page.RNSceneParams

object EmailAuthNavigator {

    /**
     * 绑定邮箱
     */
    fun openBindEmail(context: Context, email: String, phone: String) {
        launchEmailAuth(context, EmailAuthParams(email, policyKey = "bindEmail", phone = phone))
    }

    /**
     * 邮箱登录
     * @param email 邮箱地址
     * @param platformTypeDesc 登录来源
     */
    fun openEmailLogin(context: Context, email: String, platformTypeDesc: String) {
        launchEmailAuth(
            context,
            EmailAuthParams(
                email,
                policyKey = "bindEmailLogin",
                platformTypeDesc = platformTypeDesc,
            )
        )
    }

    /**
     * 修改密码
     */
    fun openChangePassword(context: Context, email: String, phone: String) {
        launchEmailAuth(
            context,
            EmailAuthParams(email, policyKey = "changePassword", phone = phone)
        )
    }

    /**
     * 登录
     */
    fun openLogin(context: Context, email: String) {
        launchEmailAuth(
            context,
            EmailAuthParams(email, policyKey = "login")
        )
    }

    /**
     * 注册
     */
    fun openRegister(context: Context, email: String) {
        launchEmailAuth(
            context,
            EmailAuthParams(email, policyKey = "register")
        )
    }

    /**
     * 设置密码
     */
    fun openSetPassword(context: Context, email: String, phone: String) {
        launchEmailAuth(
            context,
            EmailAuthParams(email, policyKey = "setPassword", phone = phone)
        )
    }

    /**
     * Every policy passes the same scene flags, useFlavorRnFragment and finishOnClose both false,
     * so only the props change from one flow to another.
     */
    private fun launchEmailAuth(context: Context, params: EmailAuthParams) {
        // 打开 RN 场景 account.emailAuth
        RNContainerNavigator.open(
            context = context,
            sceneParams = RNSceneParams(
                "account.emailAuth",
                params.toProps(),
                false,
                useFlavorRnFragment = false,
                finishOnClose = false,
            ),
        )
    }
}
