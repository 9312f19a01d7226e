package cache;

import java.io.File;

import app.logging.zip.FileLogCache;
import app.logging.zip.LogItem;
import logging3.TraceLogEntry;

/** File-backed log cache whose lines are the JSON form of TraceLogEntry. */
public class FileCache extends FileLogCache {

    public FileCache(File file) {
        super(file);
    }

    @Override
    protected LogItem parseLine(String data) {
        return TraceLogEntry.fromJson(data);
    }
}
