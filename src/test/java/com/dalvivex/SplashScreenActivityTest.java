/*
 * Checks where the splash sends each kind of signed-in user: unverified or inactive users go to
 * AutActivity (inactive ones are signed out and shown a message), users without information go to
 * UserInformationActivity, and users without preferences go to ConsolePreferenceActivity. For
 * complete users, the newest UserAccount decides isUserReady. A deleted user makes the splash show
 * an error dialog. Every case relaunches the app from the splash through AppRunner.
 */
package com.dalvivex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.TextView;

import com.dalvivex.autentication.AutActivity;
import com.dalvivex.autentication.AutActivityTest;
import com.dalvivex.autentication.UserInformationActivity;
import com.dalvivex.preferences.ConsolePreferenceActivity;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static com.dalvivex.autentication.AutActivityTest.dialogMessage;
import static com.dalvivex.autentication.AutActivityTest.done;
import static com.dalvivex.autentication.AutActivityTest.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashScreenActivityTest {

    /**
     * Running before and after keeps a user signed in by one test from reaching another.
     */
    @Before
    @After
    public void signedOut() throws Exception {
        Backend.signOut();
    }

    /**
     * Links the user to an AccountCategory row by pointer; rows are created in call order, so the
     * later call is the newer account.
     */
    private static void account(ParseUser user, String category) throws Exception {
        Backend.create("UserAccount", new JSONObject().put("user", Backend.pointer("_User", user.getObjectId()))
                .put("accountCategory", Backend.pointer("AccountCategory", category)));
    }

    @Test
    public void splashRoutesEachUserToTheScreenTheyNeed() throws Exception {
        signedIn(done().put("emailVerified", false));
        assertEquals(AutActivity.class, AppRunner.launch().getClass());

        signedIn(done().put("active", false));
        assertEquals(AutActivity.class, AppRunner.launch().getClass());
        assertEquals("This account is not active", dialogMessage());
        // The inactive user is signed out as well as shown the message.
        assertNull(ParseUser.getCurrentUser());

        signedIn(new JSONObject().put("information_filled", false));
        assertEquals(UserInformationActivity.class, AppRunner.launch().getClass());

        signedIn(new JSONObject().put("information_filled", true));
        assertEquals(ConsolePreferenceActivity.class, AppRunner.launch().getClass());

        // The newest UserAccount decides: business means no ads.
        DefaultApplication app = (DefaultApplication) RuntimeEnvironment.getApplication();
        ParseUser business = signedIn(done());
        account(business, "RegularAcc1");
        // The two users get the same categories in opposite order, so only the newer account
        // differs, and isUserReady flips with it.
        account(business, "HWQ3PBEpc2");
        assertEquals(StartActivity.class, AppRunner.launch().getClass());
        assertTrue(app.isUserReady());
        ParseUser regular = signedIn(done());
        account(regular, "HWQ3PBEpc2");
        account(regular, "RegularAcc1");
        assertEquals(StartActivity.class, AppRunner.launch().getClass());
        assertFalse(app.isUserReady());

        // The user can't be refreshed (removed meanwhile): the splash says so.
        ParseUser removed = signedIn(done());
        // The master-key delete removes the user on the server while the app still holds it
        // locally, so refreshing it fails.
        Backend.request("DELETE", "users/" + removed.getObjectId(), null);
        AppRunner.launch();
        boolean told = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            // A dialog's context may be a wrapper around the activity, so it is unwrapped until
            // the activity is reached.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            // Only a dialog owned by the splash with exactly this message counts.
            told |= owner instanceof SplashScreenActivity && "Something went wrong. Try again later."
                    .equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }
        assertTrue(told);
    }
}
