/*
 * Keys a third-party book by URL; the hash getter recomputes from url on every access.
 */
package com.solviria.app.data.model.domain.book.thirdparty

import com.solviria.app.core.utils.FileChecksum

data class ThirdPartyBookKey(val url: String) {

    val thirdPartyBookUrlMd5: String get() = with(FileChecksum) { url.stringMd5() }
}
