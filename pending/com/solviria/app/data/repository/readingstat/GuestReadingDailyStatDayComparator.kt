package com.solviria.app.data.repository.readingstat

import com.solviria.data.db.entity.GuestReadingDailyStatEntity

/**
 * Orders daily stats by day ascending.
 */
private class GuestReadingDailyStatDayComparator : Comparator<GuestReadingDailyStatEntity> {
    override fun compare(
        a: GuestReadingDailyStatEntity,
        b: GuestReadingDailyStatEntity,
    ): Int {
        return compareValues(a.day, b.day)
    }
}
