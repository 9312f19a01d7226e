package sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import speech.synthesis.SynthesizeState;

/**
 * Version the speech SDK reports in its requests. The SDK ships inside the app, so it is the app's
 * versionName ("" before the SDK has a context or when the package can't be read).
 */
public final class SdkInfo {
    private SdkInfo() {
    }

    public static String getVersion() {
        Context context = SynthesizeState.appContext;
        if (context == null) {
            return "";
        }
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
