/*
 * Drives the alert screens end to end: creating an alert from the start screen's button, then
 * listing, ending and emptying alerts on the screen reached through the navigation drawer's My
 * Alerts entry. Each test signs in a ready user, works through the real activities with AppRunner,
 * and checks the Alert rows the backend holds for that user through a "_User" pointer. The dialog
 * helpers read the latest dialog's message and press its buttons, then drain the main looper so
 * the handlers those clicks post run before the next assertion. `pick` fills the item autocomplete
 * field and taps its first suggestion once the popup shows.
 */
package com.dalvivex.post.alert;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivex.AppRunner;
import com.dalvivex.Backend;
import com.dalvivex.R;
import com.dalvivex.StartActivity;
import com.dalvivex.post.CreateAlertActivity;
import com.dalvivex.user.ListUserAlertsActivity;
import com.parse.ParseUser;
import com.plumillonforge.android.chipview.ChipView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlertsTest {

    /** The SDK keeps its signed-in user for later tests in this JVM. */
    @After
    public void signOut() throws Exception {
        Backend.signOut();
    }

    /**
     * Returns the message only when the latest dialog is an AlertDialog that is still showing, so
     * a dismissed dialog reads as null rather than as its old text.
     */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Running the main looper until idle lets the dismissal and whatever the button's listener
        // posted happen before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types in the item field and taps the first suggestion. */
    private static void pick(Activity screen, String typed) throws Exception {
        AutoCompleteTextView field = screen.findViewById(R.id.atvTagsAlert);
        field.setText(typed);
        // Suggestions arrive asynchronously, so the field is polled until its adapter exists and
        // the popup is up; reading row 0 earlier would fail.
        Backend.waitFor(() -> field.getAdapter() != null && field.isPopupShowing());
        // The popup is a private field of AutoCompleteTextView, read by reflection because there
        // is no public way to reach its list view.
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        // Clicking row 0's view through the list fires the same item click listener a tap on the
        // first suggestion would.
        list.performItemClick(field.getAdapter().getView(0, null, list), 0, 0);
    }

    private static Activity myAlerts(Activity start) throws Exception {
        ((NavigationView) start.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_alerts, 0);
        // The drawer action starts a new activity, which followNext launches so the test can work
        // on it.
        Activity alerts = AppRunner.followNext();
        assertEquals(ListUserAlertsActivity.class, alerts.getClass());
        return alerts;
    }

    @Test
    public void createsAnAlertThatShowsInMyAlerts() throws Exception {
        ParseUser me = Backend.readyUser();
        Activity start = AppRunner.launch();
        assertEquals(StartActivity.class, start.getClass());
        start.findViewById(R.id.fabAddAlert).performClick();
        Activity create = AppRunner.followNext();
        assertEquals(CreateAlertActivity.class, create.getClass());

        // Saving with no items picked stays on the screen and shows the error dialog checked next.
        create.findViewById(R.id.btnSaveAlert).performClick();
        assertEquals("Pick at least one item for the alert.", message());
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        pick(create, "mario");
        // Two picks leave two chips; tapping the second chip below removes it, so only the first
        // pick is left and its full name is shown.
        pick(create, "blood");
        ChipView chips = create.findViewById(R.id.chipTagsAlert);
        assertEquals(2, chips.getChildCount());
        chips.getChildAt(1).performClick();
        assertEquals(1, chips.getChildCount());
        assertTrue(AppRunner.visibleTexts(create).contains("Super Mario Odyssey (Nintendo Switch)"));

        create.findViewById(R.id.btnSaveAlert).performClick();
        // Saving is asynchronous; the screen finishes only once the alert is stored.
        Backend.waitFor(create::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alert created."));
        JSONArray rows = Backend.find("Alert", new JSONObject().put("user", Backend.pointer("_User", me.getObjectId())));
        assertEquals(1, rows.length());
        assertTrue(rows.getJSONObject(0).getBoolean("active"));
        JSONArray items = rows.getJSONObject(0).getJSONArray("items");
        assertEquals(1, items.length());
        // Only the item whose chip remained is saved with the alert.
        assertEquals("ItemMarioOd", items.getJSONObject(0).getString("objectId"));

        Activity alerts = myAlerts(start);
        Backend.waitFor(() -> AppRunner.visibleTexts(alerts).contains("Super Mario Odyssey"));
        // The list shows the alert's creation date as yyyy-MM-dd; the expected text formats the
        // row's createdAt in the JVM's default time zone.
        assertTrue(AppRunner.visibleTexts(alerts).contains(new SimpleDateFormat("yyyy-MM-dd").format(
                Date.from(Instant.parse(rows.getJSONObject(0).getString("createdAt"))))));
    }

    @Test
    public void listsActiveAlertsEndsThemAndSaysWhenNoneAreLeft() throws Exception {
        ParseUser me = Backend.readyUser();
        JSONObject user = Backend.pointer("_User", me.getObjectId());
        // Three alerts are created; active is i < 2, so the third is stored inactive and its item
        // must not appear in the list.
        String[][] alertItems = {{"ItemZeldaBW", "ItemSplatn3"}, {"ItemGowRagn"}, {"ItemBlodbrn"}};
        for (int i = 0; i < alertItems.length; i++) {
            JSONArray items = new JSONArray();
            for (String item : alertItems[i]) {
                items.put(Backend.pointer("Item", item));
            }
            Backend.create("Alert", new JSONObject().put("user", user).put("items", items).put("active", i < 2));
        }
        Activity start = AppRunner.launch();
        Activity alerts = myAlerts(start);
        Backend.waitFor(() -> AppRunner.visibleTexts(alerts).contains("God of War Ragnarok"));
        List<String> texts = AppRunner.visibleTexts(alerts);
        assertTrue(texts.contains("Zelda: Breath of the Wild") && texts.contains("Splatoon 3"));
        assertFalse(texts.contains("Bloodborne"));
        // One row per active alert, so two rows here.
        assertEquals(2, ((android.view.ViewGroup) alerts.findViewById(R.id.llListUserAlerts)).getChildCount());

        // Ending asks first; dismissing keeps the alert.
        alerts.findViewById(R.id.btPostResumeAction).performClick();
        assertEquals("End this alert?", message());
        // Cancelling dismisses the dialog without pressing a button, and the count of active
        // alerts that follows shows nothing changed.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Backend.find("Alert", new JSONObject().put("user", user).put("active", true)).length());

        Activity current = alerts;
        // left is the number of active alerts expected after each confirmation, 1 and then 0. Each
        // confirmation finishes the list and starts a fresh ListUserAlertsActivity, so current
        // moves on to the new screen every round.
        for (int left = 1; left >= 0; left--) {
            current.findViewById(R.id.btPostResumeAction).performClick();
            clickDialog(AlertDialog.BUTTON_POSITIVE);
            Activity ending = current;
            current = AppRunner.followNext();
            assertTrue(ending.isFinishing());
            assertEquals(ListUserAlertsActivity.class, current.getClass());
            assertEquals(left, Backend.find("Alert", new JSONObject().put("user", user).put("active", true)).length());
        }
        Activity emptied = current;
        Backend.waitFor(() -> AppRunner.visibleTexts(emptied).contains("No alerts yet"));
        // Ending marks alerts inactive instead of deleting them, so all three rows remain.
        assertEquals(3, Backend.find("Alert", new JSONObject().put("user", user)).length());
    }
}
