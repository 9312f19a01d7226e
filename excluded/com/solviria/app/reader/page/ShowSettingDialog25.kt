/*
 * Stores the background image state held since construction into reader preferences on each
 * invocation.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.preference.ReaderPreference

class ShowSettingDialog25(
    private val state: BackgroundImageState
) {
    suspend operator fun invoke() {
        ReaderPreference.setBackgroundImage(state)
    }
}
