/*
 * Stores two upgrade-related records as JSON strings in IUpgradePreference, converting them with
 * Moshi adapters whose target type is read from an anonymous TypeToken subclass. Reads that fail
 * to parse fall back to a default-constructed object, and writes that fail to serialize store an
 * empty string. getUpgradeInfo fills the in-memory upgradeInfo cache that
 * checkAndSaveUpgradeInfoPref compares against. If getUpgradeInfo has not run first, the cache is
 * null, so any incoming info counts as new and is written.
 */
package com.solviria.app.data.datasource.local.upgrade

import app.log.ReaderLogger
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.pref.UpgradeCheckRecordPref
import com.solviria.app.data.model.pref.UpgradeInfoPref
import com.solviria.app.data.preference.upgrade.IUpgradePreference
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本地数据源：升级信息
 *
 * @param upgradePreference 升级信息本地存储文件
 */
class UpgradeLocalSource(
    private val upgradePreference: IUpgradePreference,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : UpgradeLocalDataSource {
    /**
     * 获取本地存储的检查记录，即升级弹窗是否弹过，弹窗时间，忽略的版本
     *
     * @return [UpgradeCheckRecordPref]
     */
    override suspend fun getAppUpgradeCheckRecord(): UpgradeCheckRecordPref {
        val json = upgradePreference.getAppUpgradeCheckRecordJson()
        ReaderLogger.info(
            "UpgradeLocalSource",
            "getAppUpgradeCheckRecord : json=${json}"
        )
        // Only the parsing step moves to ioDispatcher; the preference read above runs on the
        // caller's context. Any exception during parsing becomes null instead of propagating.
        val recordPref = withContext(ioDispatcher) {
            return@withContext try {
                // 通过匿名子类的泛型父类取得实际类型
                val type = ((object : MoshiProvider.TypeToken<UpgradeCheckRecordPref>() {})
                    .javaClass.genericSuperclass as ParameterizedType).actualTypeArguments.first()
                val adapter = MoshiProvider.getMoshi().adapter<UpgradeCheckRecordPref>(type)
                // fromJson can also return null without throwing, for example when the stored text
                // is the JSON literal null.
                adapter.fromJson(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        // A missing, empty or malformed record yields a fresh default, so callers never receive
        // null.
        return recordPref ?: UpgradeCheckRecordPref()
    }

    /**
     * 保存版本 upgrade 检查记录，即升级弹窗是否弹过，弹窗时间，忽略的版本
     *
     * @param record [UpgradeCheckRecordPref]
     */
    override suspend fun saveAppUpgradeCheckRecord(record: UpgradeCheckRecordPref) {
        // Serialization runs on the caller's context. On failure the empty string is still saved,
        // which overwrites the previous record, and the next read then falls back to the default.
        val json = try {
            val type = ((object : MoshiProvider.TypeToken<UpgradeCheckRecordPref>() {})
                .javaClass.genericSuperclass as ParameterizedType).actualTypeArguments.first()
            val checkRecordAdapter = MoshiProvider.getMoshi().adapter<UpgradeCheckRecordPref>(
                type
            ).indent("")
            checkRecordAdapter.toJson(record)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        ReaderLogger.info(
            "UpgradeLocalSource",
            "saveAppUpgradeCheckRecord : json=${json}"
        )
        upgradePreference.saveAppUpgradeCheckRecordJson(json)
    }

    /**
     * 返回本地存储的升级信息
     *
     * @return [UpgradeInfoPref]
     */
    override suspend fun getUpgradeInfo(): UpgradeInfoPref {
        val json = upgradePreference.getAppUpgradeInfoJson()
        return withContext(ioDispatcher) {
            ReaderLogger.info(
                "UpgradeLocalSource",
                "getUpgradeInfo : json=${json}"
            )
            val parsed = try {
                val type = ((object : MoshiProvider.TypeToken<UpgradeInfoPref>() {})
                    .javaClass.genericSuperclass as ParameterizedType).actualTypeArguments.first()
                val infoPrefAdapter = MoshiProvider.getMoshi()
                    .adapter<UpgradeInfoPref>(
                        type
                    )
                infoPrefAdapter.fromJson(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            // The cache is set even when the default object is used, so after this call
            // upgradeInfo is non-null.
            val nonNull = parsed ?: UpgradeInfoPref()
            upgradeInfo = nonNull
            return@withContext nonNull
        }
    }

    /**
     * 判断并保存新的升级信息，如果有新的记录则返回 true
     * @param upgradeInfoPref UpgradeInfoPref
     * @return Boolean : 如果没有新的升级信息则返回 false
     */
    override suspend fun checkAndSaveUpgradeInfoPref(upgradeInfoPref: UpgradeInfoPref): Boolean {
        // Compares with UpgradeInfoPref's equals against the last value read or saved, not against
        // the preference contents. For example, a second call with an equal object returns false
        // without writing.
        val equals = upgradeInfo == upgradeInfoPref
        if (equals) {
            // 更新的升级信息和当前保存升级信息一致
            ReaderLogger.info(
                "UpgradeLocalSource",
                "checkAndSaveUpgradeInfoPref: upgradeInfoPref not changed"
            )
            return false
        }

        // As with the check record, a serialization failure still persists an empty string and
        // reports true.
        val json = try {
            val type = ((object : MoshiProvider.TypeToken<UpgradeInfoPref>() {})
                .javaClass.genericSuperclass as ParameterizedType).actualTypeArguments.first()
            val infoPrefAdapter = MoshiProvider.getMoshi()
                .adapter<UpgradeInfoPref>(
                    type
                ).indent("")
            infoPrefAdapter.toJson(upgradeInfoPref)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        ReaderLogger.info(
            "UpgradeLocalSource",
            "checkAndSaveUpgradeInfoPref : json=${json}"
        )
        // 更新保存数据
        upgradePreference.saveAppUpgradeInfoJson(json)
        // Updated only after the preference write, so the next comparison sees the value just
        // stored.
        upgradeInfo = upgradeInfoPref
        return true
    }

    private var upgradeInfo: UpgradeInfoPref? = null

    companion object
}
