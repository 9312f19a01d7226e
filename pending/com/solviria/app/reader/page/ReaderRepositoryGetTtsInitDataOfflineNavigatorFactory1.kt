package com.solviria.app.reader.page

import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO

suspend fun offlineNavigatorFactory(): OfflineModelDownloadDTO? {
    // Reads only the cached catalog; returns null when the repository or its cached snapshot is
    // absent.
    val snapshot = Reader.offlineTtsRepository?.readCachedCatalog()
    return snapshot?.model

}
