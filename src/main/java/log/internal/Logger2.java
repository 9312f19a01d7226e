/*
 * Wraps android.util.Log for one tag, putting a bracketed prefix before each message and
 * formatting arguments with String.format in the US locale. The constructor finds the lowest level
 * that Log.isLoggable allows for the tag. Only debug and verbose consult that level, and the other
 * methods log at all times.
 */
package log.internal;

import android.util.Log;

import com.google.android.gms.common.internal.GmsLogger;

import java.util.Locale;

/**
 * A logging facility that delegates to {@link android.util.Log}.
 */
public class Logger2 {

  private final GmsLogger tagHelper;
  private final int logLevel;
  private final String messagePrefix;
  private final String tag;

  public Logger2(String tag, String... messagePrefixes) {
    int size = messagePrefixes.length;

    if (size == 0) {
      messagePrefix = "";
    } else {
      // Prefixes are joined by commas inside brackets with a trailing space, so ("a", "b") gives
      // "[a,b] ". The length check skips the comma before the first prefix, because the builder
      // then holds only the bracket.
      StringBuilder builder = new StringBuilder();
      builder.append('[');
      for (int i = 0; i < size; i++) {
        String prefix = messagePrefixes[i];
        if (builder.length() > 1) {
          builder.append(",");
        }
        builder.append(prefix);
      }
      builder.append("] ");
      messagePrefix = builder.toString();
    }

    this.tag = tag;
    tagHelper = new GmsLogger(tag);
    int level;
    // 找到该标签可打印的最低日志级别
    for (level = Log.VERBOSE; level <= Log.ASSERT; level++) {
      if (Log.isLoggable(this.tag, level)) {
        break;
      }
    }
    // If no level from VERBOSE to ASSERT is loggable, the loop ends at ASSERT + 1, so isLoggable
    // returns false for every level.
    logLevel = level;
  }

  public void debug(String format, Object... args) {
    if (isLoggable(Log.DEBUG)) {
      String message = formatMessage(format, args);
      Log.d(tag, message);
    }
  }

  public void errorWithThrowable(String format, Throwable error, Object... args) {
    Log.e(tag, formatMessage(format, args), error);
  }

  public void error(String format, Object... args) {
    Log.e(tag, formatMessage(format, args));
  }

  protected String formatMessage(String format, Object... args) {
    // Without arguments the format string is used as it is, so a literal % in it is not read as a
    // format specifier.
    if (args != null && args.length > 0) {
      format = String.format(Locale.US, format, args);
    }

    return messagePrefix.concat(format);
  }

  public void info(String format, Object... args) {
    Log.i(tag, formatMessage(format, args));
  }

  public boolean isLoggable(int level) {
    return logLevel <= level;
  }

  public void verbose(String format, Object... args) {
    if (isLoggable(Log.VERBOSE)) {
      String message = formatMessage(format, args);
      Log.v(tag, message);
    }
  }

  public void warn(String format, Object... args) {
    Log.w(tag, formatMessage(format, args));
  }

  public void wtfWithThrowable(String format, Throwable throwable, Object... args) {
    Log.wtf(tag, formatMessage(format, args), throwable);
  }

  public void wtf(Throwable throwable) {
    Log.wtf(tag, throwable);
  }
}
