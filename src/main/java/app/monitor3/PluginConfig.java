/*
 * Flush limits read by MonitorPlugin: an interval in milliseconds and a maximum entry count, both
 * with fixed defaults.
 */
package app.monitor3;

/**
 * Monitor插件配置
 */
public class PluginConfig {
    /**
     * 上报时间间隔
     */
    private int intervalMillis = 10 * 60 * 1000; // 默认10分钟

    /**
     * 日志最多条数
     */
    private int maxCount = 100; // 默认100条

    public int getIntervalMillis() {
        return intervalMillis;
    }

    public int getMaxCount() {
        return maxCount;
    }
}
