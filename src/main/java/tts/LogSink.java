/*
 * Receives each log message with its tag, with one method per severity.
 */
package tts;

public interface LogSink {
    void verbose(String mark, String log);

    void debug(String mark, String log);

    void info(String mark, String log);

    void warn(String mark, String log);

    void error(String mark, String log);
}
