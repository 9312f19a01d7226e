/*
 * Fetches favorite voices from the given data source and passes its Result through unchanged.
 */
package com.solviria.app.reader.page

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.datasource.remote.voice.VoiceApiDataSource
import com.solviria.app.reader.data.model.network.response.VoiceDetailDTO

internal suspend fun favoriteListDeferred(ds: VoiceApiDataSource): Result<List<VoiceDetailDTO>> = ds.getFavoriteVoices()
