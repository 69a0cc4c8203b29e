package server;

/**
 * Part of the stand-in for the app's backend (stubs/server): a refused call. The server turns it into the reply
 * wrapper {"ret":1,"errcode":CODE,"errmsg":MESSAGE,"data":null}. The codes are the ones the app's code tells apart.
 */
public class ApiError extends RuntimeException {

    /** Access token missing, unknown, expired or issued to another client: the app shows its "log in again" dialog
     *  for 17 (ServerErrorHandler, ToastUtil, ExamActivity; 27 and 10004 are treated alike). */
    public static final int TOKEN_INVALID = 17;
    /** Refresh token unknown, expired or issued to another client (also one of the app's "log in again" codes). */
    public static final int REFRESH_INVALID = 27;
    /** Wrong password or unknown account (ModifyPasswordActivity shows errmsg for 100). */
    public static final int WRONG_PASSWORD = 100;
    /** A parameter is missing or malformed. */
    public static final int BAD_PARAM = 1001;
    /** A request signature (register "code", refresh "sign") does not match. */
    public static final int BAD_SIGN = 1002;
    /** Unknown client id, or a public key that is not the client's. */
    public static final int BAD_CLIENT = 1003;
    /** Not a mobile number (BindPhoneActivity's own code for it). */
    public static final int BAD_MOBILE = 1200;
    /** The phone number is bound to another account (BindPhoneActivity). */
    public static final int PHONE_BOUND_OTHER = 60001;
    /** The phone number is bound to no account (BindPhoneActivity, MyInfoActivity's bind info). */
    public static final int PHONE_NOT_BOUND = 60002;
    /** The phone number is already registered (BindPhoneActivity, register mode). */
    public static final int PHONE_REGISTERED = 60003;
    /** The new phone number is the one already bound (BindPhoneActivity, change mode). */
    public static final int PHONE_SAME = 8001;
    /** Wrong or expired SMS code (BindPhoneActivity). */
    public static final int CODE_WRONG = 80002;
    /** The thing asked for does not exist. */
    public static final int NOT_FOUND = 1004;

    private static final long serialVersionUID = 1L;

    public final int errcode;

    public ApiError(int errcode, String errmsg) {
        super(errmsg);
        this.errcode = errcode;
    }
}
