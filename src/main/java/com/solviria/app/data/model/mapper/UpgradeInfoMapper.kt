/*
 * Converts upgrade info among the server DTO, the UpgradeDialogInfo model and the stored
 * UpgradeInfoPref. The DTO and pref hold the flags as ints, and the dialog model holds them as
 * Booleans. Only the value 1 counts as true, so null, 0 or 2 all read as false.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.UpgradeDialogInfo
import com.solviria.app.data.model.dto.response.UpgradeInfoDTO
import com.solviria.app.data.model.pref.UpgradeInfoPref

/**
 * Example: forceUpdate 2 gives false, and a null innerVersion gives 0.
 */
fun UpgradeInfoDTO.toUpgradeDialogInfo(): UpgradeDialogInfo {
    return UpgradeDialogInfo(
        forceUpdate = forceUpdate == 1,
        innerVersion = innerVersion ?: 0,
        needUpdate = needUpdate == 1,
        showUpgradePopup = showUpgradePopup == 1,
        publishTime = publishTime.orEmpty(),
        content = content.orEmpty(),
        version = version ?: ""
    )
}

/**
 * Booleans are written back as 1 or 0, so UpgradeInfoPref.toUpgradeDialogInfo restores the same
 * flags.
 */
fun UpgradeDialogInfo.toUpgradeInfoPref(): UpgradeInfoPref {
    return UpgradeInfoPref(
        forceUpdate = if (forceUpdate) 1 else 0,
        innerVersion,
        needUpdate = if (needUpdate) 1 else 0,
        showUpgradePopup = if (showUpgradePopup) 1 else 0,
        publishTime,
        content,
        version
    )
}

/**
 * Uses the same null handling as the DTO mapping, so a pref with missing fields still yields a
 * complete dialog model.
 */
fun UpgradeInfoPref.toUpgradeDialogInfo(): UpgradeDialogInfo {
    return UpgradeDialogInfo(
        forceUpdate = forceUpdate == 1,
        innerVersion = innerVersion ?: 0,
        needUpdate = needUpdate == 1,
        showUpgradePopup = showUpgradePopup == 1,
        publishTime = publishTime.orEmpty(),
        content = content.orEmpty(),
        version = version ?: ""
    )
}
