/*
 * Writes the constructor's extra value to the paragraph spacing preference when invoked.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

class ShowSettingDialog4(
    private val extra: Int
) {
    suspend operator fun invoke() {
        ReaderPreference.setParagraphSpacing(extra)
    }
}
