/*
 * Writes the constructor's justify flag to the justify preference when invoked.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

class ShowSettingDialog8(
    private val justify: Boolean
) {
    suspend operator fun invoke() {
        ReaderPreference.setJustify(justify)
    }
}
