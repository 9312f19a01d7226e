package reporting

import events.AnalyticsEvent
import report.submit

/** Reports ELK events from the data layer. */
object EventReporter {
    fun report(event: AnalyticsEvent) = event.submit()
}
