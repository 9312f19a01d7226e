/*
 * Returns a lambda giving the supplied producer's extras, or the activity's default creation
 * extras when no producer is passed.
 */
package com.solviria.app.reader.widget

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal fun ComponentActivity.creationExtrasProducer(
    extrasProducer: (() -> CreationExtras)?,
): () -> CreationExtras = { extrasProducer?.invoke() ?: defaultViewModelCreationExtras }
