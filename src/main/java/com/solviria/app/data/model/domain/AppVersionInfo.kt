package com.solviria.app.data.model.domain

/**
 * App版本信息数据类
 *
 * @param upgradeVersionName 升级版本名称
 * @param appVersionName App当前版本名称
 * @param hasHigherVersion 是否有更高版本
 * @param upgradeDesc 升级描述
 * @param innerVersion 内部版本号
 */
data class AppVersionInfo(
    val upgradeVersionName: String,
    val appVersionName: String,
    val hasHigherVersion: Boolean,
    val upgradeDesc: String,
    val innerVersion: Int
)
