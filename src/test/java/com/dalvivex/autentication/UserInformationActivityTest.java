/*
 * Robolectric tests that drive the user-information form against a live backend. Each test signs a
 * user in through AutActivityTest helpers, launches the app with AppRunner and edits the form's
 * views. It then clicks the save menu item and reads the stored _User row back with Backend.find.
 * The first test covers loading, picking a picture and saving, the second the validation dialogs
 * and the sign-out after an email change, and the third a Facebook user who has no email.
 */
package com.dalvivex.autentication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.dalvivex.AppRunner;
import com.dalvivex.Backend;
import com.dalvivex.R;
import com.dalvivex.StartActivity;
import com.dalvivex.preferences.ConsolePreferenceActivity;
import com.parse.ParseFile;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static com.dalvivex.autentication.AutActivityTest.dialogMessage;
import static com.dalvivex.autentication.AutActivityTest.done;
import static com.dalvivex.autentication.AutActivityTest.ok;
import static com.dalvivex.autentication.AutActivityTest.signedIn;
import static com.dalvivex.autentication.AutActivityTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes getPixel on decoded and compressed bitmaps return real colours, and
 * the picture checks below depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInformationActivityTest {

    /**
     * Running both before and after every test means each test starts with no current user and
     * leaves none behind, whatever happened earlier.
     */
    @Before
    @After
    public void signedOut() throws Exception {
        Backend.signOut();
    }

    /**
     * Clicks the save menu item and then drains the main looper, so any dialog or activity start
     * posted by the save handler has happened before the caller asserts.
     */
    private static void save(Activity form) {
        shadowOf(form).clickMenuItem(R.id.menu_item_save_user_info);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Returns null while the image view holds no bitmap drawable, so polling callers check for
     * null before reading the size or pixels.
     */
    private static Bitmap shown(Activity form) {
        ImageView image = (ImageView) form.findViewById(R.id.ivUserImg);
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /**
     * Opens the url field of a stored Parse file's JSON and decodes the bytes; a null result means
     * they were not an image.
     */
    private static Bitmap download(JSONObject file) throws Exception {
        return BitmapFactory.decodeStream(new URL(file.getString("url")).openStream());
    }

    @Test
    public void formShowsTheUserAndSavesAPickedPicture() throws Exception {
        // information_filled false makes the launch land on this form, and the city pointer is the
        // value the spinner must preselect.
        ParseUser user = signedIn(new JSONObject().put("information_filled", false)
                .put("city", Backend.pointer("city", "CityGuadala")));
        // The existing profile picture is a green PNG, so a red pixel later proves that the picked
        // picture replaced it.
        ParseFile own = new ParseFile("own.png", Files.readAllBytes(AutActivityTest.png(Color.GREEN).toPath()));
        own.save();
        user.put("profile_pic", own);
        user.save();

        Activity form = AppRunner.launch();
        assertEquals(UserInformationActivity.class, form.getClass());
        Spinner cities = (Spinner) form.findViewById(R.id.spnUserCity);
        List<String> labels = new ArrayList<>();
        // Collects every label, including the placeholder at position 0, so that positions can
        // later be looked up by text.
        for (int i = 0; i < cities.getCount(); i++) {
            labels.add(cities.getItemAtPosition(i).toString());
        }
        assertEquals("Select", labels.get(0));
        assertTrue(labels.containsAll(Arrays.asList("Ciudad de Mexico - Mexico", "Guadalajara - Mexico", "Madrid - Spain")));
        assertEquals("Guadalajara - Mexico", cities.getSelectedItem().toString());
        assertTrue(AppRunner.visibleTexts(form).containsAll(Arrays.asList(user.getString("name"), user.getString("phone"), user.getEmail())));
        // The stored picture loads asynchronously, so this waits until a 40-pixel-wide bitmap is
        // shown.
        Backend.waitFor(() -> shown(form) != null && shown(form).getWidth() == 40);

        // A picture picked from the gallery, through ImageCompressor.
        form.findViewById(R.id.ivUserImg).performClick();
        // Tapping the picture starts a chooser for result, and the chooser's wrapped EXTRA_INTENT
        // must be a GET_CONTENT request.
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picked = AutActivityTest.png(Color.RED);
        // Delivers a red PNG as the chosen file; the form then processes it asynchronously, so the
        // next line polls until pixel (0,0) is strongly red and weakly green.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Backend.waitFor(() -> Color.red(shown(form).getPixel(0, 0)) > 200 && Color.green(shown(form).getPixel(0, 0)) < 60);

        ((EditText) form.findViewById(R.id.etUserName)).setText("Nueva Persona");
        ((EditText) form.findViewById(R.id.etUserPhone)).setText("5512345678");
        cities.setSelection(labels.indexOf("Madrid - Spain"));
        save(form);
        // A successful save for this user goes on to the console preference screen next.
        assertEquals(ConsolePreferenceActivity.class, AppRunner.followNext().getClass());
        JSONObject where = new JSONObject().put("objectId", user.getObjectId());
        // profile_pic_thumb appears later than the other fields, so the row is read only once the
        // thumbnail exists.
        Backend.waitFor(() -> Backend.find("_User", where).getJSONObject(0).has("profile_pic_thumb"));
        JSONObject row = Backend.find("_User", where).getJSONObject(0);
        assertEquals("Nueva Persona", row.getString("name"));
        assertEquals("5512345678", row.getString("phone"));
        assertTrue(row.getBoolean("information_filled"));
        // Choosing Madrid stores both the city pointer and the matching country pointer.
        assertEquals("CityMadrid1", row.getJSONObject("city").getString("objectId"));
        assertEquals("CountryES01", row.getJSONObject("country").getString("objectId"));
        Bitmap saved = download(row.getJSONObject("profile_pic"));
        assertEquals(40, saved.getWidth());
        // Pixel (20,15) lies inside the 40-pixel-wide saved image, and it must be red, so the file
        // saved is the picked picture and not the old green one.
        int pixel = saved.getPixel(20, 15);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
        // The thumbnail is stored 100 pixels wide, independent of the 40-pixel main picture.
        assertEquals(100, download(row.getJSONObject("profile_pic_thumb")).getWidth());

        // Filled in with preferences set: on to the main screen.
        Backend.signOut();
        // With a user from done(), saving the unchanged form leads to StartActivity instead of the
        // preference screen.
        signedIn(done());
        save(AppRunner.follow(new Intent(RuntimeEnvironment.getApplication(), UserInformationActivity.class)));
        assertEquals(StartActivity.class, AppRunner.followNext().getClass());
    }

    @Test
    public void formRefusesMissingOrTakenDataAndSignsOutOnANewEmail() throws Exception {
        // A second account whose email the form must refuse as already registered.
        String taken = AutActivityTest.newUser(new JSONObject());
        ParseUser user = signedIn(new JSONObject().put("information_filled", false));
        String own = user.getEmail();
        Activity form = AppRunner.launch();
        assertEquals(UserInformationActivity.class, form.getClass());
        EditText name = (EditText) form.findViewById(R.id.etUserName);
        EditText email = (EditText) form.findViewById(R.id.etUserEmail);
        Spinner cities = (Spinner) form.findViewById(R.id.spnUserCity);
        // The email field starts disabled and becomes editable only after the edit icon's
        // confirmation dialog is accepted.
        assertFalse(email.isEnabled());

        // Each kind of missing data gives the same dialog: first an empty name, then the
        // placeholder city at position 0.
        name.setText("");
        save(form);
        assertEquals("Complete your information", dialogMessage());
        name.setText("Otra Persona");
        cities.setSelection(0);
        save(form);
        assertEquals("Complete your information", dialogMessage());
        // Position 1 is a real city, so the remaining errors can come only from the email.
        cities.setSelection(1);

        form.findViewById(R.id.ivEditEmail).performClick();
        ok();
        assertTrue(email.isEnabled());
        email.setText("not-an-email");
        save(form);
        assertEquals("Enter a valid email address", dialogMessage());

        email.setText(taken);
        save(form);
        // Detecting a taken email needs a server round trip, so the dialog is awaited, and the
        // stored email must still be the old one.
        waitForDialog("This email is already registered");
        assertEquals(own, Backend.find("_User", new JSONObject().put("objectId", user.getObjectId()))
                .getJSONObject(0).getString("email"));

        // Building the address from the object id keeps it unique across runs.
        String fresh = "n" + user.getObjectId().toLowerCase() + "@example.com";
        email.setText(fresh);
        save(form);
        // A free address is saved with emailVerified false and the user is signed out; accepting
        // the dialog then leads to AutActivity.
        waitForDialog("Email changed. Verify the new address, then log in again.");
        assertNull(ParseUser.getCurrentUser());
        JSONObject row = Backend.find("_User", new JSONObject().put("objectId", user.getObjectId())).getJSONObject(0);
        assertEquals(fresh, row.getString("email"));
        assertFalse(row.getBoolean("emailVerified"));
        ok();
        assertEquals(AutActivity.class, AppRunner.followNext().getClass());
    }

    @Test
    public void facebookUserWithoutEmailTypesOne() throws Exception {
        // A random 12-character id keeps this Facebook account distinct on every run.
        String id = "fb" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // Sets up the Facebook sign-in used below with this id and name and a null email; the
        // finally block resets it with nulls so later tests are not affected.
        AutActivityTest.facebook(id, "Sin Correo", null);
        try {
            Activity screen = AppRunner.launch();
            ((CheckBox) screen.findViewById(R.id.cbTermsConds)).setChecked(true);
            screen.findViewById(R.id.ibFacebookLogin).performClick();
            Activity form = AppRunner.followNext();
            assertEquals(UserInformationActivity.class, form.getClass());
            EditText email = (EditText) form.findViewById(R.id.etUserEmail);
            // Because Facebook gave no email, the form opens with the email field empty and
            // already enabled.
            assertTrue(email.isEnabled() && email.getText().length() == 0);

            email.setText(id + "@example.com");
            ((Spinner) form.findViewById(R.id.spnUserCity)).setSelection(1);
            save(form);
            waitForDialog("Email changed. Verify the new address, then log in again.");
            // The row is looked up by authData.facebook.id, the one identifier this account had
            // before the save.
            assertEquals(id + "@example.com", Backend.find("_User", new JSONObject().put("authData.facebook.id", id))
                    .getJSONObject(0).getString("email"));
        } finally {
            AutActivityTest.facebook(null, null, null);
        }
    }
}
