/*
 * Passes the reader ID of each emitted guest profile to analytics as the reader ID.
 */
package com.solviria.app.di

import com.solviria.app.data.model.domain.GuestUserInfo
import com.solviria.app.reader.Reader
import kotlinx.coroutines.flow.FlowCollector

internal object GuestInfoCollector : FlowCollector<GuestUserInfo?> {
    override suspend fun emit(value: GuestUserInfo?) {
        // A null guest info passes a null reader ID.
        Reader.analytics.setReaderId(value?.readerId)
    }
}
