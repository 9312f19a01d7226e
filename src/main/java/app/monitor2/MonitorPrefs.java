/*
 * Reads and writes long values in the private sp_monitor shared preferences; a null context or
 * empty key returns the default or writes nothing.
 */
package app.monitor2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class MonitorPrefs {

    public static long readLong(Context context, String key, long def) {
        if (context == null || TextUtils.isEmpty(key)) {
            return def;
        }
        SharedPreferences sp = context.getSharedPreferences("sp_monitor", Context.MODE_PRIVATE);
        return sp.getLong(key, def);
    }


    public static void writeLong(Context context, String key, long value) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty("sp_monitor")) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("sp_monitor", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        // apply() updates the in-memory values at once and writes to disk in the background, so an
        // immediate readLong sees the new value.
        editor.apply();
    }
}
