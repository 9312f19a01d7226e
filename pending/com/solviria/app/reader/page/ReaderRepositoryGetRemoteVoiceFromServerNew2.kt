package com.solviria.app.reader.page

import com.solviria.app.core.model.Result
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.preference.ReaderPreference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import app.log.ReaderLogger
import app.service.locator.ServiceLocator
import app.valnetro.myvoice.ValneTroService

/**
 * Loads the remote voice list and voice tags, syncs favorite and recent voices for logged-in members,
 * marks favorites in the list, saves it and returns it.
 */
suspend fun getRemoteVoiceFromServerNew2(
    scope: CoroutineScope,
): Result<List<RemoteVoice>> {

    val voiceApi = getVoiceApiDataSourceBridge()
        ?: return Result.Error(Exception("voice api data source is null"))

    val uid = ReaderPreference.currentOwner()


    // Launch independent requests in parallel
    val deferredRemote = scope.async { voiceApi.getVoiceListNew() }
    val deferredVoiceTags = scope.async { voiceApi.getVoiceTags() }


    // Precheck
    var precheckOk: Boolean = false
    Reader.getMediaController()?.readingIntervalRepository?.let { accountHook ->
        precheckOk = accountHook.isMemberLogin()
        if (precheckOk)
            syncVoiceApiBridge(voiceApi)
    }



    val remoteResult = deferredRemote.await()
    val voiceTagsResult = deferredVoiceTags.await()
    if (voiceTagsResult is Result.Success) {
        voiceTags.value = voiceTagsResult.data
    } else {
        ReaderLogger.warn(
            "ReaderRepository",
            "get voice tags failed: $voiceTagsResult"
        )
    }
    // If the account changed while the requests ran, return the raw list without syncing or
    // saving, so one owner's favorites never land in another's preferences.
    if (ReaderPreference.currentOwner() != uid) {
        return remoteResult
    }


    if (remoteResult is Result.Success) {
        syncPublicVoicesBridge(remoteResult.data)

        if (precheckOk) {
            syncVoiceApiBridge(voiceApi)
        }
    }

    val cachedFavoriteEngines = ReaderPreference.getFavoriteVoiceIds()
    val cachedRecentEngines = ReaderPreference.getRecentVoiceIds()

    // Favorites are fetched remotely only for a logged-in member with no cached favorite ids;
    // otherwise the local cache is used.
    val deferredFavoriteVoices = if (precheckOk && cachedFavoriteEngines.isEmpty()) {
        scope.async { voiceApi.getFavoriteVoices() }
    } else {
        null
    }

    val deferredRecentVoices = if (precheckOk && cachedRecentEngines.isEmpty() ) {
        scope.async { voiceApi.getRecentVoices() }
    } else {
        null
    }

    val favoriteVoicesResult = deferredFavoriteVoices?.await()
    val recentVoicesResult = deferredRecentVoices?.await()

    // Check result
    if (ReaderPreference.currentOwner() != uid) {
        return remoteResult
    }

    (favoriteVoicesResult as? Result.Success)?.data?.let {
        syncFavoriteVoices(it)
    } ?:
    favoriteVoicesResult?.let {
        ReaderLogger.warn(
            "ReaderRepository",
            "get favorite voices failed: $it"
        )
    }

    (recentVoicesResult as? Result.Success)?.data?.let {
        syncRecentVoices(it)
    } ?:
    recentVoicesResult?.let {
        ReaderLogger.warn(
            "ReaderRepository",
            "get recent voices failed: $it"
        )
    }


    // A failed list is returned only after tags, favorites and recents were handled, so those
    // syncs still run.
    if (remoteResult !is Result.Success) {
        return remoteResult
    }

    // Local favorite engines are the fallback when remote favorites were not fetched or failed.
    val favoriteEngines = ReaderPreference.favoriteVoiceEngines().first().toSet()
    // Only PUBLIC favorites count; other voice types are left out, so they never mark an entry in
    // the public list as favorite.
    val publicFavoriteIds = (favoriteVoicesResult as? Result.Success)?.data?.filter { it.voiceType.equals("PUBLIC", ignoreCase = true) }?.map { it.voiceId }?.toSet()

    // When remote favorites exist, matching is by voice id; otherwise by engine, so two voices
    // sharing an engine are both marked.
    val processedList = remoteResult.data.map { voice ->
        val isFavorite = if (publicFavoriteIds != null) {
            publicFavoriteIds.contains(voice.voiceId)
        } else {
            favoriteEngines.contains(voice.voiceEngine)
        }
        voice.copy(isFavorite = isFavorite)
    }

    // Covers both a skipped fetch (null) and a failed one.
    if ((favoriteVoicesResult as? Result.Success)?.data == null){
        // Without remote favorites, select the clone voices whose engine is a local favorite
        ServiceLocator.getService(ValneTroService::class.java).selectVoices(ServiceLocator.getService(ValneTroService::class.java).cloneVoices.value.filter { favoriteEngines.contains(it.ttsId) }.map { it.voiceId }.toSet())
    }

    ReaderPreference.saveVoices(processedList)

    return Result.Success(processedList)
}
