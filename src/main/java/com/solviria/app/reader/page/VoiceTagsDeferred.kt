/*
 * Fetches voice tags from the given data source and returns its Result unchanged.
 */
package com.solviria.app.reader.page

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.datasource.remote.voice.VoiceApiDataSource
import com.solviria.app.reader.data.model.network.response.VoiceTagsDTO

internal suspend fun voiceTagsDeferred(ds: VoiceApiDataSource): Result<VoiceTagsDTO> = ds.getVoiceTags()
