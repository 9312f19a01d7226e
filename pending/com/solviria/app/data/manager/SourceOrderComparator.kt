package com.solviria.app.data.manager

import java.util.Comparator

/**
 * Orders probe outcomes by ConfigSource declaration order, ignoring their results and timing.
 */
internal class SourceOrderComparator : Comparator<ProbeOutcome> {
        override fun compare(a: ProbeOutcome, b: ProbeOutcome): Int =
            a.source.ordinal.compareTo(b.source.ordinal)
    }
