/*
 * Declares an event-reporting service with a settable target URL, a report call whose outcome
 * comes back through ReportCallback, and ReportParams to carry the URL.
 */
package elk2;

import com.solviria.mid.elk.CommonException;
import com.solviria.mid.elk.model.EventReportJsonData;

public interface ReportService {
    void setReportUrl(String url);
    void report(EventReportJsonData data, ReportCallback callback);
    interface ReportCallback {
        void onSuccess();
        void onFailure(CommonException exception);
    }

    /**
     * 初始化参数类
     * reportUrl：上报接口使用的url
     */
    final class ReportParams {
        /**
         * The instance initializer runs before either constructor body, so the no-arg constructor
         * keeps this default while the one-arg constructor overwrites it, even with null.
         */
        private String reportUrl;
        { reportUrl = "https://report.example:8443"; }

        public ReportParams() {}

        public String getReportUrl() { return this.reportUrl; }

        @Override
        public String toString() {
            return "ReportParams{" +
                    "reportUrl='" + reportUrl + '\'' +
                    '}';
        }

        public ReportParams(String reportUrl) { this.reportUrl = reportUrl; }
    }
}
