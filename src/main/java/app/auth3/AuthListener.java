/*
 * Callback contract for third-party sign-in. A handler reports one AuthResult holding a code, an
 * optional message and, on success, the AuthCredential to be passed on to Firebase.
 */
package app.auth3;

import com.google.firebase.auth.AuthCredential;

public interface AuthListener {

    void onAuthResult(AuthListener.AuthResult result);

    public class AuthResult {
        private int code;

        private String message;

        private AuthCredential credential;

        /**
         * Leaves the credential null. The failure and sign-out helpers use this form.
         */
        public AuthResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public AuthResult(int code, String message, AuthCredential credential) {
            this.code = code;
            this.message = message;
            this.credential = credential;
        }

        public AuthCredential getCredential() {
            return credential;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

}
