/*
 * Hands out one DelegatingLogger per name, and every logger writes to the single event queue that
 * consumers reach through getEventQueue. getLogger and getLoggers both synchronize on the
 * registry, so the map is only touched under that lock.
 */
package com.zenvivo.android.middleware.logger.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import logevent.LoggingEvent;
import logging.Logger;
import logging.LoggerFactory;

/**
 * logger注册表。
 * 注册{@link Logger}的工厂，用于日志语法糖的收集，有两种模式：
 * <ul>
 * <li>默认模式，日志会被收集，将日志事件分发到队列；</li>
 * <li>静默模式，日志不会被收集，日志工厂产生的日志都不会有任何输出；</li>
 * </ul>
 */
public class LoggerRegistry implements LoggerFactory {

    /**
     * Read only when a logger is first created, so changing it later affects new names but not
     * loggers already in the map.
     */
    boolean silent = false;
    final Map<String, DelegatingLogger> loggers = new HashMap<>();

    final LinkedBlockingQueue<LoggingEvent> eventQueue = new LinkedBlockingQueue<>();

    @Override
    public synchronized Logger getLogger(String name) {
        DelegatingLogger logger = loggers.get(name);
        if (logger == null) {
            logger = new DelegatingLogger(name, eventQueue, silent);
            loggers.put(name, logger);
        }
        return logger;
    }

    public LinkedBlockingQueue<LoggingEvent> getEventQueue() {
        return eventQueue;
    }

    /**
     * Returns a new list copy, so callers can iterate it while other threads register new loggers.
     */
    public synchronized List<DelegatingLogger> getLoggers() {
        List<DelegatingLogger> loggerList = new ArrayList<DelegatingLogger>();
        loggerList.addAll(loggers.values());
        return loggerList;
    }
}
