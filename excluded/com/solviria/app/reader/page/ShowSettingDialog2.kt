/*
 * Fetches the provider's link color and saves it as the reader link color preference.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.preference.ReaderPreference
import provider.LinkColorProvider

class ShowSettingDialog2 {
    suspend operator fun invoke() {
        val color: Int = LinkColorProvider.getColor()
        ReaderPreference.setLinkColor(color)
    }
}
