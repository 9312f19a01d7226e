/*
 * Reads two reader preference flags one after another and returns them as a pair.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference

class ShowSettingDialog18 {
    suspend operator fun invoke(): Pair<Boolean, Boolean> {
        val a = ReaderPreference.readFirstFlag()
        val b = ReaderPreference.readSecondFlag()
        return a to b
    }
}
