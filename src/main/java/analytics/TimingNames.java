/*
 * Timing categories equal to the literal categories AnalyticsTracker uses for its timing hits.
 */
package analytics;

public class TimingNames {

    public static final String TIMING_REQUEST = "request";
    public static final String TIMING_ISSUE_DOWNLOAD = "issue_download";
}
