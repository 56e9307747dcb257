/*
 * Runs the search screen end to end against the backend. The test puts a random ten-letter token
 * into user names and post titles, then launches SearchActivity with a search intent for that
 * token. It reads back the post results page and the profile results page. page() waits until a
 * results fragment has replaced its loading spinner. texts() flattens a row's visible texts.
 * opens() taps a row and checks the activity intent that the tap recorded. Two more queries go to
 * the same activity through newIntent.
 */
package com.dalvivex.search;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvivex.Backend;
import com.dalvivex.R;
import com.dalvivex.post.PostOfferDetailActivity;
import com.dalvivex.post.PostStateDetailActivity;
import com.dalvivex.search.pages.PostResultFragment;
import com.dalvivex.search.pages.UserResultFragment;
import com.dalvivex.user.UserProfileActivity;
import com.parse.ParseFile;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

    /** The SDK keeps its signed-in user for later tests in this JVM. */
    @After
    public void signOut() throws Exception {
        Backend.signOut();
    }

    /**
     * The test sets this before page() is called, because page() reads the activity's fragments
     * through it.
     */
    private ActivityController<SearchActivity> search;

    private static Intent query(String text) {
        return new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text);
    }

    /** The rows a results page shows, once it has loaded. */
    private ViewGroup page(Class<? extends Fragment> type) throws Exception {
        // A one-element array lets the lambda given to waitFor hand the container back out. A
        // local variable captured by a lambda must be effectively final.
        ViewGroup[] rows = new ViewGroup[1];
        Backend.waitFor(() -> {
            for (Fragment fragment : search.get().getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    rows[0] = fragment.getView().findViewById(R.id.llSearchResults);
                    // The lambda returns at the first fragment of the wanted type. "Loaded" means
                    // the first child is no longer a ProgressBar. This also holds for an empty
                    // container, because getChildAt(0) is then null and the instanceof test is
                    // false.
                    return !(rows[0].getChildAt(0) instanceof android.widget.ProgressBar);
                }
            }
            return false;
        });
        return rows[0];
    }

    /**
     * Collects text depth-first, parent before children and in child order. A row with a title and
     * a subtitle gives [title, subtitle].
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof test sits in the loop condition, so a leaf runs zero iterations. Only
        // each TextView's own visibility is checked, so a visible TextView under a hidden parent
        // still counts.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Taps the row showing the text and checks the screen it opens, and for which id. */
    private static void opens(ViewGroup rows, String text, Class<?> screen, String key, String id) {
        // Every row containing the text gets clicked, not just the first. So the text must belong
        // to one row only; each seeded name and title here is distinct and carries the token.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(text)) {
                rows.getChildAt(i).performClick();
            }
        }
        // Robolectric records activity starts instead of performing them. getNextStartedActivity
        // removes the oldest unread one, so each call takes the intent its own tap produced.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra(key));
    }

    private static String user(String name, boolean active, boolean verified, boolean filled, JSONObject picture) throws Exception {
        // Long.toHexString of a random long gives up to 16 hex digits. This keeps usernames
        // distinct across runs against the same backend.
        String username = "s" + Long.toHexString(new Random().nextLong());
        JSONObject row = new JSONObject().put("username", username).put("password", "secret123").put("email", username + "@example.com")
                .put("name", name).put("active", active).put("information_filled", filled).put("city", Backend.pointer("city", "CityGuadala"));
        if (picture != null) {
            row.put("profile_pic_thumb", picture);
        }
        String id = Backend.create("_User", row).getString("objectId");
        Backend.request("PUT", "users/" + id, new JSONObject().put("emailVerified", verified));
        return id;
    }

    private static JSONObject post(String title, String category, boolean active, String column, String target, String userId) throws Exception {
        JSONObject targetRow = Backend.create(target, new JSONObject().put("user", Backend.pointer("_User", userId)));
        Backend.create("post", new JSONObject().put("title", title).put("category", Backend.pointer("post_category", category))
                .put("active", active).put("user", Backend.pointer("_User", userId)).put("city", Backend.pointer("city", "CityMexCity"))
                .put("post_date", new JSONObject().put("__type", "Date").put("iso", "2024-05-01T10:00:00.000Z"))
                .put(column, Backend.pointer(target, targetRow.getString("objectId"))));
        return targetRow;
    }

    @Test
    public void findsActivePostsAndOtherReadyUsersByName() throws Exception {
        ParseUser me = Backend.readyUser();
        // Builds ten random lowercase letters, such as "qkzvbmtrad". Every seeded name and title
        // includes it, so results from earlier runs' rows cannot match.
        String token = "";
        for (Random random = new Random(); token.length() < 10; ) {
            token += (char) ('a' + random.nextInt(26));
        }
        // The signed-in user's name also holds the token. The expected user results still list
        // only Ana and Bob, so the searcher must be left out.
        me.put("name", "Me " + token);
        me.save();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        ParseFile thumb = new ParseFile("thumb.png", png.toByteArray());
        thumb.save();
        JSONObject picture = new JSONObject().put("__type", "File").put("name", thumb.getName()).put("url", thumb.getUrl());

        String anaName = "Ana (" + token + ")";
        String ana = user(anaName, true, true, true, picture);
        // Bob's name and the state title use the token in upper case, yet both are expected in
        // results, so matching ignores case.
        String bob = user("Bob " + token.toUpperCase(), true, true, true, null);
        user("Unverified " + token, true, false, true, picture);
        user("Inactive " + token, false, true, true, picture);
        user("Unfilled " + token, true, true, false, picture);
        String offerTitle = "Zelda for trade (" + token + ")", stateTitle = "Looking for games " + token.toUpperCase();
        JSONObject offer = post(offerTitle, "cdX1CGy08t", true, "post_offer", "post_offer", ana);
        JSONObject state = post(stateTitle, "XbUOtGumis", true, "post_state", "PostState", ana);
        post("Ended " + token, "XbUOtGumis", false, "post_state", "PostState", ana);

        search = Robolectric.buildActivity(SearchActivity.class, query(token)).setup();
        ViewGroup posts = page(PostResultFragment.class);
        // SimpleDateFormat formats in the JVM's default time zone, like the result row's date. So
        // the expected text holds in any zone.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date.from(Instant.parse("2024-05-01T10:00:00Z")));
        // Expected order is the offer row (title, then poster name and the post's city), then the
        // state row (title, then date). The inactive "Ended" post is absent.
        assertEquals(Arrays.asList(offerTitle, anaName + " - Ciudad de Mexico", stateTitle, date), texts(posts));
        opens(posts, offerTitle, PostOfferDetailActivity.class, "post_id", offer.getString("objectId"));
        opens(posts, stateTitle, PostStateDetailActivity.class, "post_id", state.getString("objectId"));

        ViewGroup users = page(UserResultFragment.class);
        assertEquals(Arrays.asList(anaName, "Guadalajara", "Bob " + token.toUpperCase(), "Guadalajara"), texts(users));
        opens(users, anaName, UserProfileActivity.class, "usr_id", ana);
        opens(users, "Bob " + token.toUpperCase(), UserProfileActivity.class, "usr_id", bob);

        // A new search from the results screen, brackets and all, finds just those words.
        search.newIntent(query("(" + token + ")"));
        // With brackets, only text containing "(token)" matches. Ana's name and the offer title
        // have the brackets; Bob's name and the state title have the bare token, so they drop out.
        assertEquals(Arrays.asList(offerTitle, anaName + " - Ciudad de Mexico"), texts(page(PostResultFragment.class)));
        assertEquals(Arrays.asList(anaName, "Guadalajara"), texts(page(UserResultFragment.class)));

        // One extra letter makes a word no seeded row contains, so both pages show their
        // empty-state text.
        search.newIntent(query(token + "x"));
        assertEquals(Arrays.asList("No results found"), texts(page(PostResultFragment.class)));
        assertEquals(Arrays.asList("No profiles found"), texts(page(UserResultFragment.class)));
    }
}
