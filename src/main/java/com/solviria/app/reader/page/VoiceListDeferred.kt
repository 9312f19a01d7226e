/*
 * Fetches the voice list from the data source's getVoiceListNew call and returns its Result
 * unchanged.
 */
package com.solviria.app.reader.page

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.datasource.remote.voice.VoiceApiDataSource
import com.solviria.app.reader.data.model.network.response.RemoteVoice

internal suspend fun voiceListDeferred(ds: VoiceApiDataSource): Result<List<RemoteVoice>> = ds.getVoiceListNew()
