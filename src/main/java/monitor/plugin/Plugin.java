/*
 * Gives monitoring plugins a lifecycle. init stores the application and looks up the module's
 * strategy. Only when that strategy exists and is open does init register for app-state callbacks,
 * mark the plugin started and call onInit. stop and destroy then move a supported plugin to
 * stopped and destroyed, calling onStop and onRelease at most once each. Subclasses supply those
 * hooks, the module name and createMonitor.
 */
package monitor.plugin;

import android.app.Application;

import com.evtanix.android.monitor.strategy.bean.StrategyConfigListBean;

import java.security.InvalidParameterException;

import collector.AppStateListener;
import collector.DeviceInfoCollector;
import userconfig.AppConfig;
import com.evtanix.android.monitor.utils.MonitorLog;
import com.evtanix.android.monitor.customize.stragety.EventStrategy;
import strategy.StrategyManager;

public abstract class Plugin implements PluginModule, AppStateListener {
    private static final String TAG = "Monitor.Plugin";

    private static final int STATE_STARTED = 1 << 1;
    private static final int STATE_STOPPED = 1 << 2;
    private static final int STATE_DESTROYED = 1 << 3;

    /**
     * Holds one value at a time, either 0 or a single flag, because every transition assigns
     * rather than ORs, so the bit tests act as equality checks.
     */
    private volatile int state = 0;

    protected Application application;

    private EventStrategy monitorConfig;

    protected String moduleName;

    public abstract EventStrategy createMonitor(int categoryId, StrategyConfigListBean monitorType, boolean hasBkg2);

    protected abstract void onInit();

    protected abstract void onStop();

    protected abstract void onRelease();

    @Override
    public void onStateChanged(boolean isFront) {
    }

    public void init(String module, Application app, AppConfig config) {
        if (application != null) {
            throw new InvalidParameterException("plugin duplicate init, application != null");
        }
        if (app == null) {
            throw new InvalidParameterException("plugin init error, app == null");
        }
        application = app;
        moduleName = module;
        // getModuleName() runs after moduleName is assigned, so an implementation that returns
        // that field sees the new value. A null or closed strategy leaves the plugin unsupported,
        // and stop and destroy then only log.
        monitorConfig = StrategyManager.INSTANCE.getStrategy(getModuleName());
        // An unsupported plugin still keeps its application reference, so a second init still
        // throws.
        if (!isSupported()) {
            return;
        }
        // 注册状态监听器
        DeviceInfoCollector.getInstance().registerListener(this);
        // 标记为已启动
        state = STATE_STARTED;
        // 调用子插件的初始化
        onInit();
    }

    public void destroy() {
        if (!isSupported()) {
            MonitorLog.log(TAG, "[destroy] %s fail, plugin not isSupport", getClass().getSimpleName());
            return;
        }
        // 先停止
        if (isStarted()) {
            // Stopping first makes onStop run before onRelease; a plugin that never started skips
            // it and goes straight to destroyed.
            stop();
        }
        // 已销毁
        if (isDestroyed()) {
            MonitorLog.log(TAG, "[destroy] %s fail, plugin already destroyed", getClass().getSimpleName());
            return;
        }
        // 标记为已销毁
        state = STATE_DESTROYED;
        // 反注册状态监听器
        DeviceInfoCollector.getInstance().unregisterListener(this);
        // 调用子插件的释放方法
        onRelease();
    }

    public boolean isDestroyed() {
        return (state & STATE_DESTROYED) != 0;

    }

    public boolean isStarted() {
        return (state & STATE_STARTED) != 0;
    }


    public boolean isSupported() {
        return monitorConfig != null && monitorConfig.isOpen();
    }

    public void stop() {
        // 当前插件不支持
        if (!isSupported()) {
            MonitorLog.log(TAG, "[stop] %s plugin is not support", getClass().getSimpleName());
            return;
        }
        // 当前实例已经销毁
        if (isDestroyed()) {
            MonitorLog.log(TAG, "[stop] %s fail, plugin already started", getClass().getSimpleName());
            return;
        }
        // 没有start过等于stop
        if (!isStarted()) {
            // A plugin that was already stopped also returns here, so onStop runs at most once.
            MonitorLog.log(TAG, "[stop] %s fail, plugin is never start", getClass().getSimpleName());
            return;
        }
        // 标记当前插件已停止运行
        state = STATE_STOPPED;
        // 调用子插件的停止方法
        onStop();
    }

}
