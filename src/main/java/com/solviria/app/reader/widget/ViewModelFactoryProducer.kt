/*
 * Returns a lambda that reads the activity's default view model factory each time it is invoked.
 */
package com.solviria.app.reader.widget

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal fun ComponentActivity.defaultViewModelProviderFactoryProducer(): () -> ViewModelProvider.Factory =
    { defaultViewModelProviderFactory }
