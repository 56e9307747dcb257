/*
 * Robolectric tests of the start screen: the news feed with its ad rows, the new-posts button,
 * paging, the explore bar, the floating create menu, the notifications panel and the drawer. Each
 * test seeds backend rows through the REST helpers here (row, ptr, date, batch, posts, news, ad),
 * starts the activity through AppRunner, then polls its views with within or until while the main
 * looper is idled. Every post the helpers create is recorded in MADE, and retire switches those
 * posts off after the test, so the next test's feed holds only its own posts. signIn runs first
 * and puts the user from Backend.readyUser() in me.
 */
package com.dalvivex;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.*;
import android.widget.*;

import com.dalvivex.autentication.AutActivity;
import com.dalvivex.chat.ListUserChatsActivity;
import com.dalvivex.newsfeed.UserFeedActivity;
import com.dalvivex.post.*;
import com.dalvivex.preferences.ConsolePreferenceActivity;
import com.dalvivex.settings.SettingsActivity;
import com.dalvivex.user.*;
import com.github.clans.fab.FloatingActionMenu;
import com.parse.ParseUser;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartActivityTest {

    /**
     * Object ids of post_category rows: posts() points each new post's category column at one of
     * them, NEWS for postNew posts, ADS for postAd, OFFERS for post_offer and STATES for
     * post_state.
     */
    public static final String NEWS = "bxmhjU6Te2", ADS = "I68rRu4a87", OFFERS = "cdX1CGy08t", STATES = "XbUOtGumis";
    /** Posts made; deactivated after each test, so later feeds page only through theirs. */
    static final List<String> MADE = new ArrayList<>();
    /**
     * Replaced before every test by signIn; tests read its objectId, name and email to build
     * pointers and to check the drawer header.
     */
    ParseUser me;

    @Before
    public void signIn() throws Exception {
        me = Backend.readyUser();
    }

    @After
    public void retire() throws Exception {
        // Each post is switched off with one PUT per id rather than deleted; MADE is static, so
        // clearing it afterwards keeps the next test from sending the same ids again.
        for (String id : MADE) {
            Backend.request("PUT", "classes/post/" + id, row("active", false));
        }
        MADE.clear();
        Backend.signOut(); // a signed-in user would outlive the test
    }

    /**
     * Pairs alternating arguments into keys and values, e.g. row("active", false) gives
     * {"active":false}; a key that is not a String throws ClassCastException, and an odd argument
     * count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    public static JSONObject row(Object... keyValues) throws Exception {
        JSONObject row = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    public static JSONObject ptr(String className, String id) throws Exception {
        return Backend.pointer(className, id);
    }

    public static JSONObject date(long millis) throws Exception {
        // Parse's Date encoding, with the instant as ISO-8601 UTC text, e.g. 0 gives iso
        // "1970-01-01T00:00:00Z".
        return row("__type", "Date", "iso", Instant.ofEpochMilli(millis).toString());
    }

    /** A user who skipped the profile picture, as the app lets one; its pointer. */
    public static JSONObject author(String name) throws Exception {
        // The nanoTime suffix keeps the username unique when the same name is used twice; only the
        // new row's objectId is kept, wrapped as a _User pointer.
        return ptr("_User", Backend.create("_User", row("username", name + System.nanoTime(), "password", "x",
                "name", name)).getString("objectId"));
    }

    public static JSONObject picture(String consoleId) throws Exception {
        // Takes the first console row with that objectId and returns its thumb object; with no
        // match, getJSONObject(0) throws JSONException.
        return Backend.find("console", row("objectId", consoleId)).getJSONObject(0).getJSONObject("thumb");
    }

    static List<String> batch(String className, List<JSONObject> rows) throws Exception {
        // One batch request holds a create sub-request per row, so a whole list of rows costs a
        // single round trip.
        JSONArray ops = new JSONArray();
        for (JSONObject r : rows) {
            ops.put(row("method", "POST", "path", "/parse/classes/" + className, "body", r));
        }
        URLConnection c = new URL(Backend.URL + "batch").openConnection();
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        c.setRequestProperty("X-Parse-Master-Key", Backend.MASTER_KEY);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        c.getOutputStream().write(row("requests", ops).toString().getBytes("UTF-8"));
        List<String> ids = new ArrayList<>();
        Scanner answer = new Scanner(c.getInputStream());
        // Scans the raw response text for each objectId field instead of parsing it; horizon 0
        // means no limit, so ids come back in response order, and a sub-request answered without
        // an objectId just yields one id fewer.
        while (answer.findWithinHorizon("objectId\":\"(\\w+)", 0) != null) {
            ids.add(answer.match().group(1));
        }
        return ids;
    }

    /** Active posts of contents (column points to each), a second apart from newest; the contents' ids. */
    public static List<String> posts(String category, String column, String contentClass, List<JSONObject> contents,
                                     long newest, JSONObject extra) throws Exception {
        // The contents are created first because each post must point at its content's objectId;
        // the list returned holds these content ids, not the post ids.
        List<String> contentIds = batch(contentClass, contents);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < contentIds.size(); i++) {
            // extra is copied through its text for every post, so keys put on one post never leak
            // into the caller's object or the next post; post i is dated newest - i * 1000, e.g.
            // newest 10000 with three contents gives 10000, 9000 and 8000.
            JSONObject post = new JSONObject(extra.toString()).put("category", ptr("post_category", category))
                    .put(column, ptr(contentClass, contentIds.get(i))).put("post_date", date(newest - i * 1000L));
            // active defaults to true, but an extra that sets it, such as active false, wins.
            rows.add(post.has("active") ? post : post.put("active", true));
        }
        // The post ids, not the content ids, go to MADE, since retire switches posts off.
        MADE.addAll(batch("post", rows));
        return contentIds;
    }

    public static void news(String prefix, int n, long newest, JSONObject extra) throws Exception {
        List<JSONObject> contents = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Content i is prefix + i and is dated i seconds before newest, so prefix0 is the
            // newest, e.g. news("n", 3, t, ...) gives n0 at t, n1 at t - 1000 and n2 at t - 2000.
            contents.add(row("content", prefix + i));
        }
        posts(NEWS, "postNew", "PostNew", contents, newest, extra);
    }

    public static void ad(String content, String city, long date) throws Exception {
        // One ad post whose image is copied from the ConsPS4Pro1 console's thumb; the city pointer
        // sits on the post itself, which is what the feed test filters on.
        posts(ADS, "postAd", "PostAd", Arrays.asList(row("content", content, "image", picture("ConsPS4Pro1"),
                "link", "http://localhost:1337/parse/health")), date, row("city", ptr("city", city)));
    }

    /** Idles the main looper (its clock running) until the condition holds or ms pass. */
    public static boolean within(long ms, Callable<Boolean> condition) throws Exception {
        // The condition is checked before any idling, so one that already holds returns at once;
        // each round waits 50 ms of real time, for background replies, and advances the looper
        // clock 50 ms, for posted and delayed callbacks.
        for (long end = System.currentTimeMillis() + ms; !condition.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return true;
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        // Gives every wait the same 15 s budget and fails the test with "timed out" instead of
        // returning false.
        assertTrue("timed out", within(15000, condition));
    }

    /** What each feed row shows, top to bottom: its visible texts joined by "|"; "AD" for the ad stand-in. */
    public static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        // Starting at the header count skips header rows; with a null convertView the adapter
        // builds a fresh view for every position, so rows scrolled out of sight are read too.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    static String firsts(List<String> rows, int n) {
        String firsts = "";
        // Keeps the first "|" field of each of the first n rows, each followed by a space, e.g.
        // ["n0|x", "AD"] with n 2 gives "n0 AD "; fewer than n rows throws
        // IndexOutOfBoundsException.
        for (String row : rows.subList(0, n)) {
            firsts += row.split("\\|")[0] + " ";
        }
        return firsts;
    }

    public static String text(View view) {
        // A hidden or gone view yields "" and its children are never visited, so only what is
        // shown counts.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // An AdView is reduced to "AD" without looking inside it.
        if (view instanceof com.facebook.ads.AdView) {
            return "AD";
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = text(((ViewGroup) view).getChildAt(i));
            // Empty parts are joined without a separator, so a layout with text "a", a hidden text
            // view and text "b" gives "a|b", never "a||b".
            text += text.isEmpty() || child.isEmpty() ? child : "|" + child;
        }
        return text;
    }

    /** The intent the last action started, checked to open screen. */
    public static Intent opened(Activity activity, Class<?> screen) {
        // The shadow hands out each started intent once, so every call uses up one start; if
        // nothing was started, intent is null and getComponent throws NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Shows the last row once the app's 2 s pause between pages is over; the row count after. */
    public static int showLastRow(Activity feed) throws Exception {
        // Real time is slept, not looper time, because the wait has to clear the 2 s pause.
        Thread.sleep(2100);
        ListView list = feed.findViewById(R.id.list);
        int before = list.getCount();
        // Selecting the last position is what asks for the next page.
        list.setSelection(before - 1);
        // The result of within is ignored: if no page comes within 4 s, the unchanged count is
        // returned, and callers read that as paging having ended.
        within(4000, () -> list.getCount() != before);
        return list.getCount() - list.getHeaderViewsCount();
    }

    static Activity start() throws Exception {
        // An explicit StartActivity intent, not the launcher path, so tests reach the feed without
        // going through sign-in screens.
        return AppRunner.follow(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
    }

    @Test
    public void feedShowsNewsAndCityAdsNewestFirstWithAdSlotsForNonBusinessUsers() throws Exception {
        long now = System.currentTimeMillis();
        // Seeds an inactive post, an ad for another city, an ad for CityMexCity and eleven news
        // posts, all dated before the feed opens.
        news("gone", 1, now, row("active", false));
        ad("ad in Madrid", "CityMadrid1", now);
        ad("ad here", "CityMexCity", now - 1000);
        news("n", 11, now - 2000, new JSONObject());
        Activity feed = start();
        until(() -> rows(feed).size() >= 13);
        // "ad here" (now - 1000) is newer than n0 (now - 2000), so it comes first; positions 1 to
        // 9 hold n0 to n8 and position 10 holds the ad slot, which pushes n9 and n10 to positions
        // 11 and 12, 13 rows in all.
        assertEquals("ad here n0 n1 n2 n3 n4 n5 n6 n7 n8 AD n9 n10 ", firsts(rows(feed), 13));
        // Neither the other city's ad nor the inactive post appears anywhere in the feed.
        assertFalse(String.join("", rows(feed)).matches(".*(Madrid|gone0).*"));

        // A business account (its newest UserAccount) gets no ad slots: the splash tells the app.
        ParseUser business = Backend.readyUser();
        Backend.create("UserAccount", row("user", ptr("_User", business.getObjectId()),
                "accountCategory", ptr("AccountCategory", "HWQ3PBEpc2")));
        Activity businessFeed = AppRunner.launch();
        until(() -> rows(businessFeed).size() >= 12);
        // The same posts give 12 rows, with n9 right after n8 where the ad slot used to be.
        assertEquals("ad here n0 n1 n2 n3 n4 n5 n6 n7 n8 n9 n10 ", firsts(rows(businessFeed), 12));
    }

    @Test
    public void newerPostsWaitBehindTheNewPostsButton() throws Exception {
        // The old post is dated 5 s back, so a post dated now sorts above it.
        news("old", 1, System.currentTimeMillis() - 5000, new JSONObject());
        Activity feed = start();
        until(() -> rows(feed).size() > 0 && firsts(rows(feed), 1).equals("old0 "));
        View newPosts = feed.findViewById(R.id.btnGoTop);

        news("timed", 1, System.currentTimeMillis(), new JSONObject());
        // Advancing the looper clock 15 s fires the periodic refresh without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // the 15 s refresh
        until(() -> newPosts.getVisibility() == View.VISIBLE);
        // The refresh only shows the button: the list keeps old0 on top until the button is
        // clicked.
        assertEquals("old0 ", firsts(rows(feed), 1));
        newPosts.performClick();
        assertEquals("timed0 old0 ", firsts(rows(feed), 2));

        news("asked", 1, System.currentTimeMillis(), new JSONObject());
        // The toolbar's refresh item leads to the same button without waiting for the timer.
        shadowOf(feed).clickMenuItem(R.id.menu_item_refresh);
        until(() -> newPosts.getVisibility() == View.VISIBLE);
        newPosts.performClick();
        assertEquals("asked0 timed0 old0 ", firsts(rows(feed), 3));
    }

    @Test
    public void olderPagesLoadAtTheLastRowUntilAnEmptyPage() throws Exception {
        news("p", 25, System.currentTimeMillis(), new JSONObject());
        Activity feed = start();
        // 25 posts with a 22-row first page: p0 to p9, AD at 10, p10 to p18, AD at 20 and p19 at
        // 21, which is 20 posts.
        until(() -> rows(feed).size() == 22);
        int size = showLastRow(feed);
        List<String> rows = rows(feed);
        // The second page appends p20 to p24 at rows 22 to 26.
        assertTrue(rows.get(22).startsWith("p20") && rows.get(26).startsWith("p24"));
        for (int i = 0; i < size; i++) {
            // Ad slots sit exactly at positive multiples of 10, e.g. rows 10 and 20 but not 0; the
            // row text is the assertion message.
            assertEquals(rows.get(i), i > 0 && i % 10 == 0, rows.get(i).equals("AD"));
        }
        // Asks for more pages, at most five times, until one call leaves the row count unchanged,
        // i.e. an empty page came back.
        for (int pages = 0; pages < 5 && showLastRow(feed) != size; pages++) {
            size = rows(feed).size();
        }
        // The post is dated at epoch 0, older than every row shown, so only the paging it would
        // need could bring it in.
        news("late", 1, 0, new JSONObject()); // paging has ended: an older post stays out
        assertEquals(size, showLastRow(feed));
    }

    @Test
    public void exploreBarShowsActiveConsolesNewestFirstAndOpensThem() throws Exception {
        // Tiles must appear in this order, and tile i must open console i.
        String[] consoles = {"ConsPS5Std1", "ConsSwitch1", "ConsPS4Pro1"}; // the seed's, newest first
        Activity feed = start();
        LinearLayout tiles = feed.findViewById(R.id.llExploreOptions);
        until(() -> tiles.getChildCount() == consoles.length);
        for (int i = 0; i < consoles.length; i++) {
            ViewGroup tile = (ViewGroup) tiles.getChildAt(i);
            until(() -> tile.getChildAt(0) instanceof ImageView); // Picasso's thumb in place of the spinner
            tile.performClick();
            // opened uses up this click's intent, so the next round checks only the next tile's
            // start.
            assertEquals(consoles[i], opened(feed, ExploreItemActivity.class).getStringExtra("id_console"));
        }
        feed.findViewById(R.id.llMyTradeZoneExploreOption).performClick();
        opened(feed, UserFeedActivity.class);
    }

    @Test
    public void fabMenuOpensTheCreateScreens() throws Exception {
        Activity feed = start();
        int[] buttons = {R.id.fabAddPostOffer, R.id.fabAddAlert, R.id.fabPostState};
        Class<?>[] screens = {PostOfferActivity.class, CreateAlertActivity.class, PostStateActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            ((FloatingActionMenu) feed.findViewById(R.id.floatingMenu)).open(false);
            feed.findViewById(buttons[i]).performClick();
            opened(feed, screens[i]);
        }
    }

    @Test
    public void notificationsPanelAndBadges() throws Exception {
        // The local me is a _User pointer and shadows the field; this.me is the signed-in
        // ParseUser.
        JSONObject me = ptr("_User", this.me.getObjectId());
        JSONObject nora = author("Nora");
        String offer = Backend.create("post_offer", row("title", "Zelda trade")).getString("objectId");
        // One unopened notification per type, created in this order, including an "unknown" type.
        for (String type : "tradeoption alertresult postcomment newfollower postcommentreply unknown".split(" ")) {
            Backend.create("Notification", row("user", me, "type", type, "opened", false,
                    "postOffer", ptr("post_offer", offer), "follower", nora, "respondingUser", nora));
        }
        // Of the three chat messages, only the two not yet viewed count toward the badges.
        for (boolean viewed : new boolean[]{false, false, true}) {
            Backend.create("ChatMessage", row("userSender", nora, "userReceiver", me, "viewed", viewed));
        }
        Activity feed = start();
        TextSwitcher count = feed.findViewById(R.id.tvNotificationsNumber);
        until(() -> " 8 ".equals(text(count.getCurrentView()))); // 6 notifications, 2 chats

        feed.findViewById(R.id.floatingButtonNotifications).performClick();
        LinearLayout list = feed.findViewById(R.id.llNotificationsList);
        // Only 5 rows show, because the unknown type gets none; they are in reverse creation
        // order, so postcommentreply comes first and tradeoption last.
        until(() -> list.getChildCount() == 5);
        assertEquals(" 2 ", text(feed.findViewById(R.id.tvChatsNotificationsNumber)));
        String[] texts = {"Nora replied to your comment on Zelda trade", "Nora started following you",
                "New comment on your post Zelda trade", "A post matches your alert: Zelda trade",
                "New trade option: Zelda trade"};
        int[] icons = {R.drawable.ic_comment, R.drawable.ic_user_img, R.drawable.ic_comment, R.drawable.ic_alert,
                R.drawable.ic_post};
        for (int i = 0; i < texts.length; i++) {
            assertTrue(text(list.getChildAt(i)).startsWith(texts[i]));
            ImageView icon = list.getChildAt(i).findViewById(R.id.imvPostResumePic);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Row 4 is the tradeoption notification and row 1 the newfollower one; opening them leaves
        // two notifications marked opened.
        list.getChildAt(4).performClick();
        assertEquals(offer, opened(feed, PostOfferDetailActivity.class).getStringExtra("post_id"));
        list.getChildAt(1).performClick();
        assertEquals(nora.get("objectId"), opened(feed, UserProfileActivity.class).getStringExtra("usr_id"));
        until(() -> Backend.find("Notification", row("user", me, "opened", true)).length() == 2);
        feed.findViewById(R.id.rlChatsNotifications).performClick();
        opened(feed, ListUserChatsActivity.class);
        feed.findViewById(R.id.ivHideNotifications).performClick();
        // After the panel is hidden, the badge drops from 8 to 6: the 4 notifications still
        // unopened plus the 2 unviewed chats.
        until(() -> " 6 ".equals(text(count.getCurrentView())));
    }

    @Test
    public void drawerEntries() throws Exception {
        Activity feed = start();
        NavigationView drawer = feed.findViewById(R.id.nav_view);
        View header = drawer.getHeaderView(0);
        // The header shows exactly the name and the email, joined as text() joins them.
        assertEquals(me.getString("name") + "|" + me.getEmail(), text(header));
        header.performClick();
        assertEquals(me.getObjectId(), opened(feed, UserProfileActivity.class).getStringExtra("usr_id"));

        Menu menu = drawer.getMenu();
        int[] entries = {R.id.nav_chats, R.id.nav_contacts, R.id.nav_my_posts, R.id.nav_my_alerts, R.id.nav_preferences,
                R.id.nav_settings};
        Class<?>[] screens = {ListUserChatsActivity.class, ListContactsActivity.class, ListUserPostsActivity.class,
                ListUserAlertsActivity.class, ConsolePreferenceActivity.class, SettingsActivity.class};
        for (int i = 0; i < entries.length; i++) {
            menu.performIdentifierAction(entries[i], 0);
            // Only the preferences entry, index 4, passes usr_id, with the signed-in user's id;
            // every other entry passes none.
            assertEquals(i == 4 ? me.getObjectId() : null, opened(feed, screens[i]).getStringExtra("usr_id"));
        }
        menu.performIdentifierAction(R.id.nav_share, 0);
        // The started intent wraps the send intent in EXTRA_INTENT, which is where action, type
        // and text are read.
        Intent share = shadowOf(feed).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain www.appsite.example",
                share.getAction() + " " + share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        menu.performIdentifierAction(R.id.nav_about, 0);
        assertEquals("1.0", text(ShadowDialog.getLatestDialog().findViewById(R.id.tvAppVersion)));
        menu.performIdentifierAction(R.id.nav_log_out, 0);
        // Logging out clears Parse's current user and finishes the feed before the sign-in screen
        // opens.
        assertTrue(ParseUser.getCurrentUser() == null && feed.isFinishing());
        opened(feed, AutActivity.class);
    }

    @Test
    public void exploreItemListsItsConsolesActivePosts() throws Exception {
        // The console is inactive, yet it is the user's only preference, so the explore bar must
        // show exactly this tile.
        String console = Backend.create("console", row("name", "Test console", "active", false,
                "thumb", picture("ConsSwitch1"))).getString("objectId");
        JSONArray consoles = new JSONArray().put(ptr("console", console));
        Backend.create("user_preference", row("user", ptr("_User", me.getObjectId()), "console", consoles));
        long now = System.currentTimeMillis();
        // The offer is 1 s older than the active state; an inactive state on the same console must
        // not be listed.
        List<String> offer = posts(OFFERS, "post_offer", "post_offer", Arrays.asList(new JSONObject()), now - 1000,
                row("consoles", consoles, "title", "Offer on it"));
        List<String> state = posts(STATES, "post_state", "PostState", Arrays.asList(new JSONObject()), now,
                row("consoles", consoles, "title", "State on it"));
        posts(STATES, "post_state", "PostState", Arrays.asList(new JSONObject()), now,
                row("consoles", consoles, "title", "Inactive", "active", false));

        Activity feed = start();
        LinearLayout tiles = feed.findViewById(R.id.llExploreOptions);
        until(() -> tiles.getChildCount() == 1); // the user's preferred console
        tiles.getChildAt(0).performClick();
        // The tile click only records a start; followNext runs that activity so its views can be
        // read.
        Activity explore = AppRunner.followNext();
        LinearLayout list = explore.findViewById(R.id.llExploreItemPosts);
        until(() -> list.getChildCount() == 2);
        // Newest first: the state row comes before the offer row.
        assertTrue(text(list).matches("State on it\\|.*\\|Offer on it\\|.*"));
        list.getChildAt(1).performClick();
        // The post_id extra holds the content id, which is what posts() returns, not the post
        // row's id.
        assertEquals(offer.get(0), opened(explore, PostOfferDetailActivity.class).getStringExtra("post_id"));
        list.getChildAt(0).performClick();
        assertEquals(state.get(0), opened(explore, PostStateDetailActivity.class).getStringExtra("post_id"));
    }
}
