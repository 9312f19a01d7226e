/*
 * Connects a reader's stored navigator preferences to its settings screen and its navigator. A
 * navigator editor is rebuilt from every stored value, and commit stores the preferences that
 * editor holds. The store then emits again, which rebuilds the editor and, through bind, passes
 * the new preferences to the navigator. create picks the settings and preferences types from the
 * open publication's reader state.
 */
package com.solviria.app.reader.preference

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.readium.adapter.pdfium.navigator.PdfiumPreferences
import org.readium.adapter.pdfium.navigator.PdfiumSettings
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.epub.EpubSettings
import org.readium.r2.navigator.preferences.Configurable
import reader.session.EpubReaderState
import reader.session.PdfReaderState
import reader.session.PublicationHolder
import org.readium.r2.navigator.preferences.PreferencesEditor as NavigatorPreferencesEditor

/**
 * The reader settings screen's view of the stored navigator preferences [P]: [editor] is a fresh
 * navigator editor over the current preferences, [commit] stores what it holds, and [bind] feeds
 * every stored change to a navigator while its owner is started.
 */
class UserPreferencesViewModel<S : Configurable.Settings, P : Configurable.Preferences<P>>(
    private val viewModelScope: CoroutineScope,
    private val preferencesEditor: PreferencesEditor<P>,
    private val createPreferencesEditor: (P) -> NavigatorPreferencesEditor<P>,
) {
    val preferencesFlow: StateFlow<P> = preferencesEditor.preferences

    /**
     * Starts from an editor over the current value and rebuilds one on each emission. With
     * SharingStarted.Eagerly it stays current even while nothing collects it.
     */
    val editor: StateFlow<NavigatorPreferencesEditor<P>> = preferencesFlow
        .map { createPreferencesEditor(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, createPreferencesEditor(preferencesFlow.value))

    /**
     * Both this property and editorFlow() return the same editor flow.
     */
    val editorFlow: StateFlow<NavigatorPreferencesEditor<P>> get() = editor

    fun editorFlow(): StateFlow<NavigatorPreferencesEditor<P>> = editor

    /**
     * repeatOnLifecycle cancels the collection when the owner drops below STARTED and restarts it
     * on return. Because preferencesFlow is a StateFlow, each restart submits the current value
     * again.
     */
    fun bind(configurable: Configurable<S, P>, lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycleScope.launch {
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                preferencesFlow.collect { configurable.submitPreferences(it) }
            }
        }
    }

    fun commit() {
        // Stores the latest editor's preferences; edits made to an editor replaced in the meantime
        // are not included.
        viewModelScope.launch { preferencesEditor.edit(editor.value.preferences) }
    }

    companion object {
        /** The settings view model for an open EPUB or PDF; other reader states have none. */
        fun create(scope: CoroutineScope, holder: PublicationHolder?): UserPreferencesViewModel<*, *>? =
            when (holder) {
                is EpubReaderState -> UserPreferencesViewModel<EpubSettings, EpubPreferences>(
                    scope,
                    holder.preferencesManager.toEditor(scope),
                ) { holder.navigatorFactory.createPreferencesEditor(it) }
                is PdfReaderState -> UserPreferencesViewModel<PdfiumSettings, PdfiumPreferences>(
                    scope,
                    holder.preferencesManager.toEditor(scope),
                ) { holder.navigatorFactory.createPreferencesEditor(it) }
                else -> null
            }

        /**
         * Adapts a PreferencesManager to the settings editor: its flow is read as is, and each
         * edit goes to setPreferences.
         */
        private fun <P : Configurable.Preferences<P>> PreferencesManager<P>.toEditor(scope: CoroutineScope) =
            PreferencesEditor(preferences, scope) { setPreferences(it) }
    }
}
