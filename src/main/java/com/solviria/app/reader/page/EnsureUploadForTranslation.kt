/*
 * Suspends on the view model's upload-for-translation step and returns its nullable string result
 * unchanged.
 */
package com.solviria.app.reader.page

internal suspend fun NativeReaderFragment.ensureUploadForTranslation(viewModel: ReaderViewModel): String? {
    return viewModel.ensureCurrentBookUploadedForTranslation()
}
