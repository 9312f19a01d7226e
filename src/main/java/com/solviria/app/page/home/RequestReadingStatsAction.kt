/*
 * Logs that reading stats changed, then calls the view model's onCompleteAction; nothing else
 * happens here.
 */
package com.solviria.app.page.home

import app.log.ReaderLogger

class RequestReadingStatsAction(private val viewModel: HomeViewModel) {
    suspend operator fun invoke() {
        ReaderLogger.debug(viewModel.logTag, "requestReadingStats: reading stat changed")
        viewModel.onCompleteAction()
    }
}
