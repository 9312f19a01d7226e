/*
 * Carries the outcome of one sign-in attempt as a result code, a message and, when available, the
 * returned user data in UserInfo2. Fields are private with no setters, so a result does not change
 * after construction; the two constructors differ only in whether user data is attached.
 */
package authapi;

public class SignInResult {
    /**
     * 结果码
     */
    private int resultCode;

    /**
     * 结果信息
     */
    private String resultMsg;

    /**
     * 登录返回值
     */
    private UserInfo2 userInfo;

    /**
     * Leaves userInfo null, so callers of getUserInfo must handle null for results built this way.
     */
    public SignInResult(int resultCode, String resultMsg) { this.resultCode = resultCode; this.resultMsg = resultMsg; }

    public int getResultCode() { return this.resultCode; }
    public String getResultMsg() { return this.resultMsg; }
    public UserInfo2 getUserInfo() { return this.userInfo; }

    @Override
    public String toString() {
        // The nested user data is printed through UserInfo2.toString, or as "null" when none was
        // attached.
        return "SignInResult{" +
                "resultCode=" + resultCode +
                ", resultMsg='" + resultMsg + '\'' +
                ", userInfo=" + userInfo +
                '}';
    }

    /**
     * Static nested type, so it is built without an enclosing SignInResult; only idToken has a
     * getter, and the other four values are readable only through toString.
     */
    public static class UserInfo2 {

        private String idToken;

        private String displayName;

        private String email;

        private String phoneNumber;

        private String photoUrl;

        public UserInfo2( String idToken, String displayName, String email, String phoneNumber, String photoUrl) { this.idToken = idToken; this.displayName = displayName; this.email = email; this.phoneNumber = phoneNumber; this.photoUrl = photoUrl; }

        public String getIdToken() { return this.idToken; }

        @Override
        public String toString() {
            return "UserInfo{" +
                    "idToken='" + idToken + '\'' +
                    ", displayName='" + displayName + '\'' +
                    ", email='" + email + '\'' +
                    ", phoneNumber='" + phoneNumber + '\'' +
                    ", photoUrl='" + photoUrl + '\'' +
                    '}';
        }
    }

    /**
     * Used when the sign-in returned user data along with the code and message.
     */
    public SignInResult(int resultCode, String resultMsg, UserInfo2 userInfo) { this.resultCode = resultCode; this.resultMsg = resultMsg; this.userInfo = userInfo; }
}
