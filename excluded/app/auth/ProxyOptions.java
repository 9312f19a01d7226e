/*
 * Wraps a Bundle of proxy settings. The constructor is package-level, so code outside the package
 * starts from DEFAULT, and equality and hashing are computed from the held Bundle.
 */
package app.auth;

import android.os.Bundle;

import com.google.android.gms.common.api.a_2.d_2;
import com.google.android.gms.common.internal.n_2;

/**
 * Options for ProxyApi requests.
 */
public final class ProxyOptions implements d_2 {

    public static final ProxyOptions DEFAULT = new ProxyOptions(new Bundle());

    private final Bundle bundle;

    ProxyOptions(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Returns a fresh copy on each call, so adding or removing entries in the result leaves this
     * instance's Bundle unchanged.
     */
    public final Bundle getBundle() {
        return new Bundle(bundle);
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof ProxyOptions)) {
            return false;
        }

        ProxyOptions proxyOptions = (ProxyOptions) o;
        return n_2.a(bundle, proxyOptions.bundle);
    }

    @Override
    public final int hashCode() {
        return n_2.c(bundle);
    }

}
