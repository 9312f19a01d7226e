/*
 * Turns a page identifier and string parameters into a screen launch and reports the outcome as a
 * RouteResult. "library" opens the home screen in its library mode through NavigationLauncher,
 * "reader" passes a book id to the injected ReaderLauncher, and any other identifier is only
 * logged.
 */
package app.router

import android.content.Context
import com.solviria.app.data.router.RouteResult
import app.image.source.NavigationLauncher
import app.log.ReaderLogger
import com.solviria.app.moduleaccessor.reader.ReaderLauncher
import com.solviria.app.page.home.HomeActivity

/**
 * 页面路由器实现
 *
 * 根据页面标识符和参数进行路由跳转
 */
class PageRouterImpl(
    private val readerModuleAccessor: ReaderLauncher
) : PageRouter {
    companion object {
    }

    override fun navigate(
        context: Context,
        page: String,
        params: Map<String, String>
    ): RouteResult {
        ReaderLogger.debug( "PageRouter", "navigatePage: page=$page, params=$params")

        return when (page) {
            "library" -> {
                // 跳转到主页（书架页面）
                NavigationLauncher.startActivity(HomeActivity.createForLibrary(), context)
                RouteResult.SUCCESS
            }

            "reader" -> {
                // 跳转到阅读器
                val bookId = params["bookId"]
                val enableSpeechMode = params["enableSpeechMode"]
                // A missing or non-numeric enableSpeechMode becomes 0, so only a value parsing to
                // 1 (such as "1") sets autoStartTts; "true" does not.
                val enableSpeech = enableSpeechMode?.toIntOrNull() ?: 0
                if (!bookId.isNullOrEmpty()) {
                    readerModuleAccessor.launch(
                        context,
                        ReaderLauncher.ReaderLaunchParam(
                            bookId,
                            autoStartTts = enableSpeech == 1,
                        ),
                    )
                    RouteResult.SUCCESS
                } else {
                    ReaderLogger.error("PageRouter", "navigatePage->reader: bookId is null")
                    // A missing or empty bookId launches nothing and reports PARAM_ERROR to the
                    // caller.
                    RouteResult.PARAM_ERROR
                }
            }

            else -> {
                // 不支持的页面
                ReaderLogger.warn("PageRouter", "onClickBannerItem: unknown page=$page")
                // Unknown identifiers return UNSUPPORTED instead of throwing.
                RouteResult.UNSUPPORTED
            }
        }
    }
}
