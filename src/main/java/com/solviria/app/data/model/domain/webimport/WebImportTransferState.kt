/*
 * Transfer lifecycle states, declared from Created through Success, plus Failed.
 */
package com.solviria.app.data.model.domain.webimport

enum class WebImportTransferState {
    Created,
    Uploading,
    Ready,
    Downloading,
    Importing,
    Success,
    Failed,
}
