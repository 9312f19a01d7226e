/*
 * Installed as the process-wide default uncaught exception handler, it appends a crash report to
 * crashlog.txt in the app's storage and then, for most crashes, shows a short toast and kills the
 * process. uncaughtException drives the flow. saveCrashLog builds the report in memory from
 * getTimestamp, getDeviceInfo, getAppInfo, the thread's string form and each throwable in the
 * cause chain, then returns the text for the logger. Nothing happens until
 * enableCrashHandler(true) is called.
 */
package com.solviria.app.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.log.ReaderLogger;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Holds the application context, not the caller's, so a handler that lives as long as the
     * process keeps no Activity alive.
     */
    private Context context;

    public CrashHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Uses the app-specific external files directory when external storage is mounted, else the
     * internal files directory, and creates it if absent.
     */
    public static File getStorageDir(Context context) {
        File file = null;
        if (isExternalStorageMounted()) {
            file = context.getExternalFilesDir(null);
        } else {
            file = context.getFilesDir();
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * A new formatter in the default locale is built on each call; the trailing CRLF puts the
     * timestamp on its own line of the report.
     */
    private String getTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return format.format(new Date()) + "\r\n";
    }

    public static File getCrashDir(Context context) {
        File storageDir = getStorageDir(context);

        // The slashes do not make this path absolute: File(parent, child) resolves it to a crash
        // folder inside storageDir.
        File dir = new File(storageDir, "/crash/");

        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Returns one line with package name, version name and version code; if the package lookup
     * fails, the error is printed and the string is empty, so the report lacks this line.
     */
    private String getAppInfo() {
        StringBuffer sb = new StringBuffer();
        String versionName;
        int versionCode;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
            sb.append("PackageName=" + context.getPackageName()).append("; VersionName=" + versionName).append("; VersionCode=" + versionCode).append("\r\n");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Android_4.4.4-27-19-1920*1080-M463C
     */
    private String getDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        // Defaults to 1 so the version slot of the device line is still filled when the package
        // lookup fails.
        int versionCode = 1;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        sb.setLength(0);

        String os = "Android";

        // Dashes in the release and model strings become underscores, so the dashes between fields
        // stay unambiguous.
        sb.append(os).append("_")
                .append(android.os.Build.VERSION.RELEASE.replace('-', '_')).append("-")
                .append(versionCode)
                .append("-")
                .append(Build.VERSION.SDK_INT).append("-");

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(metrics);

        // Height is written before width, so a 1080x1920 portrait screen appears as 1920*1080.
        sb.append(metrics.heightPixels).append("*").append(metrics.widthPixels).append("-");

        // Get device name
        sb.append(android.os.Build.MODEL.replace('-', '_'));

        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * Any exception from the state query is printed and treated as not mounted, which sends
     * getStorageDir to internal storage.
     */
    public static boolean isExternalStorageMounted() {
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private void showCrashToast() {

        Toast toast = Toast.makeText(context, "crash", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();

    }

    /**
     * Posts the toast to the main thread, because a Toast needs a Looper thread and the crashing
     * thread can be any thread.
     */
    private void postCrashToast(Throwable ex) {
        MainThreadUtils.runOnMain(this::showCrashToast);
    }


    /**
     * Appends the crash report to crashlog.txt and returns its text.
     */
    private String saveCrashLog(Thread t, Throwable ex) {
        // With no throwable there is nothing to report, so null is returned and no file is
        // touched.
        if (ex == null) {
            return null;
        }


        File dir = getCrashDir(context);

        File sum = new File(dir, "crashlog.txt");
        if (!sum.exists()) {
            try {
                sum.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } else {
            // Above 2 MB (2,097,152 bytes) the log is deleted. The append-mode stream below
            // creates it again, and because length() then reads 0, the new file starts without the
            // separator.
            if (sum.length() > 1024 * 1024 * 2) {
                sum.delete();
            }
        }
        FileOutputStream trace = null;
        try {

            trace = new FileOutputStream(sum, true);
            // The report is assembled in memory, appended with one write, and the same bytes are
            // decoded back into the returned string.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Two blank lines separate this report from the previous one, but only when the file
            // already has content.
            if (sum.length() != 0) {
                baos.write("\r\n\r\n".getBytes("utf-8"));
            }
            baos.write(getTimestamp().getBytes("utf-8"));
            baos.write(getDeviceInfo().getBytes("utf-8"));
            baos.write(getAppInfo().getBytes("utf-8"));
            if (t != null) {
                baos.write(t.toString().getBytes("utf-8"));
            }
            baos.write("\r\n".getBytes("utf-8"));
            PrintStream ps = new PrintStream(baos);
            int times = 0;
            // Walks the cause chain, printing each throwable's stack trace in turn and logging the
            // step count.
            while (ex != null) {
                ReaderLogger.error("CrashHandler", "times " + times);
                ex.printStackTrace(ps);
                ex = ex.getCause();
                times++;
            }
            baos.flush();
            byte[] logData = baos.toByteArray();
            trace.write(logData);
            trace.flush();
            trace.close();
            baos.close();
            ps.close();
            return new String(logData, "utf-8");
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (trace != null) {
                try {
                    trace.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Only true installs this handler; false does nothing and leaves the current default handler
     * in place.
     */
    public void enableCrashHandler(boolean enable) {
        ReaderLogger.debug("CrashHandler", "enableCrashHandler: enable=" + enable);
        if (enable) {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        ex.printStackTrace();
        String crashLog = saveCrashLog(t, ex);
        ReaderLogger.error("CrashHandler", crashLog);
        // JSON and native-link errors off the main thread are only logged; the handler returns
        // without a toast and without killing the process. On the main thread they end the
        // process like any other crash, since a dead main thread would leave the app frozen.
        if (ex instanceof org.json.JSONException && t != Looper.getMainLooper().getThread()) {
            return;
        }
        if (ex instanceof java.lang.UnsatisfiedLinkError && t != Looper.getMainLooper().getThread()) {
            ex.printStackTrace();
            return;
        }
        postCrashToast(ex);
        // Sleeps 2 seconds on the crashing thread so the posted toast has time to show before the
        // process is killed.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
