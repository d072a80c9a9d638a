// Stand-in for the Facebook Android SDK (com.facebook.login.LoginManager), a sign-in service not served here.
package com.facebook.login;

public class LoginManager {

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Signs the Facebook user out. Nobody signs in through this stand-in, so there is nothing to drop. */
    public void logOut() {
    }
}
