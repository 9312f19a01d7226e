/*
 * Declares a suspending source of clone sample texts, mapped by language tag.
 */
package com.solviria.feature.valnetro.impl.data.datasource.local.clone

import com.solviria.feature.valnetro.impl.data.model.domain.CloneSampleText

interface CloneSampleDataSource {
    suspend fun loadSampleTextMap(): Map<String, CloneSampleText>
}
