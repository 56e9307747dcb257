/*
 * Robolectric tests of the news feed, its filter spinner and the news detail screen against a live
 * backend seeded through Backend and StartActivityTest helpers. setUp gives every test a ready
 * user in Guadalajara who follows Olga, and Olga is the author of most seeded posts; retire cleans
 * up afterwards. Tests open the feed and wait with until for rows to load. They then read rows as
 * texts whose fields are separated by "|", click views inside rows and inspect the intents these
 * start. The chosen filter is saved in shared preferences and read again when the feed is
 * reopened.
 */
package com.dalvivex.newsfeed;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import android.support.v7.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dalvivex.*;
import com.dalvivex.newsfeed.list_view_clases.feeditems.ItemBuilderFactory;
import com.dalvivex.post.PostOfferDetailActivity;
import com.dalvivex.user.UserProfileActivity;
import com.dalvivex.util.activity.*;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import static com.dalvivex.StartActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsfeedTest {

    /**
     * Pointers to the signed-in user and to Olga, used as field values in the rows that tests
     * create.
     */
    JSONObject me, olga;
    /**
     * Object id of the UserFollow row, kept so that a test can delete the follow.
     */
    String follow;

    /** A ready user in Guadalajara (no other test's city ads) who follows Olga. */
    @Before
    public void setUp() throws Exception {
        ParseUser user = Backend.readyUser();
        // The city is changed on the server and the user is then fetched, so the cached current
        // user agrees with the server before any feed opens.
        Backend.request("PUT", "users/" + user.getObjectId(), row("city", ptr("city", "CityGuadala")));
        user.fetch();
        me = ptr("_User", user.getObjectId());
        olga = author("Olga");
        follow = Backend.create("UserFollow", row("userFollower", me, "userFollowing", olga)).getString("objectId");
    }

    @After
    public void retire() throws Exception {
        new StartActivityTest().retire();
    }

    /**
     * Wraps one Item id as a one-element pointer array, the shape used by the items_offer,
     * items_request and items fields.
     */
    static JSONArray items(String id) throws Exception {
        return new JSONArray().put(ptr("Item", id));
    }

    /** Olga's offer (offering item) and its post; the offer's id. */
    String offer(String title, String item, long date, JSONObject offer) throws Exception {
        // Adds Olga, the title, the date and the single offered item to the caller's object, then
        // creates it with a matching post in Mexico City; the first id posts returns is the
        // offer's.
        offer.put("title", title).put("user", olga).put("post_date", date(date)).put("items_offer", items(item));
        return posts(OFFERS, "post_offer", "post_offer", Arrays.asList(offer), date, row("user", olga, "title", title,
                "items_related", items(item), "city", ptr("city", "CityMexCity"), "country", ptr("country", "CountryMX01")))
                .get(0);
    }

    static Activity open() throws Exception {
        return AppRunner.follow(new Intent(RuntimeEnvironment.getApplication(), UserFeedActivity.class));
    }

    static boolean has(Activity feed, String text) {
        // True when any row's text contains the given text, searched across all rows at once.
        return String.join("\n", rows(feed)).contains(text);
    }

    /** The link explorer just opened: its url, then whether it shows ads. */
    static String link(Activity feed) {
        Intent link = opened(feed, LinkExplorerActivity.class);
        // Joins the url and the show-ads flag into one string, such as the url followed by true,
        // so that one assertEquals checks both.
        return link.getStringExtra("url") + link.getBooleanExtra("extra_show_ads", false);
    }

    /** Row i as the adapter builds it. */
    static View at(Activity feed, int i) {
        ListView list = feed.findViewById(R.id.list);
        // Asks the adapter for a freshly built view rather than the list's child, so rows that are
        // not laid out can still be clicked.
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void feedRowsShowTheirPostsAndOpenWhatTheyPointTo() throws Exception {
        String page = "http://localhost:1337/parse/apps/password_reset_success.html"; // a page with a title
        JSONObject pic1 = picture("ConsSwitch1"), pic2 = picture("ConsPS5Std1");
        long now = System.currentTimeMillis();
        posts(NEWS, "postNew", "PostNew", Arrays.asList(row("content", "Big news", "urlAttached", page,
                "imageAttached", pic1)), now, row("user", olga));
        String offer = offer("Zelda for Mario", "ItemZeldaBW", now - 1000, row("description", "Trade or sell",
                "salable", true, "interchangeable", true, "price", 1500,
                "pictures", new JSONArray().put(pic1).put(pic2)));
        JSONObject comment = row("postOffer", ptr("post_offer", offer), "user", me);
        Backend.create("PostOfferComment", comment);
        // The second comment also names the offer as postAttached, so the offer row counts 2
        // comments and 1 offer.
        Backend.create("PostOfferComment", comment.put("postAttached", ptr("post_offer", offer))); // an offer
        posts(STATES, "post_state", "PostState", Arrays.asList(row("content", "Playing all night", "user", olga)),
                now - 2000, row("user", olga));
        // The ad is in the user's own city and is the oldest item, so it becomes the fourth row.
        ad("Shop deal", "CityGuadala", now - 3000);

        Activity feed = open();
        // Waits for the ad, the offer count and the link card's page title, which arrive at
        // different times.
        until(() -> has(feed, "Shop deal") && has(feed, "1 offers") && has(feed, "|Password Reset"));
        List<String> rows = rows(feed);
        // A price of 1500 is shown as MX $1.500 with a dot as the thousands separator, and the
        // item, comment and offer counts come from the data seeded above.
        assertTrue(rows.get(1), rows.get(1).matches("Olga is exchanging or selling\\|Ciudad de Mexico\\|.*"
                + "\\|Zelda for Mario\\|Trade or sell\\|MX \\$1\\.500\\|1 items\\|2 comments\\|1 offers"));
        assertTrue(rows.get(2), rows.get(2).matches("Olga\\|.*\\|Playing all night"));

        // news row: link card, image
        ((ViewGroup) at(feed, 0).findViewById(R.id.llResumeLinkPostNew)).getChildAt(0).performClick();
        // News links open in the link explorer with ads shown.
        assertEquals(page + true, link(feed));
        // The image comes from the list's real child rather than at(), because only the laid-out
        // view loads the picture that is awaited.
        ImageView image = ((ListView) feed.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.ivPostNewImg);
        until(() -> image.getDrawable() != null);
        image.performClick();
        // The gallery receives a file: url for the news image rather than its remote url.
        assertTrue(opened(feed, GalleryImagesActivity.class).getStringArrayExtra("arr_imgs")[0].startsWith("file:"));

        // offer row: author, pictures, detail
        View offerRow = at(feed, 1);
        offerRow.findViewById(R.id.tvPostOfferNewUserName).performClick();
        assertEquals(olga.getString("objectId"), opened(feed, UserProfileActivity.class).getStringExtra("usr_id"));
        offerRow.findViewById(R.id.llPostOfferImagesNew).performClick();
        // The offer's gallery gets both picture urls in their stored order.
        assertArrayEquals(new String[]{pic1.getString("url"), pic2.getString("url")},
                opened(feed, GalleryImagesActivity.class).getStringArrayExtra("arr_imgs"));
        offerRow.findViewById(R.id.llWrapperPostNewOffer).performClick();
        assertEquals(offer, opened(feed, PostOfferDetailActivity.class).getStringExtra("post_id"));

        // state row
        at(feed, 2).findViewById(R.id.ivPostStateSelectText).performClick();
        assertEquals("Long press the text to select and copy it.",
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));

        // ad post row
        at(feed, 3).findViewById(R.id.llWrapperPostAd).performClick();
        // Ad rows open their link with ads hidden.
        assertEquals("http://localhost:1337/parse/health" + false, link(feed));
    }

    /**
     * Selects a spinner position and waits until the feed has saved the matching filter id and
     * hidden the loading bar. Position and saved id differ; for example, position 4 saves 6.
     */
    static void pick(Activity feed, int position, int savedId) throws Exception {
        ((Spinner) feed.findViewById(R.id.spinnerPostsType)).setSelection(position);
        until(() -> feed.getSharedPreferences("USR_APP_PREF", 0).getInt("USER_NEW_TYPE_PREF", 0) == savedId
                && feed.findViewById(R.id.pbLoadingNews).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void tradeZoneFiltersAreKeptQueriedAndFallBackWhenEmpty() throws Exception {
        // A base-36 timestamp tag makes this run's titles unique among rows left by other tests.
        String tag = Long.toString(System.nanoTime(), 36);
        // My offer asks for ItemMarioOd and my alert watches ItemSplatn3, so each of Olga's offers
        // below matches exactly one filter.
        Backend.create("post_offer", row("user", me, "active", true, "items_request", items("ItemMarioOd")));
        Backend.create("Alert", row("user", me, "active", true, "items", items("ItemSplatn3")));
        long now = System.currentTimeMillis();
        offer("trade " + tag, "ItemMarioOd", now, new JSONObject());
        offer("alert " + tag, "ItemSplatn3", now - 1000, new JSONObject());
        // 25 news posts by Olga, older than both offers, with titles starting with the tag and f;
        // they are enough to need a second page under Following.
        news(tag + "f", 25, now - 2000, row("user", olga));

        Activity feed = open();
        pick(feed, 4, 6); // Alerts: offers of my alerts' items
        assertTrue(has(feed, "alert " + tag) && !has(feed, "trade " + tag) && !has(feed, tag + "f"));
        showLastRow(feed); // to the end of this filter's pages
        pick(feed, 3, 5); // Trade options: offers of what my offers ask for
        assertTrue(has(feed, "trade " + tag) && !has(feed, "alert " + tag) && !has(feed, tag + "f"));
        Spinner filter = feed.findViewById(R.id.spinnerPostsType);
        filter.setSelection(2); // Preferences: none set
        // Choosing Preferences with none set shows a dialog and moves the spinner back to position
        // 3, the previous filter.
        until(() -> ShadowDialog.getLatestDialog() != null && filter.getSelectedItemPosition() == 3);
        assertEquals("Choose your preferences to see this feed",
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        // The saved filter is still 5, so the refused choice was never stored.
        assertEquals(5, feed.getSharedPreferences("USR_APP_PREF", 0).getInt("USER_NEW_TYPE_PREF", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // the kept feed's refresh finds nothing new
        within(2000, () -> false);
        // Nothing new appeared, so the new-posts button stays hidden.
        assertNotEquals(View.VISIBLE, feed.findViewById(R.id.btnGoTop).getVisibility());
        pick(feed, 1, 2); // Following: Olga's posts, 20 a page, then older ones
        List<String> rows = rows(feed);
        // 22 rows are 20 posts plus ads at rows 10 and 20. The trade offer, the newest of Olga's
        // posts, comes first.
        assertTrue(rows.size() == 22 && rows.get(0).contains("trade " + tag) && rows.get(21).startsWith(tag + "f17"));
        // Scrolling to the end loads the rest: 2 offers and 25 news posts make 27 posts, and ads
        // at rows 10 and 20 make 29 rows.
        assertEquals(29, showLastRow(feed));
        rows = rows(feed);
        for (int i = 0; i < rows.size(); i++) {
            // An ad appears at every tenth row after row 0 and nowhere else.
            assertEquals(rows.get(i), i > 0 && i % 10 == 0, rows.get(i).equals("AD"));
        }

        // Reopening reads the saved id 2 and selects spinner position 1 again.
        Activity again = open(); // the kept filter
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinnerPostsType)).getSelectedItemPosition());
        until(() -> has(again, "trade " + tag));
    }

    @Test
    public void preferencesFilterShowsPostsForMyConsoles() throws Exception {
        String tag = Long.toString(System.nanoTime(), 36);
        // My only preferred console is ConsPS5Std1, so only the offer that lists that console may
        // appear.
        Backend.create("user_preference", row("user", me, "console", new JSONArray().put(ptr("console", "ConsPS5Std1"))));
        long now = System.currentTimeMillis();
        for (String console : new String[]{"ConsPS5Std1", "ConsSwitch1"}) {
            JSONObject offer = row("title", tag + console, "user", olga, "post_date", date(now), "items_offer", items("ItemZeldaBW"));
            posts(OFFERS, "post_offer", "post_offer", Arrays.asList(offer), now, row("user", olga, "title", tag + console,
                    "consoles", new JSONArray().put(ptr("console", console)), "city", ptr("city", "CityMexCity")));
        }

        Activity feed = open();
        pick(feed, 2, 4); // Preferences: offers for my consoles
        assertTrue(has(feed, tag + "ConsPS5Std1") && !has(feed, tag + "ConsSwitch1"));
    }

    @Test
    public void emptyFeedShowsNoErrorAndStillRefreshes() throws Exception {
        // A fresh item that no one offers yet, so an alert on it starts with an empty feed.
        String item = Backend.create("Item", row("name", "zz feed test", "active", false)).getString("objectId");
        Backend.create("Alert", row("user", me, "active", true, "items", items(item)));
        Activity feed = open();
        pick(feed, 4, 6);
        assertTrue(rows(feed).isEmpty());
        offer("first " + item, item, System.currentTimeMillis(), new JSONObject());
        // Advancing the main looper 15 s lets the periodic refresh find the new offer and show the
        // new-posts button; clicking the button puts the offer on top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        View newPosts = feed.findViewById(R.id.btnGoTop);
        until(() -> newPosts.getVisibility() == View.VISIBLE);
        newPosts.performClick();
        assertTrue(rows(feed).get(0).contains("first " + item));
        assertNull(ShadowDialog.getLatestDialog());

        long now = System.currentTimeMillis(); // a stranger's new post, then another filter
        JSONObject sam = author("Sam");
        posts(OFFERS, "post_offer", "post_offer", Arrays.asList(row("title", "second " + item, "user", sam,
                "post_date", date(now), "items_offer", items(item))), now, row("user", sam, "title", "second " + item,
                "items_related", items(item), "city", ptr("city", "CityMexCity"), "country", ptr("country", "CountryMX01")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        until(() -> newPosts.getVisibility() == View.VISIBLE);
        // Following covers only Olga, so switching to it hides the button and a click adds nothing
        // of Sam's.
        pick(feed, 1, 2);
        assertNotEquals(View.VISIBLE, newPosts.getVisibility());
        newPosts.performClick();
        assertFalse(has(feed, "second " + item));
        UserFeedActivity closed = (UserFeedActivity) feed; // leaving stops the refresh
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(closed);
        // Destroying the activity removes the pending refresh task from its handler, so no further
        // refresh runs.
        assertFalse(closed.handler.hasCallbacks(closed.refreshTask));
    }

    @Test
    public void aSavedFilterWithNoDataOpensWithItsMessage() throws Exception {
        // Deleting the only follow leaves the Following filter with no one to show.
        Backend.request("DELETE", "classes/UserFollow/" + follow, null);
        RuntimeEnvironment.getApplication().getSharedPreferences("USR_APP_PREF", 0).edit()
                .putInt("USER_NEW_TYPE_PREF", 2).commit(); // Following, and I follow nobody
        // Opening with that saved filter shows its message at once, with no spinner change needed.
        open();
        assertEquals("No contacts yet", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
    }

    @Test
    public void aRowBoundToAnotherOfferMeanwhileShowsOnlyThatOffersCounts() throws Exception {
        long now = System.currentTimeMillis();
        String commented = offer("Commented", "ItemZeldaBW", now, new JSONObject());
        // Only the newer offer gets a comment; the older one has none.
        Backend.create("PostOfferComment", row("postOffer", ptr("post_offer", commented), "user", me));
        String quiet = offer("Quiet", "ItemZeldaBW", now - 1000, new JSONObject());
        Activity feed = open();
        // Queries the posts with the same included pointers the feed uses; newest first puts
        // Commented at index 0 and Quiet at index 1.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("post");
        for (String key : new String[]{"post_offer", "user", "city", "country"}) {
            query.include(key);
        }
        query.whereContainedIn("post_offer", Arrays.asList(ParseObject.createWithoutData("post_offer", commented),
                ParseObject.createWithoutData("post_offer", quiet)));
        query.orderByDescending("post_date");
        List<ParseObject> found = query.find();
        ItemBuilderFactory factory = new ItemBuilderFactory();
        // The first builder binds a new row and starts its comment query, and the second rebinds
        // that same row before either query has answered.
        View row = factory.createItemBuilder(found.get(0)).getView(null, feed, feed.getLayoutInflater());
        factory.createItemBuilder(found.get(1)).getView(row, feed, feed.getLayoutInflater()); // recycled at once
        within(3000, () -> false); // both comment queries answer
        // The row shows Quiet and no comment count, so the late answer for Commented did not
        // overwrite the rebound row.
        assertTrue(text(row), text(row).contains("Quiet") && !text(row).contains("comments"));
    }

    @Test
    public void newsDetailShowsTheEntryOpensItsImageAndShares() throws Exception {
        String image = picture("ConsSwitch1").getString("url");
        // A temporary JSON database with one news entry n1, whose content contains HTML bold tags,
        // is named through the dalvivex.firebase.db property.
        File db = File.createTempFile("firebase", ".json");
        Files.write(db.toPath(), row("newsfeed", row("n1", row("title", "Local title", "content", "<b>Bold</b> text",
                "image", image))).toString().getBytes("UTF-8"));
        System.setProperty("dalvivex.firebase.db", db.getPath());
        Activity detail = AppRunner.follow(new Intent(RuntimeEnvironment.getApplication(), NewDetailActivity.class)
                .putExtra("new_id", "n1"));
        ImageView picture = detail.findViewById(R.id.ivNewDetail);
        until(() -> picture.getDrawable() != null);
        // The HTML content is shown as plain text, so the tags are gone.
        assertEquals("Local title|Bold text", text((View) detail.findViewById(R.id.tvNewDetailTitle).getParent()));

        detail.findViewById(R.id.fabShareNew).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity();
        // Action, type and the presence of EXTRA_TEXT are checked together as one string.
        assertEquals(Intent.ACTION_SEND + "text/plain" + true,
                share.getAction() + share.getType() + share.hasExtra(Intent.EXTRA_TEXT));
        picture.performClick(); // the gallery shows the picture
        ViewGroup gallery = AppRunner.followNext().findViewById(R.id.llGalleryImages);
        until(() -> gallery.getChildCount() == 1 && ((ImageView) gallery.getChildAt(0)).getDrawable() != null);
        // n2 is not in the file, so the screen shows an error dialog and finishes once its button
        // is pressed.
        Activity missing = AppRunner.follow(new Intent(RuntimeEnvironment.getApplication(), NewDetailActivity.class)
                .putExtra("new_id", "n2"));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Something went wrong. This screen will close.", text(error.findViewById(android.R.id.message)));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(missing.isFinishing());
        // Clearing the property stops later tests from reading the temporary database.
        System.clearProperty("dalvivex.firebase.db");
    }
}
