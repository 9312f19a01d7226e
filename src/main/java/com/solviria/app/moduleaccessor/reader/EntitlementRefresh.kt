package com.solviria.app.moduleaccessor.reader

import com.solviria.app.core.model.Result

/**
 * 立即刷新超清 TTS 权益，刷新成功时返回 true。
 */
suspend fun refreshUltraHdTtsEntitlement(accessor: ReaderModuleAccessor): Boolean =
    when (accessor.entitlementsRepository.refreshEntitlementsNow("ULTRA_HD_TTS")) {
        is Result.Success -> true
        else -> false
    }
