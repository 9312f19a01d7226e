/*
 * Declares the suspend remote operations on clone voices (list, look up by file id, edit, save,
 * delete), each wrapping its payload in the app's Result type.
 */
package com.solviria.feature.valnetro.impl.data.datasource.remote.clone

import com.solviria.feature.valnetro.impl.data.model.dto.request.EditCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.request.SaveCloneVoiceRequest
import com.solviria.feature.valnetro.impl.data.model.dto.response.CloneVoiceDTO

interface CloneVoiceRemoteDataSource {
    suspend fun getCloneVoices(): com.solviria.app.core.model.Result<List<CloneVoiceDTO>>
    /**
     * Looks a voice up by the uploaded file's id, not by the voice id that deleteCloneVoice takes.
     */
    suspend fun getCloneVoiceByFileId(fileId: String): com.solviria.app.core.model.Result<CloneVoiceDTO>
    suspend fun editCloneVoice(request: EditCloneVoiceRequest): com.solviria.app.core.model.Result<CloneVoiceDTO>
    suspend fun saveCloneVoice(request: SaveCloneVoiceRequest): com.solviria.app.core.model.Result<CloneVoiceDTO>
    /**
     * The success payload is typed Any, so callers can only treat it as a completion signal.
     */
    suspend fun deleteCloneVoice(voiceId: String): com.solviria.app.core.model.Result<Any>

}
