/*
 * Handles the "addBooks" and "openapp" routes by adding shared books through ShareUserCase and
 * then, unless the request came through the web JS bridge, opening the home screen. It reads
 * comma-separated bookids, a shareId and an optional open flag from request.params. If either id
 * is missing it applies the same navigation rule and reports PARAM_ERROR. Otherwise the work runs
 * in applicationScope, so handle returns before the callback fires.
 */
package com.solviria.app.data.router.action.handler

import android.content.Context
import app.image.source.NavigationLauncher
import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.RouteSource
import com.solviria.app.data.router.action.ActionRequest
import com.solviria.app.data.usecase.ShareUserCase
import com.solviria.app.page.home.HomeActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AddShareBooksActionHandler(
    private val applicationScope: CoroutineScope,
    private val shareUserCase: ShareUserCase,
) : ActionHandler {
    override fun canHandle(action: String): Boolean {
        return action == "addBooks" ||
                action == "openapp"
    }

    override fun handle(context: Context, request: ActionRequest) {
        val params = request.params
        val source = request.source
        // Blank entries are dropped, so "a,,b" becomes ["a","b"]; the value is null when the
        // parameter is absent.
        val bookIds = params["bookids"]?.split(",")?.filter { it.isNotBlank() }
        val shareId = params["shareId"]
        val isOpenImmediately = params["open"]
        ReaderLogger.debug(TAG, "handle: add share books action,shareId=$shareId,bookIds=$bookIds,open=$isOpenImmediately")
        // Both ids are required, and " ," counts as missing because filtering leaves an empty
        // list.
        if (bookIds.isNullOrEmpty() || shareId.isNullOrEmpty()) {
            if (source != RouteSource.WEB_JS_BRIDGE) {
                NavigationLauncher.startActivity(HomeActivity.createRequest(), context)
            } else {
                ReaderLogger.warn(TAG, "handle 111: source from WEB_JS_BRIDGE, no need to navigate to home page")
            }
            request.callback?.invoke(RouteResult.PARAM_ERROR)
            return
        }

        // The call runs in the application scope, so it outlives the caller; the captured context
        // is used later for navigation.
        applicationScope.launch {
            val addShareResult = shareUserCase(shareId, bookIds)
            ReaderLogger.error(TAG, "handle: result=$addShareResult")
            when (addShareResult) {
                is Result.Success -> {
                    val addShareBookIds = addShareResult.data
                    // Only the first returned id is opened, and only when open parses as true.
                    // String.toBoolean ignores case but gives false for "1" or "yes", so those
                    // open the library tab with no book.
                    val bookId = if (addShareBookIds.isNotEmpty() && isOpenImmediately?.toBoolean() == true) {
                        addShareBookIds[0]
                    } else {
                        null
                    }
                    ReaderLogger.warn(TAG, "handle: addShareBooks result=$addShareBookIds,openBookId=$bookId")
                    if (source != RouteSource.WEB_JS_BRIDGE) {
                        NavigationLauncher.startActivity(HomeActivity.createRequest(openBookId = bookId, openTabName = "library"), context)
                    } else {
                        ReaderLogger.warn(TAG, "handle 222: source from WEB_JS_BRIDGE, no need to navigate to home page")
                    }
                    request.callback?.invoke(RouteResult.SUCCESS)
                }

                else -> {
                    // Any non-Success result reports EXECUTE_FAILED and triggers no navigation.
                    request.callback?.invoke(RouteResult.EXECUTE_FAILED)
                }
            }
        }
    }

    companion object {
        private const val TAG = "AddShareBooksActionHand"
    }
}
