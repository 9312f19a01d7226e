/*
 * Keeps the navigator's current locator and settings as StateFlows inside an AndroidViewModel, so
 * they outlive the fragment's view. Settings are always rebuilt from preferences by the engine
 * provider, both at construction and on each submitPreferences call. Location updates enter
 * through currentLocatorChanged and reach observers through locatorFlow. A companion factory
 * passes in the constructor arguments that ViewModelProvider cannot supply on its own.
 */
package org.readium.r2.navigator.txt

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import logging.AppLog
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.navigator.preferences.Configurable

internal class TxtNavigatorViewModel<S : Configurable.Settings, P : Configurable.Preferences<P>>(
    application: Application,
    private val publication: Publication,
    private val config: TxtNavigatorFragment.Configuration,
    initialLocator: Locator? = null,
    initialPreferences: P,
    private val txtEngineProvider: TxtEngineProvider<S, P, *>,
) : AndroidViewModel(application) {
    /**
     * Starts at the given locator, or else at the first reading order item. An empty reading order
     * makes first() throw NoSuchElementException, and a null locatorFromLink result makes
     * requireNotNull throw IllegalArgumentException.
     */
    private val mutableLocator = MutableStateFlow(
        initialLocator
            ?: requireNotNull(publication.locatorFromLink(publication.readingOrder.first()))
    )
    /**
     * Read-only view, so only this class can change the locator.
     */
    val locatorFlow: StateFlow<Locator> = mutableLocator.asStateFlow()

    /**
     * Computed eagerly, so settingsFlow holds a value before any preferences are submitted.
     */
    private val mutableSettings = MutableStateFlow(settingsFrom(initialPreferences))
    val settingsFlow: StateFlow<S> = mutableSettings.asStateFlow()

    /**
     * Returns the launched Job so callers can join it. StateFlow skips the emission if the new
     * locator equals the current one.
     */
    fun currentLocatorChanged(locator: Locator): Job {
        return viewModelScope.launch {
            AppLog.log("currentLocatorChanged: current locator=${locator.toJSON()}")
            mutableLocator.value = locator
        }
    }

    /**
     * Replaces the settings with ones rebuilt from the whole preferences object; equal settings
     * cause no emission to collectors.
     */
    fun submitPreferences(preferences: P): Job {
        return viewModelScope.launch {
            mutableSettings.value = settingsFrom(preferences)
        }
    }

    /**
     * Delegates to the provider and passes the publication metadata along with the preferences.
     */
    private fun settingsFrom(preferences: P): S {
        return txtEngineProvider.createSettings(publication.metadata, preferences)
    }

    internal companion object {
        /**
         * Builds a factory that lets ViewModelProvider construct this class with its publication,
         * preferences and provider arguments.
         */
        fun <S : Configurable.Settings, P : Configurable.Preferences<P>> createFactory(
            application: Application,
            publication: Publication,
            config: TxtNavigatorFragment.Configuration,
            initialLocator: Locator?,
            initialPreferences: P,
            txtEngineProvider: TxtEngineProvider<S, P, *>,
        ): ViewModelProvider.Factory {
            return ViewModelFactory(
                application,
                publication,
                config,
                initialLocator,
                initialPreferences,
                txtEngineProvider,
            )
        }

        private class ViewModelFactory<S : Configurable.Settings, P : Configurable.Preferences<P>>(
            private val application: Application,
            private val publication: Publication,
            private val config: TxtNavigatorFragment.Configuration,
            private val initialLocator: Locator?,
            private val initialPreferences: P,
            private val txtEngineProvider: TxtEngineProvider<S, P, *>,
        ) : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // isAssignableFrom also accepts supertypes such as ViewModel itself, and this
                // class is built for those too.
                if (modelClass.isAssignableFrom(TxtNavigatorViewModel::class.java)) {
                    return TxtNavigatorViewModel(
                        application,
                        publication,
                        config,
                        initialLocator,
                        initialPreferences,
                        txtEngineProvider,
                    ) as T
                }

                // Any unrelated class ends up here, so this factory builds only this one view
                // model type.
                throw IllegalAccessException("Unknown ViewModel class")
            }
        }
    }
}
