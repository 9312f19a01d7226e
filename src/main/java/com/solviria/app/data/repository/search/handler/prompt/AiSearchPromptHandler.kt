/*
 * Keeps the AI search example prompt groups in memory and exposes them as a state flow. Loading
 * reads the per-language JSON saved in preferences, and falls back to a bundled asset when that
 * JSON is missing or does not parse. It can then ask the server for fresh groups, at most once per
 * seven days for each language. A successful server reply replaces the flow value and is saved as
 * JSON together with the request time. Loading and refreshing run in application-scope coroutines,
 * so the flow stays empty, and random picks return nothing, until a load has finished.
 */
package com.solviria.app.data.repository.search.handler.prompt

import android.content.Context
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.map
import com.solviria.app.core.utils.AssetUtils
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.datasource.remote.search.WebBookSourceApi
import com.solviria.app.data.model.domain.search.ai.ExamplePrompt
import com.solviria.app.data.model.domain.search.ai.ExamplePromptGroup
import com.solviria.app.data.model.mapper.toExamplePromptGroup
import com.solviria.app.data.model.mapper.toExamplePromptGroupPref
import com.solviria.app.data.model.pref.ExamplePromptGroupPref
import com.squareup.moshi.Types
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import locale.AppLanguageProvider
import app.log.ReaderLogger
import app.preference.PreferenceProvider
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class AiSearchPromptHandler(
    private val appContext: Context,
    private val applicationScope: CoroutineScope,
    private val preferenceProvider: PreferenceProvider,
    private val searchBookApiSource: WebBookSourceApi
) : IAiSearchPromptHandler {
    /**
     * Starts empty, is written by the load and refresh coroutines, and is read by
     * getRandomExamplePrompts.
     */
    private val _examplePromptGroupListFlow = MutableStateFlow<List<ExamplePromptGroup>>(emptyList())
    override val examplePromptGroupListFlow: StateFlow<List<ExamplePromptGroup>> =
        _examplePromptGroupListFlow.asStateFlow()

    /**
     * Any exception while parsing, or a null from the adapter, yields an empty list, so the caller
     * treats unreadable JSON the same as missing JSON.
     */
    private fun convertExamplePromptGroup(json: String): List<ExamplePromptGroup> {
        if (json.isEmpty()) return emptyList()

        val groupList = try {
            val type =
                Types.newParameterizedType(List::class.java, ExamplePromptGroupPref::class.java)
            MoshiProvider.getMoshi().adapter<List<ExamplePromptGroupPref>>(type).fromJson(json)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        return groupList?.map { it.toExamplePromptGroup() } ?: emptyList()
    }

    override fun loadAiSearchExamplePrompts(checkAndRefreshFromServer: Boolean) {
        ReaderLogger.debug(
            TAG,
            "loadAiSearchExamplePrompts： checkAndRefreshFromServer=$checkAndRefreshFromServer"
        )
        applicationScope.launch {
            val language = AppLanguageProvider.getAppLanguage(appContext)
            ReaderLogger.debug(TAG, "loadAiSearchExamplePrompts: language=${language}")

            /**
             * 在线提示词数据
             */
            val prefs = preferenceProvider.getSearchPreference()
            val prompts = prefs.getAiSearchExamplePromptsJson(language)
            var groupList = convertExamplePromptGroup(prompts)
            // The saved JSON was absent or could not be parsed, so the bundled defaults for this
            // language are used instead.
            if (groupList.isEmpty()) {
                ReaderLogger.warn(TAG, "load from default data")
                /**
                 * 默认提示词数据
                 */
                val defaultJson =
                    AssetUtils.readAssetText(appContext, getDefaultExamplePromptsFilePath(language))
                groupList = convertExamplePromptGroup(defaultJson)
            }

            // This is published even when both sources gave an empty list.
            _examplePromptGroupListFlow.value = groupList

            // Local data is already in the flow before the network is tried, so readers have
            // prompts while the refresh runs in its own coroutine.
            if (checkAndRefreshFromServer) {
                checkAndRefreshAiSearchExamplePrompts()
            }
        }
    }

    /**
     * Takes up to groupCount distinct groups, then up to promptsPerGroup prompts from each of
     * them. For example, chosen groups holding 2, 0 and 5 prompts with promptsPerGroup=2 give
     * 2+0+2 = 4 prompts.
     */
    private fun selectRandomPrompts(
        groups: List<ExamplePromptGroup>,
        groupCount: Int,
        promptsPerGroup: Int,
        random: Random
    ): List<ExamplePrompt> {
        val list = ArrayList<ExamplePrompt>()
        val randomGroups = groups.pickRandomElements(groupCount, random)
        randomGroups.forEach { group ->
            if (group.prompts.isNotEmpty()) {
                list.addAll(group.prompts.pickRandomElements(promptsPerGroup, random))
            }
        }
        return list
    }

    override fun getRandomExamplePrompts(
        groupCount: Int,
        promptsPerGroup: Int,
        lastResult: List<ExamplePrompt>?
    ): List<ExamplePrompt> {
        val groups = examplePromptGroupListFlow.value
        if (groups.isEmpty() || groupCount <= 0 || promptsPerGroup <= 0) {
            return emptyList()
        }

        val rdm = Random
        val maxRetries = 5

        // Redraws up to five times to get a list that differs from lastResult by list equality. A
        // sixth draw is returned unchecked, so it can still match. It matches every time when both
        // counts cover every group and prompt, because the full list keeps its order.
        repeat(maxRetries) {
            val result = selectRandomPrompts(groups, groupCount, promptsPerGroup, rdm)
            if (result != lastResult) return result
        }
        return selectRandomPrompts(groups, groupCount, promptsPerGroup, rdm)
    }

    /**
     * The language is fixed before launch, so the throttle time and the saved data use the
     * language current at call time.
     */
    override fun checkAndRefreshAiSearchExamplePrompts() {
        val language = AppLanguageProvider.getAppLanguage(appContext)
        ReaderLogger.debug(TAG, "checkAndRefreshAiSearchExamplePrompts: language=${language}")

        applicationScope.launch {
            val pref = preferenceProvider.getSearchPreference()
            val lastRequestTime = pref.getRefreshAiSearchExamplePromptsTime(language)
            val currentTime = System.currentTimeMillis()
            // Skips the request while no more than seven days have passed since the time saved for
            // this language.
            if (currentTime - lastRequestTime <= REFRESH_INTERVAL_MILLIS) {
                ReaderLogger.debug(
                    TAG,
                    "checkAndRefreshAiSearchExamplePrompts: Request skipped: time since last request is less than the required interval"
                )
                return@launch
            }
            // Anything other than Success leaves the flow, the saved JSON and the saved time
            // unchanged, so the next call tries again.
            when (val result = searchBookApiSource.getExamplePromptGroups()
                .map { groups ->
                    groups.map { it.toExamplePromptGroup() }
                }) {
                is Result.Success -> {
                    _examplePromptGroupListFlow.value = result.data

                    val preference = preferenceProvider.getSearchPreference()
                    val lang = language
                    val prefModelList = result.data.map { it.toExamplePromptGroupPref() }
                    val jsonString = try {
                        val type = Types.newParameterizedType(
                            List::class.java,
                            ExamplePromptGroupPref::class.java
                        )
                        MoshiProvider.getMoshi().adapter<List<ExamplePromptGroupPref>>(type)
                            .indent("")
                            .toJson(prefModelList)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ""
                    }
                    preference.saveAiSearchExamplePromptsJson(lang, jsonString)
                    // The time saved is the one read before the request, not the time the reply
                    // arrived.
                    preference.saveRefreshAiSearchExamplePromptsTime(lang, currentTime)
                }

                else -> {

                }
            }
        }
    }

    /**
     * When count is at least the list size, this returns a plain copy in the original order.
     * Otherwise each swap draws from the positions not yet fixed, so the first count elements are
     * distinct; for size 5 and count 2, positions 0 and 1 are filled. The receiver list is never
     * modified, and callers only pass positive counts.
     */
    private fun <T> List<T>.pickRandomElements(
        count: Int,
        random: Random = Random.Default
    ): List<T> {
        if (count >= size) return toList()
        val copy = toMutableList()
        // Partial Fisher-Yates shuffle: only the first `count` positions are randomized
        for (i in 0 until count) {
            Collections.swap(copy, i, random.nextInt(i, copy.size))
        }
        return copy.subList(0, count)
    }

    companion object {
        private const val TAG = "AiSearchPromptHandler"

        /**
         * Equals 604,800,000 ms.
         */
        private val REFRESH_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(7)
        private fun getDefaultExamplePromptsFilePath(language: String): String {
            return "ai/${language}/defaultExamplePrompts.json"
        }
    }

}
