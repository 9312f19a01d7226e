/*
 * Writes the constructor's px value to the letter spacing preference when invoked.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

class ShowSettingDialog6(
    private val px: Float
) {
    suspend operator fun invoke() {
        ReaderPreference.setLetterSpacing(px)
    }
}
