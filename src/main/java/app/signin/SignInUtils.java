package app.signin;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/** Checks shared by the Google sign-in helpers. */
public final class SignInUtils {

    private SignInUtils() {
    }

    /** True when Google Play services are installed, enabled and up to date on this device. */
    public static boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
