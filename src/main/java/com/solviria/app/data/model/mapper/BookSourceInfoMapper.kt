/*
 * Converts book-source settings between the server response, the stored preference form and the
 * domain model BookSourceInfo. The domain form carries min and max capture counts that neither the
 * response nor the preference holds, so callers pass them in whenever a domain object is built;
 * going from domain to preference drops them again.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.search.BookSourceInfo
import com.solviria.app.data.model.dto.response.BookSourceInfoDTO
import com.solviria.app.data.model.pref.BookSourceInfoPref

fun BookSourceInfoPref.BookSourcePref.toBookSource(): BookSourceInfo.BookSource {
    return BookSourceInfo.BookSource(
        id = id,
        name = name,
        enable = enable
    )
}

fun BookSourceInfoDTO.toBookSourceInfo(
    minCaptureCount: Int,
    maxCaptureCount: Int,
    defaultCaptureCount: Int
): BookSourceInfo {

    val userStores = userStores
    // If userStores is null or empty, every entry in stores becomes a key, so all sources come out
    // enabled; otherwise only the user's picks do. For example, stores A, B, C with userStores [B]
    // yields only B enabled.
    val targetSet = if (userStores.isNullOrEmpty()) {
        stores.associateBy { it.id }
    } else {
        userStores.associateBy { it.id }
    }

    // The list's order and membership follow stores alone, so a userStores id that is absent from
    // stores is dropped.
    val bookSourceList = stores.map {
        BookSourceInfo.BookSource(
            id = it.id,
            name = it.name,
            enable = targetSet.containsKey(it.id)
        )
    }

    // A null size falls back to the caller's default, and the count is not clamped to the min and
    // max here.
    val realCount = size ?: defaultCaptureCount

    return BookSourceInfo(
        bookSourceList = bookSourceList,
        captureCountEachSource = realCount,
        minCaptureCountEachSource = minCaptureCount,
        maxCaptureCountEachSource = maxCaptureCount
    )
}

fun BookSourceInfo.toBookSourceInfoPref(): BookSourceInfoPref {
    val bookSourcePrefList = bookSourceList.map { it.toBookSourcePref() }
    return BookSourceInfoPref(
        bookSourceList = bookSourcePrefList,
        captureCountEachSource = captureCountEachSource
    )
}

fun BookSourceInfo.BookSource.toBookSourcePref(): BookSourceInfoPref.BookSourcePref {
    return BookSourceInfoPref.BookSourcePref(
        id = id,
        name = name,
        enable = enable
    )
}

fun BookSourceInfoPref.toBookSourceInfo(
    minCaptureCount: Int,
    maxCaptureCount: Int
): BookSourceInfo {
    val bookSourceList = bookSourceList.map { it.toBookSource() }
    return BookSourceInfo(
        bookSourceList = bookSourceList,
        captureCountEachSource = captureCountEachSource,
        minCaptureCountEachSource = minCaptureCount,
        maxCaptureCountEachSource = maxCaptureCount
    )
}
