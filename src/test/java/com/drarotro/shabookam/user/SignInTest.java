/*
 * Checks signing in and out through the home drawer's header button and the sign-in form. It looks
 * at the header texts, the session's current user, toasts, and the database under users/ and
 * uid-mapping/. The first test covers a new user, a sign-out and a returning user. The second
 * shows that a signed-out user posting an ad is sent to the form, and that bad input leaves the
 * form open with the auth service's message.
 */
package com.drarotro.shabookam.user;

import static com.drarotro.shabookam.user.UserSteps.db;
import static com.drarotro.shabookam.user.UserSteps.header;
import static com.drarotro.shabookam.user.UserSteps.session;
import static com.drarotro.shabookam.user.UserSteps.signIn;
import static com.drarotro.shabookam.user.UserSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarotro.shabookam.AppHost;
import com.drarotro.shabookam.MainActivity;
import com.drarotro.shabookam.R;
import com.drarotro.shabookam.SignInGeneralActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** Job 13: sign in from the drawer, sign out, and sign in again as a known user. */
    @Test
    public void signInSignOutAndBack() throws Exception {
        MainActivity home = AppHost.home();
        signIn(home, "anna@example.com", "secret1");
        String uid = session(home).getUid();
        assertEquals("anna@example.com", text(header(home), R.id.user_email));
        assertEquals(home.getString(R.string.sign_out), text(header(home), R.id.toggle_login_button));
        assertEquals("anna@example.com", db("users/" + uid + "/email"));
        String firebaseUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The app keeps its own uid, which is reached from the Firebase Auth uid through
        // uid-mapping under instabookUid.
        assertEquals(uid, db("uid-mapping/" + firebaseUid + "/instabookUid"));
        assertEquals(db("users/" + uid + "/fcmToken"), session(home).getCurrentUser().getFcmToken());
        String welcomeBack = home.getString(R.string.welcome_back_user, "anna@example.com");
        // A first sign-in creates the user, so the welcome-back toast must not be the latest one
        // yet.
        assertNotEquals(welcomeBack, ShadowToast.getTextOfLatestToast());

        UserSteps.signOut(home);
        assertNull(session(home).getCurrentUser());
        assertEquals(home.getString(R.string.user_not_logged), text(header(home), R.id.user_display_name));
        assertEquals(home.getString(R.string.sign_in), text(header(home), R.id.toggle_login_button));

        signIn(home, "anna@example.com", "secret1");
        assertEquals(welcomeBack, ShadowToast.getTextOfLatestToast());
        assertEquals(uid, session(home).getCurrentUser().getUid());
        // Signing in again reuses the same uid and adds no second record under users.
        assertEquals(1, ((Map<?, ?>) db("users")).size());
    }

    /** Posting an ad signed out asks to sign in; empty or wrong input shows the service's message. */
    @Test
    public void wrongInputShowsTheServiceMessage() throws Exception {
        MainActivity home = AppHost.home();
        signIn(home, "anna@example.com", "secret1");
        UserSteps.signOut(home);
        UserProfileActivity profile = UserSteps.profile(home);
        profile.findViewById(R.id.new_item_fab).performClick();
        // This is the popup entry with id 0 on the new-item button; signed out, it starts the
        // sign-in form, whereas a signed-in user gets the ad editor.
        UserSteps.popup(0);
        assertTrue(AppHost.next(profile) instanceof SignInGeneralActivity);
        String[][] cases = {{"", "secret1", "The email address is empty"},
                {"anna@example.com", "", "The password must be at least 6 characters long"},
                {"anna@example.com", "secret2", "The password is wrong"}};
        for (String[] input : cases) {
            SignInGeneralActivity signIn = signIn(home, input[0], input[1]);
            assertEquals(input[2], UserSteps.snackbarText(signIn));
            assertFalse(signIn.isFinishing());
            assertNull(session(home).getCurrentUser());
            // Each round opens a fresh form from the drawer, so the failed form is closed before
            // the next round.
            signIn.finish();
        }
    }
}
