/*
 * Maps each import-preparation result for a picked file to UI feedback. A failure hides loading
 * and shows an error toast. An already-imported file and a completed one both hide loading and
 * post navigation to a new HomeActivity request after a 200 ms delay; the already-imported case
 * also shows a toast first.
 */
package com.solviria.app.page.home

import app.log.ReaderLogger
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareProcessData
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareState
import com.solviria.app.resource.R
import kotlinx.coroutines.delay

class ImportPrepareAction(private val viewModel: HomeViewModel) {
    suspend operator fun invoke(value: ImportPrepareProcessData) {
        val uri = value.uri
        val importPrepareState = value.importPrepareState
        ReaderLogger.debug(
            viewModel.logTag,
            "importPrepareProcessDataFlow: uri=$uri, importPrepareState=$importPrepareState"
        )
        when (importPrepareState) {
            is ImportPrepareState.Failure -> {
                viewModel.hideLoading()
                viewModel.showToastResource(R.string.str_import_failed)
            }

            is ImportPrepareState.AlreadyImported -> {
                viewModel.hideLoading()
                viewModel.showToastResource(R.string.str_file_already_imported)
                // delay suspends this coroutine, so navigation is posted 200 ms after the toast
                // request rather than at once.
                delay(200);
                viewModel.postNavigateActivity(HomeActivity.createRequest())
            }

            is ImportPrepareState.Complete -> {
                viewModel.hideLoading()
                // The same 200 ms wait is kept here even though no toast is shown.
                delay(200);
                viewModel.postNavigateActivity(HomeActivity.createRequest())
            }
            // Idle and Preparing need no step here.
            else -> Unit
        }
    }
}
