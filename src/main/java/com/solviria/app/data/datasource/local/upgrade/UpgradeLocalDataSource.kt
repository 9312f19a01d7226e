package com.solviria.app.data.datasource.local.upgrade

import com.solviria.app.data.model.pref.UpgradeCheckRecordPref
import com.solviria.app.data.model.pref.UpgradeInfoPref

/**
 * 本地数据源：升级信息
 */

interface UpgradeLocalDataSource {

    /**
     * 获取本地存储的检查记录，即升级弹窗是否弹过，弹窗时间，忽略的版本
     *
     * @return [UpgradeCheckRecordPref]
     */
    suspend fun getAppUpgradeCheckRecord(): UpgradeCheckRecordPref

    /**
     * 保存版本 upgrade 检查记录，即升级弹窗是否弹过，弹窗时间，忽略的版本
     *
     * @param record [UpgradeCheckRecordPref]
     */
    suspend fun saveAppUpgradeCheckRecord(record: UpgradeCheckRecordPref)

    /**
     * 返回本地存储的升级信息
     *
     * @return [UpgradeInfoPref]
     */
    suspend fun getUpgradeInfo(): UpgradeInfoPref?

    /**
     * 判断并保存新的升级信息，如果有新的记录则返回 true
     * @param upgradeInfoPref UpgradeInfoPref
     * @return Boolean : 如果没有新的升级信息则返回 false
     */
    suspend fun checkAndSaveUpgradeInfoPref(upgradeInfoPref: UpgradeInfoPref): Boolean
}
