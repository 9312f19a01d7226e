/*
 * Contract for an ELK event sink: accept event reports and flush pending ones.
 */
package elk;

import com.solviria.mid.elk.model.EventReport;

public interface ElkEventSink {
    void logEvent(EventReport report);

    void flush();
}
