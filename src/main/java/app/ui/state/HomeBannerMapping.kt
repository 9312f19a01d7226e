/*
 * Maps a server-config Banner to its home banner UI state. It puts the app language into the image
 * URL and shows one card background color while the image loads or when it fails.
 */
package app.ui.state

import android.content.Context
import android.util.Log
import app.image.source.ImageResource
import locale.AppLanguageProvider
import app.log.ReaderLogger
import app.ui.binding.ImageResData
import com.solviria.app.core.R as CoreR
import com.solviria.app.data.model.domain.serverconfig.Banner

/**
 * Replaces every "{lang}" in the URL with the code, e.g. ".../{lang}/a.png" with "en" gives
 * ".../en/a.png". On an exception it logs the stack trace and returns the URL unchanged.
 */
fun replaceLangPlaceholder(imgUrl: String, langCode: String): String {
    return try {
        imgUrl.replace("{lang}", langCode)
    } catch (e: Exception) {
        ReaderLogger.error("HomeBannerItemUiState", Log.getStackTraceString(e))
        imgUrl
    }
}

fun Banner.toHomeBannerItemUiState(
    context: Context,
    onBannerClickAction: (uiState: HomeBannerItemUiState) -> Unit,
    onCloseClickAction: () -> Unit
): HomeBannerItemUiState {
    val lang = AppLanguageProvider.getAppLanguage(context)
    return HomeBannerItemUiState(
        imageResData = ImageResData(
            imageRes = ImageResource.DrawablePath(replaceLangPlaceholder(imgUrl, lang)),
            placeholder = ImageResource.ColorSource(CoreR.color.core_color_card_page_bg_7),
            error = ImageResource.ColorSource(CoreR.color.core_color_card_page_bg_7)
        ),
        link = link,
        description = description,
        onBannerClickAction = onBannerClickAction,
        onCloseClickAction = onCloseClickAction
    )
}
