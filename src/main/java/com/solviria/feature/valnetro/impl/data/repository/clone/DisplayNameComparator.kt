/*
 * Orders SampleLanguage items by displayName using compareValues, which ranks a null name before
 * any non-null one.
 */
package com.solviria.feature.valnetro.impl.data.repository.clone

import com.solviria.feature.valnetro.impl.data.model.domain.SampleLanguage

private class DisplayNameComparator : Comparator<SampleLanguage> {
        override fun compare(
            o1: SampleLanguage,
            o2: SampleLanguage
        ): Int = compareValues(o1.displayName, o2.displayName)

    }
