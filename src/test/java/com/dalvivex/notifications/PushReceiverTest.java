/*
 * Checks that pushes the backend sends reach the app as notifications with the expected title and
 * text, only while their receiver is signed in, and that tapping them opens the right screen and
 * marks the stored Notification row opened. Setup before each test creates three people and two
 * offers. Tests then make the backend send pushes, through rows, cloud functions or the push
 * endpoint, and fetch each push with the inherited push helper. `receive` clears the notification
 * manager, delivers one push and reads the first notification shown, so each assertion sees only
 * that push. `tapped`, `tap` and `opened` then inspect or fire a shown notification's intent and
 * read back the Notification row named by the push's "notification" key.
 */
package com.dalvivex.notifications;

import android.app.*;
import android.content.*;

import com.dalvivex.*;
import com.dalvivex.user.People;
import com.dalvivex.chat.ChatActivity;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Pushes the server sends, handed to the app as the device does; their notifications, tapped. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest extends People {

    /**
     * Fetched once per test instance; under Robolectric its shadow records every notification
     * posted, which is what receive, tapped and tap read back.
     */
    private final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Object ids filled by people() before every test and shared by all tests and helpers below.
     */
    private String al, bea, cy, beasOffer, alsOffer;

    /** Al's phone gets the pushes; Bea and Cy act from theirs. Al wants Bea's Bloodborne. */
    @Before
    public void people() throws Exception {
        al = person("Al Ruiz", "CityMexCity");
        bea = person("Bea Diaz", "CityMadrid1");
        cy = person("Cy Soto", "CityGuadala");
        phone(al);
        beasOffer = offer(bea, true, "Bea's games", new String[]{"ItemBlodbrn"});
        alsOffer = offer(al, true, "Al's games", new String[]{"ItemMarioOd"}, "ItemBlodbrn");
    }

    /**
     * Saves a PostOfferComment by user on offer and returns its id. Passing a comment id as
     * replied sets isReply true and points postOfferCommentReply at that comment; null gives a
     * top-level comment with isReply false and no reply pointer.
     */
    private static String comment(String user, String offer, String replied) throws Exception {
        return row("PostOfferComment", "postOffer", Backend.pointer("post_offer", offer), "user", user(user), "content", "Hi",
                "isReply", replied != null, "postOfferCommentReply", replied == null ? null : Backend.pointer("PostOfferComment", replied));
    }

    /** The notification the push shows, as "title|text", or null. */
    private String receive(JSONObject push) {
        // Clearing first guarantees that get(0) below is this push's notification and not one left
        // over from an earlier receive.
        notifications.cancelAll();
        deliver(push);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Yields null when the app showed nothing, for instance when another user is signed in;
        // joining title and text with "|" lets a single assertEquals check both, as in "New
        // follower|started following you".
        return shown.isEmpty() ? null : shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private static String id(JSONObject row, String pointer) throws Exception {
        // Gives "" when the row has no such pointer, so the joined string lines up with the empty
        // cells of the types table: a newfollower row with follower bea and no postOffer or
        // respondingUser gives "newfollower " + bea + "  ", which equals String.join(" ", type).
        return row.has(pointer) ? row.getJSONObject(pointer).getString("objectId") : "";
    }

    private Intent tapped() {
        // Reads the PendingIntent of the first shown notification and returns the Intent it would
        // start, without sending it.
        return shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
    }

    @Test
    public void eachPushShowsItsNotificationToItsReceiverOnly() throws Exception {
        // An active alert on the same item id that beasOffer offers, so the alert cloud function
        // below has a match for al.
        row("Alert", "user", user(al), "items", items("ItemBlodbrn"), "active", true);
        follow(bea, al);
        // Bea commenting on al's offer leads to the postcomment push; the next line has bea reply
        // to al's comment on beasOffer, which leads to postcommentreply naming bea as
        // respondingUser.
        comment(bea, alsOffer, null);
        comment(bea, beasOffer, comment(al, beasOffer, null));
        // Both cloud functions run against beasOffer; the types table expects them to produce the
        // tradeoption and alertresult pushes to al.
        for (String function : new String[]{"notifyOfferUsersRelated", "notifyOfferAlertsRelated"}) {
            Backend.request("POST", "functions/" + function, new JSONObject().put("postofferid", beasOffer));
        }
        // A push sent straight through the push endpoint, aimed by a where clause on al's
        // installations; it carries no type, and its link is what the later tap must open.
        Backend.request("POST", "push", new JSONObject().put("where", new JSONObject().put("user", user(al)).put("deviceToken", new JSONObject().put("$ne", "-")))
                .put("data", new JSONObject().put("type", "news").put("title", "Sale").put("message", "For " + al).put("link", "https://example.com").put("class", "")));
        // Each row holds the expected type, follower id, postOffer id and respondingUser id, with
        // "" wherever that Notification row has no pointer.
        String[][] types = {{"newfollower", bea, "", ""}, {"postcomment", "", alsOffer, ""}, {"postcommentreply", "", beasOffer, bea},
                {"tradeoption", "", beasOffer, ""}, {"alertresult", "", beasOffer, ""}};
        List<JSONObject> pushes = new ArrayList<>();
        for (String[] type : types) {
            // Pushes are kept in the order of types, and the receive assertions below index them
            // by that same order.
            JSONObject push = push("receiver", al, "type", type[0]);
            pushes.add(push);
            // The Notification row the main screen's panel lists, with what it reads.
            JSONObject row = Backend.request("GET", "classes/Notification/" + push.getString("notification"), null);
            assertEquals(String.join(" ", type), row.getString("type") + " " + id(row, "follower") + " " + id(row, "postOffer") + " " + id(row, "respondingUser"));
        }
        // Pushes are gathered before anyone signs in and only delivered afterwards; the final loop
        // shows the same pushes show nothing once bea is the signed-in user.
        signIn(al);

        assertEquals("New follower|started following you", receive(pushes.get(0)));
        assertEquals("New comment|New comment on your post", receive(pushes.get(1)));
        assertEquals("New reply|Bea Diaz replied to your comment on Bea's games", receive(pushes.get(2)));
        assertEquals("Dalvivex|New trade option", receive(pushes.get(3)));
        assertEquals("Dalvivex|A post matches your alert", receive(pushes.get(4)));
        // The news push is built from title and message only; tapping its notification opens
        // LinkExplorerActivity with the link under "url".
        assertEquals("Sale|For " + al, receive(push("title", "Sale", "message", "For " + al)));
        assertEquals("LinkExplorerActivity https://example.com", opens(tapped(), "url"));

        signIn(bea);
        for (JSONObject push : pushes) {
            assertNull(receive(push));
        }
    }

    /** A chat message to Al; returns the push the server sent for it. */
    private JSONObject message(String from, String text) throws Exception {
        // The message row is stored unviewed and its id returned; the push is then looked up by
        // that chat id and sender.
        String id = row("ChatMessage", "userSender", user(from), "userReceiver", user(al), "message", text, "viewed", false);
        return push("receiver", al, "type", "chatmessage", "chatid", id, "usersenderid", from);
    }

    @Test
    public void chatPushesNameSenderOrCountChatsNoneWhileOpen() throws Exception {
        signIn(al);

        assertEquals("New chat message|Bea Diaz: Hola Al", receive(message(bea, "Hola Al")));
        assertEquals("ChatActivity " + bea + " Bea Diaz", opens(tapped(), "usr_id", "user_name"));
        assertEquals("New chat message|Cy Soto: Deal?", receive(message(cy, "Deal?")));
        // A second sender turns the notification into a summary counting unread messages, and its
        // tap then opens the chat list instead of a single chat.
        assertEquals("2 unread messages", shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals("ListUserChatsActivity", opens(tapped()));

        // With the chat with bea on screen, a further message from bea shows no notification at
        // all.
        open(ChatActivity.class, "usr_id", bea, "user_name", "Bea Diaz");
        assertNull(receive(message(bea, "Are you there?")));
    }

    @Test
    public void aSenderWithoutAPictureIsShownAndAGoneMessageIsNot() throws Exception {
        String di = StartActivityTest.author("Di Luna").getString("objectId"); // skipped the picture
        follow(di, al);
        JSONObject followed = push("receiver", al, "type", "newfollower", "followerid", di);
        signIn(al);

        assertEquals("New follower|started following you", receive(followed));
        assertEquals("New chat message|Di Luna: Hey", receive(message(di, "Hey")));
        // di has no picture, so the chat intent carries null for user_img_url and the notification
        // still opens the chat.
        assertEquals("ChatActivity " + di + " null", opens(tapped(), "usr_id", "user_img_url"));
        // The push points at a chat message id with no row behind it, so nothing is shown.
        assertNull(receive(message(bea, "Gone").put("chatid", "noSuchMessage")));
    }

    private void tap(String title) throws Exception {
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            if (title.equals(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) {
                // Sends every shown notification whose title matches, not just the first one.
                shown.contentIntent.send();
            }
        }
    }

    private static boolean opened(JSONObject push) throws Exception {
        // Each call re-reads the Notification row from the backend, so Backend.waitFor can poll it
        // until the app's write lands.
        return Backend.request("GET", "classes/Notification/" + push.getString("notification"), null).getBoolean("opened");
    }

    @Test
    public void tapMarksItsNotificationOpenedAndOpensProfileOrOffer() throws Exception {
        follow(bea, al);
        comment(cy, alsOffer, null);
        JSONObject follower = push("receiver", al, "type", "newfollower"), comment = push("receiver", al, "type", "postcomment");
        signIn(al);
        // Clearing first leaves only these two notifications for tap to search through.
        notifications.cancelAll();
        deliver(follower);
        deliver(comment); // each under its own id, though they come within a second

        tap("New follower"); // the older one
        // The opened flag is written asynchronously after the tap, so it is polled instead of read
        // once.
        Backend.waitFor(() -> opened(follower));
        view(AppRunner.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()), "Bea Diaz");
        // Tapping one notification leaves the other row unopened.
        assertFalse(opened(comment));
        tap("New comment");
        Backend.waitFor(() -> opened(comment));
        assertEquals("PostOfferDetailActivity " + alsOffer, opens(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), "post_id"));
    }
}
