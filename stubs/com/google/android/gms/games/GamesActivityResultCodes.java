/*
 * Stand-in for Play Games' GamesActivityResultCodes, which no registry here serves: result codes
 * of the Play Games screens, apart from Activity.RESULT_OK (-1) and RESULT_CANCELED (0).
 */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
    public static final int RESULT_SIGN_IN_FAILED = 10002;
    public static final int RESULT_LICENSE_FAILED = 10003;
    public static final int RESULT_APP_MISCONFIGURED = 10004;

    private GamesActivityResultCodes() {}
}
