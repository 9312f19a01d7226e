/*
 * Reduces a stream of upload results to one flag. Success sets the shared BooleanRef to true,
 * Failed sets it to false, and other events leave it unchanged. The last Success or Failed event
 * therefore decides the result.
 */
package com.solviria.app.data.manager

import com.solviria.app.core.handler.upload.UploadResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class UploadStateCollector(private val state: Ref.BooleanRef) : FlowCollector<UploadResult> {

    override suspend fun emit(value: UploadResult) {
        handleUploadEvent(value)
    }
    private fun handleUploadEvent(event: UploadResult) {
        when (event) {
            is UploadResult.Success -> {
                state.element = true
            }
            is UploadResult.Failed -> {
                state.element = false
            }
            else -> Unit
        }
    }
}
