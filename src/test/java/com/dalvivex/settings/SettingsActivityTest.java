/*
 * Checks the notification settings screen against the backend. With no UserSettings row, all three
 * boxes start checked. Saving from the menu writes one row, and with comments off a comment push
 * is not sent while a chat push is. Reopening the screen loads the saved values.
 */
package com.dalvivex.settings;

import android.app.Activity;
import android.widget.CheckBox;

import com.dalvivex.*;
import com.dalvivex.user.People;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends People {

    /**
     * Reads the boxes in post, comment, chat order, giving text such as "true false true". trim
     * drops the trailing space.
     */
    private static String boxes(Activity settings) {
        String checked = "";
        for (int id : new int[]{R.id.cbPostNotificationSetting, R.id.cbCommentNotificationSetting, R.id.cbChatNotificationSetting}) {
            checked += ((CheckBox) settings.findViewById(id)).isChecked() + " ";
        }
        return checked.trim();
    }

    @Test
    public void switchesStartOnWithoutSettingsSaveAndLoadAgain() throws Exception {
        String al = person("Al Ruiz", "CityMexCity");
        signIn(al);
        Activity settings = open(SettingsActivity.class);
        assertEquals("true true true", boxes(settings));
        tap(settings, "Notify me of comments");
        shadowOf(settings).clickMenuItem(R.id.menu_item_save_settings);
        // Waits until the screen has begun finishing before the backend is queried.
        Backend.waitFor(settings::isFinishing);

        JSONArray rows = Backend.find("UserSettings", new JSONObject().put("user", user(al)));
        JSONObject row = rows.getJSONObject(0);
        // Count and three flags joined into one string, so a single assertion shows them all.
        // Exactly one row, with only the comment flag off.
        assertEquals("1 true false true", rows.length() + " " + row.get("notifyPosts") + " " + row.get("notifyPostOfferComments")
                + " " + row.get("notifyChatsMessages"));

        // Comments off: Bea's comment still makes its Notification row but no push; her chat message is pushed.
        String bea = person("Bea Diaz", "CityMadrid1");
        phone(al);
        row("PostOfferComment", "postOffer", Backend.pointer("post_offer", offer(al, true, "Al's games", new String[]{"ItemMarioOd"})),
                "user", user(bea), "content", "Hi", "isReply", false);
        Backend.waitFor(() -> Backend.find("Notification", new JSONObject().put("user", user(al))).length() == 1);
        push("type", "chatmessage", "chatid", row("ChatMessage", "userSender", user(bea), "userReceiver", user(al), "message", "Hola", "viewed", false));
        // Counts pushes whose data names Al as receiver. That is one, the chat push matched above;
        // a comment push would make it two.
        assertEquals(1, Backend.recorded("push").stream().filter(line -> line.optJSONObject("data").optString("receiver").equals(al)).count());

        Activity again = open(SettingsActivity.class);
        Backend.waitFor(() -> boxes(again).startsWith("true"));
        assertEquals("true false true", boxes(again));
    }
}
