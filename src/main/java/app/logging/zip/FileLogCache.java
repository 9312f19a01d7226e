/*
 * Keeps log items both in memory and in a text file, one item per line. load() reads the file line
 * by line, passes each line to the subclass's parseLine, and adds each parsed item to the
 * in-memory list. append() adds an item to that list and writes its message content as a new line.
 * The writer is opened lazily on the first append, stays open across appends, and is released by
 * close() or delete().
 */
package app.logging.zip;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class FileLogCache implements LogCache {

    /**
     * The constructor throws IllegalArgumentException when this is null, so every built instance
     * has a file.
     */
    private File file;
    private List<LogItem> logs;
    // 写
    private BufferedWriter writer;

    public FileLogCache(File file) {
        this(file, new ArrayList<LogItem>());
    }

    /**
     * The given list is kept by reference, not copied, so items already in it count toward
     * getSize() and later additions show in the caller's list.
     */
    public FileLogCache(File file, List<LogItem> logs) {
        this.file = file;
        this.logs = logs;
        if (file == null) {
            throw new IllegalArgumentException("file is null !");
        }
    }

    /**
     * Returns null instead of throwing when the file cannot be opened, which load() treats as
     * nothing loaded.
     */
    private BufferedReader openReader(File file) {
        FileReader f = null;
        try {
            f = new FileReader(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (f == null) {
            return null;
        }
        return new BufferedReader(f);
    }

    /**
     * Returns a new list on each call, so callers can change it without touching the cache.
     */
    @Override
    public List<LogItem> getLogs() {
        List<LogItem> result = new ArrayList<>();
        if (logs != null && logs.size() > 0) {
            result.addAll(logs);
        }
        return result;
    }

    @Override
    public int getSize() {
        return logs.size();
    }

    /**
     * Returns true only when at least one line parsed to an item; a missing or unreadable file, or
     * lines that all parse to null, give false. Nothing clears the list first, so a second call
     * adds the same items again.
     */
    @Override
    public boolean load() {
        if (file.exists()) {
            // 读取
            BufferedReader reader = openReader(file);
            if (reader != null) {
                List<LogItem> list = parseLines(reader);
                if (list != null && list.size() > 0) {
                    logs.addAll(list);
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // 关闭资源
                else {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Lines for which parseLine returns null are skipped; an IOException ends reading and keeps
     * the items parsed so far. The reader is left open for load() to close.
     */
    protected List<LogItem> parseLines(BufferedReader reader) {
        List<LogItem> result = new ArrayList<>();
        try {
            // 每行的数据
            String data = reader.readLine();
            while (data != null) {
                LogItem field = parseLine(data);
                if (field != null) {
                    result.add(field);
                }
                // 继续读取下一个
                data = reader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gets one line without its terminator; returns null to drop it.
     */
    protected abstract LogItem parseLine(String data);

    /**
     * FileWriter here is in append mode, so lines read by load() stay in the file and new items
     * are written after them.
     */
    public boolean openWriter() {
        if (writer == null) {
            FileWriter f = null;
            try {
                f = new FileWriter(file, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (f != null) {
                writer = new BufferedWriter(f);
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean append(LogItem item) {
        // The result is ignored because writer stays null on failure, which the next check
        // catches.
        openWriter();
        if (writer != null) {
            // 添加到队列里
            logs.add(item);
            // 写入
            try {
                writer.write(item.getLogMessageContent());
                writer.newLine();
                // Each item reaches the file at once instead of waiting in the buffer.
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clearing the field lets a later append() open a fresh writer.
            writer = null;
        }
    }

    @Override
    public void delete() {
        close();
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public String name() {
        if (file != null) {
            return file.getName();
        }
        return "FileLogCache";
    }
}
