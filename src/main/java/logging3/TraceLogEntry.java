package logging3;

import app.clock.ClockProvider;
import app.logging.export.CallbackSource;
import app.logging.zip.LogItem;
import config.AppInfo;
import org.json.JSONException;
import org.json.JSONObject;
import utils.TimeUtil;

/**
 * A trace log record. Its fields are filled by create, by setters, or from a CallbackSource
 * through applyLogger. getLogMessageContent writes them as a flat JSON object with short keys, and
 * fromJson reads that object back. logTime is kept as a long, written through TimeUtil's format
 * and read back with its parse. Null fields are written as empty strings, so after a round trip
 * they come back as "" rather than null.
 */
public class TraceLogEntry extends LogItem {

    public TraceLogEntry() {
        // Field initializers, such as logTime = 0 below, run before this body, so the clock value
        // is the one that stays.
        this.logTime = ClockProvider.getInstance().now();
    }

    /**
     * Sets only the four given fields. The device and session fields stay null until applyLogger
     * or the setters fill them.
     */
    public static TraceLogEntry create(String logType,
                                       String bundleType,
                                       String traceId,
                                       String extra) {

        TraceLogEntry entity = new TraceLogEntry();
        entity.setLogType(logType);
        entity.setBundleType(bundleType);
        entity.setTraceId(traceId);
        entity.setExtra(extra);

        return entity;
    }

    private long logTime = 0; //记录日志时间

    private String traceId; //跟踪表示符字段

    private String osVersion; //手机操作系统版本

    private String platform; //手机型号

    private String appVersion; //软件版本

    private String userId; // 用户Id

    private String clientIp; //本地ip地址

    private String serverIp; //请求的服务端的ip地址

    private String sessionId; //客户端 sessionId

    private String operation; //操作类型

    private String network; //当前连接的网络

    private String bundleType; //动态模块类型

    private String logType;

    private String packageName;//业务模块类型的细分

    private String deviceId;//设备标识

    private String extra; // 扩展字段

    /**
     * Set only by fromJson in this class. It is written under extObj when it is non-null.
     */
    private Object extraObject;

    /**
     * A null value becomes "", so every key is present. If put throws a JSONException, it is
     * printed and that key is left out.
     */
    private void appendKeyValue(JSONObject root, String key, Object value) {
        try {
            root.put(key, value == null ? "" : value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLogMessageContent() {
        JSONObject root = new JSONObject();
        // The time is written as formatted text, not as the raw long, so fromJson must parse it
        // back through TimeUtil.
        appendKeyValue(root, "logtime", TimeUtil.INSTANCE.format(this.logTime));
        appendKeyValue(root, "trace_id", this.traceId);
        appendKeyValue(root, "ov", this.osVersion);
        appendKeyValue(root, "pf", this.platform);
        appendKeyValue(root, "av", this.appVersion);
        appendKeyValue(root, "uid", this.userId);
        appendKeyValue(root, "cip", this.clientIp);
        appendKeyValue(root, "sip", this.serverIp);
        appendKeyValue(root, "sid", this.sessionId);
        appendKeyValue(root, "op", this.operation);
        appendKeyValue(root, "net", this.network);
        appendKeyValue(root, "bt", this.bundleType);
        appendKeyValue(root, "lt", this.logType);
        appendKeyValue(root, "pn", this.packageName);
        appendKeyValue(root, "did", this.deviceId);
        appendKeyValue(root, "ext", this.extra);

        // Skipped when null, so a missing extObj stays absent. This matches fromJson, where opt
        // returns null for a missing key.
        if (extraObject != null) {
            appendKeyValue(root, "extObj", extraObject);
        }

        return root.toString();
    }

    /**
     * Returns null when the text is not valid JSON. Otherwise every missing key reads as ""
     * through optString.
     */
    public static TraceLogEntry fromJson(String jsonStr) {
        JSONObject root = null;
        TraceLogEntry retLog = null;

        try {
            root = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (root != null) {
            retLog = new TraceLogEntry();

            // Replaces the clock value that the no-arg constructor set.
            retLog.logTime = TimeUtil.INSTANCE.parse(root.optString("logtime"));
            retLog.traceId = root.optString("trace_id");
            retLog.osVersion = root.optString("ov");
            retLog.platform = root.optString("pf");
            retLog.appVersion = root.optString("av");
            retLog.userId = root.optString("uid");
            retLog.clientIp = root.optString("cip");
            retLog.serverIp = root.optString("sip");
            retLog.sessionId = root.optString("sid");
            retLog.operation = root.optString("op");
            retLog.network = root.optString("net");
            retLog.bundleType = root.optString("bt");
            retLog.logType = root.optString("lt");
            retLog.packageName = root.optString("pn");
            retLog.deviceId = root.optString("did");
            retLog.extra = root.optString("ext");
            // opt returns the raw stored value, for example a nested JSONObject, or null when the
            // key is absent.
            retLog.extraObject = root.opt("extObj");
        }

        return retLog;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setBundleType(String bundleType) {
        this.bundleType = bundleType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Fills the context fields from AppInfo; other CallbackSource types leave them untouched. Each
     * field gets the AppInfo value of the same meaning (platform is the device model); AppInfo has
     * none for the IPs, operation, network, package name and device id, so those stay empty.
     * Credentials are not copied.
     */
    @Override
    public void applyLogger(CallbackSource logger) {
        if (logger instanceof AppInfo) {
            AppInfo appLogger = (AppInfo) logger;
            setPlatform(appLogger.getDeviceModel());
            setOsVersion(appLogger.getOsVersion());
            setAppVersion(appLogger.getAppVersion());
            // These explicit nulls overwrite any values set earlier, so after applyLogger the
            // matching keys are written as "".
            setClientIp(null);
            setOperation(null);
            setNetwork(null);
            setPackageName(null);
            setDeviceId(null);
            setServerIp(null);
            setSessionId(appLogger.getSessionId());
            setUserId(appLogger.getUserId());
        }
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Takes the given time instead of the clock. The logTime = 0 initializer still runs first,
     * then this value replaces it.
     */
    public TraceLogEntry(long logTime) {
        this.logTime = logTime;
    }
}
