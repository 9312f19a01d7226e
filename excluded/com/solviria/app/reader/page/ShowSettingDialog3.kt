/*
 * Writes the constructor's sp and factor to the line height preference in one call.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

class ShowSettingDialog3(
    private val sp: Int,
    private val factor: Double
) {
    suspend operator fun invoke() {
        ReaderPreference.setLineHeight(sp, factor)
    }
}
