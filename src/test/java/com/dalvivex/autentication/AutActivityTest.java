/*
 * Tests the sign-in screen: registration checks, refused and accepted logins, password reset mail,
 * the terms link and Facebook sign-in. Users are made straight on the backend with the fixed
 * password secret123, a CityMexCity city and chosen extra columns; the app is then driven through
 * AppRunner, and what it does is read back from the latest dialog, backend rows and recorded
 * mails. Each test starts and ends signed out, and the Facebook test clears the Facebook
 * properties in a finally block. The other helpers (newUser, signedIn, done, dialogMessage,
 * waitForDialog, ok, png, facebook) are public static.
 */
package com.dalvivex.autentication;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvivex.AppRunner;
import com.dalvivex.Backend;
import com.dalvivex.R;
import com.dalvivex.StartActivity;
import com.dalvivex.preferences.ConsolePreferenceActivity;
import com.dalvivex.util.activity.LinkExplorerActivity;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in screen tests, and the sign-in helpers the splash, form and preference tests share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutActivityTest {

    /** A new user (password secret123, verified unless "emailVerified" is false) with these columns; its email. */
    public static String newUser(JSONObject columns) throws Exception {
        String email = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "@example.com";
        JSONObject row = new JSONObject().put("username", email).put("email", email).put("password", "secret123")
                .put("name", "User " + email.substring(1, 6)).put("phone", "555" + email.substring(1, 8))
                .put("active", true).put("city", Backend.pointer("city", "CityMexCity"))
                .put("country", Backend.pointer("country", "CountryMX01"));
        // emailVerified is taken out of columns, which changes the caller's object, and is written
        // by a second request once the row exists; it is true unless the caller passes false.
        boolean verified = columns.optBoolean("emailVerified", true);
        columns.remove("emailVerified");
        // Columns are put after the defaults, so a caller's value, such as active false, replaces
        // the default one.
        for (Iterator<String> keys = columns.keys(); keys.hasNext(); ) {
            String key = keys.next();
            row.put(key, columns.get(key));
        }
        String id = Backend.create("_User", row).getString("objectId");
        Backend.request("PUT", "users/" + id, new JSONObject().put("emailVerified", verified));
        return email;
    }

    public static ParseUser signedIn(JSONObject columns) throws Exception {
        // Creates the user, then logs in with the fixed password, so the returned ParseUser is
        // Parse's current user.
        return ParseUser.logIn(newUser(columns), "secret123");
    }

    public static JSONObject done() throws Exception {
        // Both completion flags set; the Facebook test writes these to let a user skip the form
        // and land on the main screen.
        return new JSONObject().put("information_filled", true).put("preferences_setted", true);
    }

    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog exists or the latest one is closed, so waiting for a message
        // compares against null instead of failing.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    public static void waitForDialog(String message) throws Exception {
        Backend.waitFor(() -> message.equals(dialogMessage()));
    }

    public static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static File png(int color) throws Exception {
        // A 40 by 30 bitmap of one color, written as PNG to a new temp file; PNG is lossless, so
        // the 100 quality has no effect.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Sets the stand-in Facebook account, with a blue picture; a null id clears it. */
    public static void facebook(String id, String name, String email) throws Exception {
        // The picture is made only when there is an id, so facebook(null, null, null) clears all
        // four properties.
        String[] values = {id, name, email, id == null ? null : png(Color.BLUE).toURI().toString()};
        String[] keys = {"id", "name", "email", "picture"};
        for (int i = 0; i < keys.length; i++) {
            if (values[i] == null) {
                System.clearProperty("dalvivex.facebook." + keys[i]);
            } else {
                System.setProperty("dalvivex.facebook." + keys[i], values[i]);
            }
        }
    }

    static JSONObject user(String field, String value) throws Exception {
        JSONArray rows = Backend.find("_User", new JSONObject().put(field, value));
        return rows.length() == 0 ? null : rows.getJSONObject(0);
    }

    /** The links of the mails of a type sent to an address. */
    static List<String> mails(String type, String to) throws Exception {
        List<String> links = new ArrayList<>();
        for (JSONObject mail : Backend.recorded("mail")) {
            // optString gives "" for a mail with no to field, so such mails are skipped instead of
            // throwing.
            if (mail.getString("type").equals(type) && to.equals(mail.optString("to"))) {
                links.add(mail.getString("link"));
            }
        }
        return links;
    }

    private static Activity fill(Activity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.etEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.etPassword)).setText(password);
        return screen;
    }

    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling after the click lets the work the screen posted run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    @After
    public void signedOut() throws Exception {
        Backend.signOut();
    }

    @Test
    public void registerRefusesBadFormsAndSignsUpAGoodOne() throws Exception {
        Activity screen = AppRunner.launch();
        String email = "r" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";

        // Checks run in this order: empty form, a 4-character password against the 5-character
        // minimum, a malformed email, then unaccepted terms; each later form passes the checks
        // before it.
        tap(screen, R.id.btnRegister);
        assertEquals("Enter your email and password", dialogMessage());
        tap(fill(screen, email, "abcd"), R.id.btnRegister);
        assertEquals("The password must have at least 5 characters", dialogMessage());
        tap(fill(screen, "not-an-email", "abcde"), R.id.btnRegister);
        assertEquals("Enter a valid email address", dialogMessage());
        tap(fill(screen, email, "abcde"), R.id.btnRegister);
        assertEquals("You must accept the terms and conditions", dialogMessage());
        // None of the refused forms created a user.
        assertNull(user("email", email));

        ((CheckBox) screen.findViewById(R.id.cbTermsConds)).setChecked(true);
        tap(screen, R.id.btnRegister);
        waitForDialog("Registration complete. Check your email to verify your account.");
        JSONObject row = user("email", email);
        assertEquals(email, row.getString("username"));
        assertTrue(row.getBoolean("active"));
        assertFalse(row.getBoolean("information_filled"));
        JSONObject where = new JSONObject().put("user", Backend.pointer("_User", row.getString("objectId")));
        Backend.waitFor(() -> Backend.find("UserAccount", where).length() == 1);
        // A new registration gets one UserAccount, in the RegularAcc1 category.
        assertEquals("RegularAcc1", Backend.find("UserAccount", where).getJSONObject(0)
                .getJSONObject("accountCategory").getString("objectId"));

        // The verification mail's link verifies the address.
        List<String> links = mails("verifyEmail", email);
        assertEquals(1, links.size());
        // Opening the mailed link, with any status below 400, is enough to set emailVerified.
        assertTrue(((HttpURLConnection) new URL(links.get(0)).openConnection()).getResponseCode() < 400);
        assertTrue(user("email", email).getBoolean("emailVerified"));
    }

    @Test
    public void loginSaysWhyItRefusesAndLetsAVerifiedUserIn() throws Exception {
        String ready = newUser(done());
        String unverified = newUser(new JSONObject().put("information_filled", true).put("emailVerified", false));
        String inactive = newUser(new JSONObject().put("information_filled", true).put("active", false));
        Activity screen = AppRunner.launch();

        tap(fill(screen, ready, "wrong-password"), R.id.btnLogin);
        waitForDialog("Wrong email or password");

        // The mail count is taken first, so the wait below proves the refused login sent exactly
        // one more verification mail.
        int sent = mails("verifyEmail", unverified).size();
        tap(fill(screen, unverified, "secret123"), R.id.btnLogin);
        waitForDialog("The email " + unverified + " is not verified yet. Check your inbox and follow the link we sent you.");
        // The unverified user is also left signed out.
        Backend.waitFor(() -> mails("verifyEmail", unverified).size() == sent + 1 && ParseUser.getCurrentUser() == null);

        tap(fill(screen, inactive, "secret123"), R.id.btnLogin);
        waitForDialog("This account is not active");
        assertNull(ParseUser.getCurrentUser());

        tap(fill(screen, ready, "secret123"), R.id.btnLogin);
        assertEquals(StartActivity.class, AppRunner.followNext().getClass());
        assertEquals(ready, ParseUser.getCurrentUser().getEmail());
    }

    @Test
    public void forgotPasswordRefusesABadEmailAndMailsAGoodOne() throws Exception {
        String email = newUser(new JSONObject());
        Activity screen = AppRunner.launch();

        // "nobody@" is refused as no usable email, and the reset needs no password.
        tap(fill(screen, "nobody@", ""), R.id.tvForgotPass);
        assertEquals("Enter your email", dialogMessage());

        tap(fill(screen, email, ""), R.id.tvForgotPass);
        assertEquals("Send an email to reset your password?", dialogMessage());
        // The confirmation must be accepted before any reset mail is sent.
        ok();
        waitForDialog("We sent you an email to reset your password");
        assertEquals(1, mails("passwordReset", email).size());
    }

    @Test
    public void termsLinkOpensTheLinkExplorer() throws Exception {
        Activity screen = AppRunner.launch();
        tap(screen, R.id.tvTermsConds);
        Activity explorer = AppRunner.followNext();
        assertEquals(LinkExplorerActivity.class, explorer.getClass());
        assertEquals("http://swapshop.example/web/terms_conditions",
                shadowOf((WebView) explorer.findViewById(R.id.wvLinkExplorer)).getLastLoadedUrl());
    }

    @Test
    public void facebookSignInSetsUpNewUsersAndLetsKnownOnesIn() throws Exception {
        // A fresh id per run, so the no-user-yet check cannot match a row from an earlier run.
        String id = "fb" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String email = id + "@example.com";
        facebook(id, "Ana Facebook", email);
        try {
            // A new user who has not accepted the terms is removed and told.
            Activity screen = AppRunner.launch();
            tap(screen, R.id.ibFacebookLogin);
            waitForDialog("You must accept the terms and conditions");
            JSONObject byId = new JSONObject().put("authData.facebook.id", id);
            // Without accepted terms, no _User row with this Facebook id is left.
            assertEquals(0, Backend.find("_User", byId).length());

            // With the terms accepted: name, email and picture from the profile, then the form.
            ((CheckBox) screen.findViewById(R.id.cbTermsConds)).setChecked(true);
            tap(screen, R.id.ibFacebookLogin);
            Activity form = AppRunner.followNext();
            assertEquals(UserInformationActivity.class, form.getClass());
            JSONObject row = Backend.find("_User", byId).getJSONObject(0);
            assertEquals("Ana Facebook", row.getString("name"));
            assertEquals(email, row.getString("username"));
            assertEquals(email, row.getString("email"));
            // Both the picture and its thumbnail are stored, and the form is still marked as not
            // filled.
            assertTrue(row.has("profile_pic") && row.has("profile_pic_thumb"));
            assertFalse(row.getBoolean("information_filled"));
            assertTrue(row.getBoolean("active"));
            assertEquals(1, Backend.find("UserAccount", new JSONObject().put("user",
                    Backend.pointer("_User", row.getString("objectId")))).length());
            assertTrue(AppRunner.visibleTexts(form).containsAll(Arrays.asList("Ana Facebook", email)));

            // Saved unchanged with a city: the email counts as verified, so on to the preferences.
            ((Spinner) form.findViewById(R.id.spnUserCity)).setSelection(1);
            shadowOf(form).clickMenuItem(R.id.menu_item_save_user_info);
            assertEquals(ConsolePreferenceActivity.class, AppRunner.followNext().getClass());
            assertEquals(row.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
            assertTrue(Backend.find("_User", byId).getJSONObject(0).getBoolean("information_filled"));

            // Known (filled in) user: through the splash to the main screen.
            Backend.request("PUT", "users/" + row.getString("objectId"), done());
            screen = AppRunner.follow(new Intent(RuntimeEnvironment.getApplication(), AutActivity.class));
            tap(screen, R.id.ibFacebookLogin);
            assertEquals(StartActivity.class, AppRunner.followNext().getClass());
            assertEquals(row.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
        } finally {
            // Runs even when an assertion fails, so no later test inherits this Facebook account.
            facebook(null, null, null);
        }
    }
}
