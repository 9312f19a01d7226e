/*
 * Writes the constructor's dp value to the bottom margin preference when invoked.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

class ShowSettingDialog7(
    private val dp: Int
) {
    suspend operator fun invoke() {
        ReaderPreference.setMarginBottom(dp)
    }
}
