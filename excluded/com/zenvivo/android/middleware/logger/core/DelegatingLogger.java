/*
 * Forwards every logging call to whichever logger resolveLogger picks at call time, so a named
 * logger can be handed out before its real backend exists. Until setDelegate supplies one, calls
 * go to NOPLogger.NOP_LOGGER in silent mode, or otherwise to an EventRecordingLogger built on
 * first use over the queue given to the constructor. Once a delegate is set it takes every later
 * call, whatever the silent flag says.
 */
package com.zenvivo.android.middleware.logger.core;

import java.util.Queue;
import logevent.EventRecordingLogger;
import logevent.LoggingEvent;
import logging.Logger;

/**
 * 支持延迟绑定的logger。
 */
public class DelegatingLogger implements Logger {

    private final String tag;

    private Queue<LoggingEvent> queue;
    /**
     * Built on first need by createQueueLogger and then reused, so all queued events from this
     * instance pass through one recorder.
     */
    private EventRecordingLogger queueLogger;

    /**
     * 返回的日志无效，用于静默模式
     */
    private final boolean silent;

    /**
     * Volatile so that a delegate set on one thread is seen by logging calls on other threads
     * without locking.
     */
    private volatile Logger delegate;

    public DelegatingLogger(String tag, Queue<LoggingEvent> queue, boolean silent) {
        this.tag = tag;
        this.queue = queue;
        this.silent = silent;
    }

    private Logger createQueueLogger() {
        if (queueLogger == null) {
            queueLogger = new EventRecordingLogger(this, queue);
        }
        return queueLogger;
    }

    /**
     * Checks in a fixed order: a set delegate wins, then silent mode, then the queue recorder, so
     * the recorder is never built while silent and no delegate is set.
     */
    Logger resolveLogger() {
        if (delegate != null) {
            return delegate;
        }
        if (silent) {
            return NOPLogger.NOP_LOGGER;
        }
        return createQueueLogger();
    }

    public String getTag() {
        return tag;
    }

    @Override
    public void d(String tag, String msg) {
        resolveLogger().d(tag, msg);
    }

    @Override
    public void e(String tag, String fmt, Object arg1, Object arg2) {
        resolveLogger().e(tag, fmt, arg1, arg2);
    }

    /**
     * Equality and hashCode use only the tag, so two instances with the same tag are equal even if
     * their queues, silent flags or delegates differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DelegatingLogger that = (DelegatingLogger) o;

        if (!tag.equals(that.tag)) return false;

        return true;
    }

    public void setDelegate(Logger delegate) {
        this.delegate = delegate;
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public void i(String tag, String fmt, Object arg1, Object arg2) {
        resolveLogger().i(tag, fmt, arg1, arg2);
    }

    @Override
    public void v(String tag, String msg, Object arg1, Object arg2) {
        resolveLogger().v(tag, msg, arg1, arg2);
    }

    @Override
    public void w(String tag, String msg, Object arg1, Object arg2) {
        resolveLogger().w(tag, msg, arg1, arg2);
    }

    @Override
    public void d(String tag, String msg, Object arg) {
        resolveLogger().d(tag, msg, arg);
    }

    @Override
    public void e(String tag, String msg, Throwable e) {
        resolveLogger().e(tag, msg, e);
    }

    @Override
    public void d(String tag, String msg, Object arg1, Object arg2) {
        resolveLogger().d(tag, msg, arg1, arg2);
    }

    @Override
    public void d(String tag, String format, Object... args) {
        resolveLogger().d(tag, format, args);
    }
}
