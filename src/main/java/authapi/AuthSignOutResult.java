package authapi;

/** Outcome of a third-party sign-out, with the code and message of the sign-in result it mirrors. */
public class AuthSignOutResult extends SignInResult {
    public AuthSignOutResult(int resultCode, String resultMsg) {
        super(resultCode, resultMsg);
    }
}
