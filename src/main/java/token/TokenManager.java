package token;

/**
 * Whether the speech gateway granted this session its token: set when the token request is
 * answered (socket client, synthesis manager, data manager reset), read before text is sent.
 * Written from its callers.
 */
public final class TokenManager {
    private static volatile boolean available;

    private TokenManager() {
    }

    public static void setAvailable(boolean value) {
        available = value;
    }

    public static void setHasToken(boolean value) {
        available = value;
    }

    public static void setTokenResult(boolean value) {
        available = value;
    }

    public static boolean hasToken() {
        return available;
    }
}
