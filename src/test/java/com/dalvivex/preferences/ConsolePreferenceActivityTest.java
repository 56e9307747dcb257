/*
 * Checks the console preference screen that launch opens for a signed-in user whose
 * information_filled flag is set. Each row is read as a thumbnail at child 0 and a checkbox at
 * child 1; the test waits for every thumbnail, checks PlayStation 5 and Nintendo Switch and
 * verifies the release order. Saving must open the start screen, store one user_preference whose
 * console array holds the two ids in row order, and set preferences_setted on the user.
 */
package com.dalvivex.preferences;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.dalvivex.AppRunner;
import com.dalvivex.Backend;
import com.dalvivex.R;
import com.dalvivex.StartActivity;
import com.dalvivex.autentication.AutActivityTest;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsolePreferenceActivityTest {

    @Before
    @After
    public void signedOut() throws Exception {
        // Signing out both before and after keeps a session left by another test from changing
        // where launch goes.
        Backend.signOut();
    }

    @Test
    public void picksConsolesWithThumbsAndGoesToTheMainScreen() throws Exception {
        ParseUser user = AutActivityTest.signedIn(new JSONObject().put("information_filled", true));
        Activity screen = AppRunner.launch();
        assertEquals(ConsolePreferenceActivity.class, screen.getClass());

        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.llConsolePreferences);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            final ViewGroup row = (ViewGroup) rows.getChildAt(i);
            // Relies on the row layout: image at index 0, checkbox at index 1.
            CheckBox check = (CheckBox) row.getChildAt(1);
            names.add(check.getText().toString());
            // Picasso hands its results over after a delay: the clock is moved on while waiting.
            Backend.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                return ((ImageView) row.getChildAt(0)).getDrawable() != null;
            });
            // Every box is set, checked or unchecked, so each row ends in a known state.
            check.setChecked(check.getText().equals("PlayStation 5") || check.getText().equals("Nintendo Switch"));
        }
        // Newest release first.
        assertTrue(names.indexOf("PlayStation 5") >= 0 && names.indexOf("PlayStation 5") < names.indexOf("Nintendo Switch")
                && names.indexOf("Nintendo Switch") < names.indexOf("PlayStation 4"));

        screen.findViewById(R.id.btnSaveConsolePreference).performClick();
        assertEquals(StartActivity.class, AppRunner.followNext().getClass());
        // Exactly one preference record must exist for this user.
        JSONArray saved = Backend.find("user_preference", new JSONObject().put("user", Backend.pointer("_User", user.getObjectId())));
        assertEquals(1, saved.length());
        JSONArray consoles = saved.getJSONObject(0).getJSONArray("console");
        assertEquals(2, consoles.length());
        // Saved consoles follow row order, so PlayStation 5 comes before Nintendo Switch.
        assertEquals("ConsPS5Std1", consoles.getJSONObject(0).getString("objectId"));
        assertEquals("ConsSwitch1", consoles.getJSONObject(1).getString("objectId"));
        // The flag is read back from the backend, not from the local user object.
        assertTrue(Backend.find("_User", new JSONObject().put("objectId", user.getObjectId()))
                .getJSONObject(0).getBoolean("preferences_setted"));
    }
}
