// Stand-in for the Facebook Android SDK (com.facebook.AccessToken), a sign-in service not served here.
// Nobody signs in through Facebook in this build, so there is never a current token.
package com.facebook;

public final class AccessToken {

    private AccessToken() {
    }

    /** The token of the user signed in through Facebook: none. */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
