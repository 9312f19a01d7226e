/*
 * Declares the app_reddot preferences DataStore as a top-level Context extension, since DataStore
 * allows only one active instance per file name.
 */
package com.solviria.app.di.task

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.appRedDotDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_reddot")
