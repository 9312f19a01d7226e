/*
 * Options value for the sign-in Api with nine final fields. Equality and hashing both cover all
 * nine fields in the same order, so two instances that compare equal always hash alike. DEFAULT is
 * the shared instance built through the package constructor.
 */
package app.signin2;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SignInOptions implements Api.ApiOptions {
    /**
     * Because the constructor stores fixed values, DEFAULT and every other instance compare equal
     * and share one hash code.
     */
    public static final SignInOptions DEFAULT = new SignInOptions(false, false, null, false, null, null, false, null, null, null);

    private final boolean requestAuthCode;
    private final boolean forceCodeRequest;
    private final String accountName;
    private final boolean forceCodeRequestDuplicate;
    private final boolean offline;
    private final String authGoogleAccount;
    private final String auth2;
    private final Long longToken1;
    private final Long timeCreate;

    @Override
    public final boolean equals(Object obj) {
        // A reference to the same object returns true before any field is compared.
        if (obj == this) {
            return true;
        }
        // instanceof is also false for null, so equals(null) returns false.
        if (!(obj instanceof SignInOptions)) {
            return false;
        }
        SignInOptions signInOptions = (SignInOptions) obj;
        // Booleans are compared with ==, while strings and Longs go through Objects.equal, where
        // two nulls count as equal; the && chain stops at the first field that differs.
        return this.requestAuthCode == signInOptions.requestAuthCode && this.forceCodeRequest == signInOptions.forceCodeRequest && Objects.equal(this.accountName, signInOptions.accountName) && this.forceCodeRequestDuplicate == signInOptions.forceCodeRequestDuplicate && this.offline == signInOptions.offline && Objects.equal(this.authGoogleAccount, signInOptions.authGoogleAccount) && Objects.equal(this.auth2, signInOptions.auth2) && Objects.equal(this.longToken1, signInOptions.longToken1) && Objects.equal(this.timeCreate, signInOptions.timeCreate);
    }

    @Override
    public final int hashCode() {
        // The booleans are boxed so that all nine fields feed one varargs hash in the order equals
        // checks them; when a field is added, update both lists together.
        return Objects.hashCode(Boolean.valueOf(this.requestAuthCode), Boolean.valueOf(this.forceCodeRequest), this.accountName, Boolean.valueOf(this.forceCodeRequestDuplicate), Boolean.valueOf(this.offline), this.authGoogleAccount, this.auth2, this.longToken1, this.timeCreate);
    }

    // The arguments are ignored; every instance holds the default values.
    SignInOptions(boolean requestAuthCode, boolean forceCodeRequest, String accountName, boolean forceCodeRequestDuplicate, String authGoogleAccount, String auth2, boolean offline, Long longToken1, Long timeCreate, DefaultConstructorMarker defaultConstructorMarker) {
        this.requestAuthCode = false;
        this.forceCodeRequest = false;
        this.accountName = null;
        this.forceCodeRequestDuplicate = false;
        this.offline = false;
        this.authGoogleAccount = null;
        this.auth2 = null;
        this.longToken1 = null;
        this.timeCreate = null;
    }
}
