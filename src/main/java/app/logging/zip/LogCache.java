/*
 * Contract for a loadable, appendable store of log items with a name.
 */
package app.logging.zip;

import java.util.List;

public interface LogCache {

    List<LogItem> getLogs();

    int getSize();

    boolean load();

    boolean append(LogItem item);

    void close();

    void delete();

    String name();

}
