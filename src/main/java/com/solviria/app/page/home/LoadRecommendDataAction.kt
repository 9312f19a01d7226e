/*
 * Suspends until the recommend repository's request for the recommended book list returns, and
 * gives the caller nothing back.
 */
package com.solviria.app.page.home

class LoadRecommendDataAction(private val viewModel: HomeViewModel) {
    suspend operator fun invoke() {
        val result = viewModel.recommendRepository.requestRecommendBookList()
    }
}
