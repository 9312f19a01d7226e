/*
 * Returns search, bookmark and note preference objects, one per storage name, and caches them so
 * repeated calls for the same user and environment share an instance. Each getter builds the name
 * by prefixing a fixed base with the user id and then with the environment. It then looks the name
 * up in preferenceCache under a lock, and on a miss creates and stores a new object.
 */
package app.preference

import com.solviria.app.core.preference.PreferenceMarker
import com.solviria.app.data.preference.bookmark.BookmarkPreference
import com.solviria.app.data.preference.bookmark.IBookmarkPreference
import com.solviria.app.data.preference.note.INotePreference
import com.solviria.app.data.preference.note.NotePreference
import com.solviria.app.data.preference.search.ISearchPreference
import com.solviria.app.data.preference.search.SearchPreference
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.env.EnvConfig
import app.env.EnvConfigSource
import app.log.ReaderLogger

/**
 * [PreferenceProvider]实现类
 */
class PreferenceProviderImpl(
    private val envManager: EnvConfigSource<EnvConfig>,
    private val userRepository: IUserRepository
) : PreferenceProvider {

    /**
     * Keyed by the full prefixed name, so each user and environment gets its own entry; nothing in
     * this class removes entries, so instances for earlier users stay cached.
     */
    private val preferenceCache: MutableMap<String, PreferenceMarker> = mutableMapOf()

    /**
     * Guards preferenceCache; name building runs outside the lock because only the map is shared.
     */
    private val lock = Any()

    override fun getSearchPreference(): ISearchPreference {
        // The user-id prefix is applied to the base name first and the environment prefix to that
        // result; swapping the two calls would change the stored names.
        val preferenceName = envManager.getNameWithEnvPrefix(
            userRepository.getNameWithUserIdPrefix(
                "search_pref"
            )
        )
        ReaderLogger.debug(TAG, "getSearchPreference: preferenceName=$preferenceName")
        // Lookup and insert stay in one synchronized block, so two threads asking for the same
        // name cannot each create their own instance.
        synchronized(lock) {
            val cachePreference: ISearchPreference? =
                preferenceCache.get(preferenceName) as? ISearchPreference
            return if (cachePreference != null) {
                cachePreference
            } else {
                val preference = SearchPreference(preferenceName)
                preferenceCache.put(preferenceName, preference)
                preference
            }
        }
    }

    override fun getBookmarkPreference(): IBookmarkPreference {
        val preferenceName = envManager.getNameWithEnvPrefix(
            userRepository.getNameWithUserIdPrefix(
                "bookmark_pref"
            )
        )
        ReaderLogger.debug(TAG, "getBookmarkPreference: preferenceName=$preferenceName")
        synchronized(lock) {
            val cachePreference: IBookmarkPreference? =
                preferenceCache.get(preferenceName) as? IBookmarkPreference
            return if (cachePreference != null) {
                cachePreference
            } else {
                val preference = BookmarkPreference(preferenceName)
                preferenceCache.put(preferenceName, preference)
                preference
            }
        }
    }

    override fun getNotePreference(): INotePreference {
        val preferenceName = envManager.getNameWithEnvPrefix(
            userRepository.getNameWithUserIdPrefix(
                "note_pref"
            )
        )
        ReaderLogger.debug(TAG, "getNotePreference: preferenceName=$preferenceName")
        synchronized(lock) {
            val cachePreference: INotePreference? =
                preferenceCache.get(preferenceName) as? INotePreference
            return if (cachePreference != null) {
                cachePreference
            } else {
                val preference = NotePreference(preferenceName)
                preferenceCache.put(preferenceName, preference)
                preference
            }
        }
    }

    companion object {
        private const val TAG = "PreferenceProvider"
    }
}
