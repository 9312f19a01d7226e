/*
 * Wraps one non-empty JSON string of event data together with an id that is built once at
 * construction.
 */
package com.solviria.mid.elk.model;

import android.text.TextUtils;

import java.io.Serializable;

public class EventReportJsonData implements Serializable{

    private static final long serialVersionUID = -2519300721488524678L;

    /**
     * This counter is shared by all instances and increases on each construction, so ids made in
     * the same millisecond differ by their suffix, as in "<millis>-4" then "<millis>-5". Because
     * it is static, it is not serialized and restarts at 0 whenever the class loads.
     */
    private static int index = 0;
    private final String id;
    private final String eventDataArrayJson;

    public EventReportJsonData(String eventDataArrayJson) {
        // TextUtils.isEmpty is true for both null and "", so either input throws
        // NullPointerException.
        if (TextUtils.isEmpty(eventDataArrayJson)) {
            throw new NullPointerException("eventDataArrayJson is null");
        } else {
            this.id = System.currentTimeMillis() + "-" + index++;
            this.eventDataArrayJson = eventDataArrayJson;
        }
    }

    public String getEventDataArrayJson() {
        return eventDataArrayJson;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "EventReportJsonData{" +
                "id='" + id + '\'' +
                ", eventDataArrayJson='" + eventDataArrayJson + '\'' +
                '}';
    }
}
