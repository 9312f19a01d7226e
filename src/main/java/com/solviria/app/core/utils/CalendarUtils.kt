/*
 * Builds a Calendar in the device's default time zone and reads its current 0–23 hour.
 */
package com.solviria.app.core.utils

import java.util.Calendar
import java.util.TimeZone

object CalendarUtils {

    fun getCalendar(timeZone: TimeZone = TimeZone.getDefault()): Calendar {
        return Calendar.getInstance(timeZone)
    }
    
    fun currentHour():Int{
        return getCalendar().get(Calendar.HOUR_OF_DAY)
    }
}
