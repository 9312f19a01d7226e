/*
 * Holds immutable credential request settings copied from a CredentialsOptionsBuilder and exposes
 * them as a Bundle, through package-level static getters and through equals and hashCode. The
 * builder's accountName is stored as logSessionId. consumerPackage is always null because it is
 * final and set inline. CredentialsOptionsBuilder reads the fields back through the static getters
 * to rebuild a builder.
 */
package app.auth;

import android.os.Bundle;

import com.google.android.gms.common.api.a_2.d_2;
import com.google.android.gms.common.internal.n_2;

/**
 * Options for CredentialsApi requests.
 */
@Deprecated
public final class CredentialsOptions implements d_2 {

    /**
     * Built from a fresh builder, so forceSaveDialog is false and logSessionId is null.
     */
    public static final CredentialsOptions DEFAULT = new CredentialsOptions(new CredentialsOptionsBuilder());

    private final String consumerPackage = null;

    private final boolean forceSaveDialog;

    private final String logSessionId;

    public CredentialsOptions(CredentialsOptionsBuilder builder) {
        // Unboxes the builder's Boolean, so a builder whose forceSaveDialog was set to null would
        // throw NullPointerException here.
        this.forceSaveDialog = builder.forceSaveDialog;
        this.logSessionId = builder.accountName;
    }

    static String getConsumerPackage(CredentialsOptions options) {
        return options.consumerPackage;
    }

    static String getLogSessionId(CredentialsOptions options) {
        return options.logSessionId;
    }

    static boolean getForceSaveDialog(CredentialsOptions options) {
        return options.forceSaveDialog;
    }

    /**
     * Returns a new Bundle on each call under the keys consumer_package, force_save_dialog and
     * log_session_id; both string values may be null.
     */
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("consumer_package", this.consumerPackage);
        bundle.putBoolean("force_save_dialog", this.forceSaveDialog);
        bundle.putString("log_session_id", this.logSessionId);
        return bundle;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof CredentialsOptions)) {
            return false;
        }

        CredentialsOptions credentialsOptions = (CredentialsOptions) o;
        return n_2.b((Object) null, (Object) null)
                && this.forceSaveDialog == credentialsOptions.forceSaveDialog
                && n_2.b(this.logSessionId, credentialsOptions.logSessionId);
    }

    @Override
    public final int hashCode() {
        return n_2.c(null, this.forceSaveDialog, this.logSessionId);
    }

}
