// Stand-in for Facebook Login (a sign-in service, not used here): no Facebook session is ever
// opened, so logging out has nothing to close.
package com.facebook.login;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}
