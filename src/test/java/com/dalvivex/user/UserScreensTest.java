/*
 * Runs the user screens against the backend using rows made by People. It covers another user's
 * profile (counts, posts, ad, picture and actions) and one's own profile reached from the
 * navigation header. It also covers the contacts, followers and following lists, and the my-posts
 * list with its type filter. Taps are checked through intents Robolectric records, rendered as
 * "Screen extra ..." by next(). Stored effects are checked by querying the backend.
 */
package com.dalvivex.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.*;
import android.widget.*;

import com.dalvivex.*;
import com.dalvivex.util.dialog.Utils;
import com.facebook.ads.AdView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A user's profile, the people lists and my posts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserScreensTest extends People {

    /**
     * Takes the oldest intent this activity started, so each call checks the tap just before it.
     */
    private static String next(Activity activity, String... extras) {
        return opens(shadowOf(activity).getNextStartedActivity(), extras);
    }

    private static void showsPicture(ImageView view) throws Exception {
        Backend.waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        // NATIVE graphics mode gives decoded bitmaps real pixels. So this pixel shows the thumb
        // itself loaded, not an empty placeholder.
        assertEquals(0xff1f3b8c, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1)); // the thumb's colour
    }

    @Test
    public void anotherUsersProfileShowsThemFollowsChatsAndReports() throws Exception {
        String bea = person("Bea Diaz", "CityMadrid1"), al = person("Al Ruiz", "CityMexCity");
        // Cy's follow gives Bea the "1" shown below. The inactive "Old" offer must stay hidden,
        // which the Mario check confirms.
        follow(person("Cy Soto", "CityMexCity"), bea);
        String offer = offer(bea, true, "Trade", new String[]{"ItemBlodbrn"}, "ItemZeldaBW");
        offer(bea, false, "Old", new String[]{"ItemMarioOd"}, "ItemSplatn3");
        // Bea's installation gives the server a device to push her follow notice to.
        phone(bea);
        signIn(al);

        Activity profile = open(UserProfileActivity.class, "usr_id", bea);

        shows(profile, "Bea Diaz", "Madrid - Spain", "1", "0", "Follow", "Chat", "Bloodborne (Playstation 4)", "Zelda: Breath Of The Wild (Nintendo Switch)");
        assertFalse(AppRunner.visibleTexts(profile).toString().contains("Mario"));
        View ad = ((ViewGroup) profile.findViewById(R.id.llUserProfileAd)).getChildAt(0);
        assertTrue(ad instanceof AdView && ad.isShown());
        showsPicture(profile.findViewById(R.id.ivProfileImg));

        profile.findViewById(R.id.ivProfileImg).performClick();
        assertEquals("GalleryImagesActivity", next(profile));
        profile.findViewById(R.id.rlProfileFollowersWrapper).performClick();
        assertEquals("ListUserFollowersActivity " + bea + " Bea Diaz", next(profile, "usr_id", "user_name"));
        tap(profile, "Zelda: Breath Of The Wild (Nintendo Switch)");
        assertEquals("PostOfferDetailActivity " + offer, next(profile, "post_id"));
        profile.findViewById(R.id.btnChatUser).performClick();
        // Only the URL's shape is checked, since the server names the stored file.
        assertTrue(next(profile, "usr_id", "user_name", "user_img_url").matches("ChatActivity " + bea + " Bea Diaz http.*-thumb.png"));
        shadowOf(profile).clickMenuItem(R.id.menu_item_denounce_user);
        // The started intent wraps the mail intent under EXTRA_INTENT, so the subject is read from
        // the inner one.
        Intent mail = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Reportar usuario referencia " + bea, mail.getStringExtra(Intent.EXTRA_SUBJECT));

        JSONObject follows = new JSONObject().put("userFollower", user(al)).put("userFollowing", user(bea));
        tap(profile, "Follow");
        // The rest of the test reads the activity that followNext returns, not the old reference.
        profile = AppRunner.followNext();
        assertEquals(1, Backend.find("UserFollow", follows).length());
        // The push to Bea names Al as follower. push() fails after 15 seconds if it never arrives.
        push("receiver", bea, "type", "newfollower", "followerid", al);
        // The follower count goes from 1 to 2 with Al's follow, then back to 1 after the unfollow.
        shows(profile, "2", "Unfollow");
        tap(profile, "Unfollow");
        profile = AppRunner.followNext();
        assertEquals(0, Backend.find("UserFollow", follows).length());
        shows(profile, "1", "Follow");

        open(UserProfileActivity.class, "usr_id", "noSuchUser"); // an account that is gone
        // An unknown id ends in an error dialog. The loop then checks that no ProgressDialog was
        // left showing over it.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals("Something went wrong. Try again later.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }

    @Test
    public void ownProfileOffersEditingAndNoAdToABusiness() throws Exception {
        // Its own city keeps other tests' city ads out of its feed.
        String al = person("Al Ruiz", row("city", "name", "Tepic", "country", Backend.pointer("country", "CountryMX01")));
        row("UserAccount", "user", user(al), "accountCategory", Backend.pointer("AccountCategory", "HWQ3PBEpc2"));
        signIn(al);

        ((NavigationView) AppRunner.launch().findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        // Tapping the main screen's navigation header opens the user's own profile, which
        // followNext returns.
        Activity profile = AppRunner.followNext();

        view(profile, "Tepic - Mexico");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the action bar's menu comes with a frame
        View edit = profile.getWindow().getDecorView().findViewById(R.id.menu_item_edit_profile);
        assertTrue(edit.isShown());
        // On one's own profile, the follow and chat buttons are hidden and the edit menu item
        // shows instead.
        assertFalse(profile.findViewById(R.id.llUserButtonsActions).isShown());
        // An empty ad container means no ad was added for this user.
        assertEquals(0, ((ViewGroup) profile.findViewById(R.id.llUserProfileAd)).getChildCount());
        edit.performClick();
        assertEquals("UserInformationActivity", next(profile));
    }

    /** The person's row shows picture, name and city; a tap on it opens their profile. */
    private static void opensProfile(Activity list, String name, String city, String userId) throws Exception {
        shows(list, name, city);
        // The picture is found through the name view's parent, as a sibling of the name.
        showsPicture(((View) view(list, name).getParent()).findViewById(R.id.imvUserResumePic));
        tap(list, name);
        assertEquals("UserProfileActivity " + userId, next(list, "usr_id"));
    }

    @Test
    public void peopleListsShowPersonOpenProfileAndSayWhenEmpty() throws Exception {
        String al = person("Al Ruiz", "CityMexCity"), bea = person("Bea Diaz", "CityMadrid1"), cy = person("Cy Soto", "CityGuadala");
        follow(al, bea);
        follow(cy, al);
        signIn(al);

        // The contacts row pairs Bea's city with the date Al followed her. Since that happened
        // during the test, today's date is expected.
        opensProfile(open(ListContactsActivity.class), "Bea Diaz", "Madrid - Following since " + Utils.formatDate(new Date()), bea);
        opensProfile(open(ListUserFollowersActivity.class, "usr_id", al, "user_name", "Al Ruiz"), "Cy Soto", "Guadalajara", cy);
        opensProfile(open(ListUserFollowingActivity.class, "usr_id", al, "user_name", "Al Ruiz"), "Bea Diaz", "Madrid", bea);

        signIn(bea);
        // Bea follows nobody, Cy has no followers, and Bea follows no one, so each list shows its
        // empty text.
        view(open(ListContactsActivity.class), "No contacts yet");
        view(open(ListUserFollowersActivity.class, "usr_id", cy, "user_name", "Cy"), "No followers yet");
        view(open(ListUserFollowingActivity.class, "usr_id", bea, "user_name", "Bea"), "Not following anyone yet");
    }

    private static void post(String user, String title, String day, boolean active, String column, String id) throws Exception {
        // Offer posts use one category and link a post_offer row; state posts use the other and
        // link a PostState row.
        boolean offer = column.equals("post_offer");
        row("post", "user", user(user), "category", Backend.pointer("post_category", offer ? "cdX1CGy08t" : "XbUOtGumis"), "title", title,
                "post_date", new JSONObject().put("__type", "Date").put("iso", day + "T12:00:00.000Z"), "active", active,
                column, Backend.pointer(offer ? column : "PostState", id));
    }

    /** Picks a type in the spinner (which reports it at the next frame) and waits for the list. */
    private static void select(Activity screen, int position, String shown, String hidden) throws Exception {
        ((Spinner) screen.getWindow().getDecorView().findViewById(R.id.spinnerPostsType)).setSelection(position);
        // Advancing the looper 100 ms lets the spinner's selection callback run before the wait
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Backend.waitFor(() -> AppRunner.visibleTexts(screen).contains(shown) && !AppRunner.visibleTexts(screen).contains(hidden));
    }

    @Test
    public void myPostsShowTitleDateStateFilterAndOpen() throws Exception {
        String al = person("Al Ruiz", "CityMexCity");
        String trade = offer(al, true, "Three games", new String[]{"ItemBlodbrn", "ItemUnchrt4", "ItemGowRagn"});
        String state = row("PostState", "user", user(al), "content", "Playing Zelda tonight");
        post(al, "Three games", "2024-03-01", true, "post_offer", trade);
        post(al, "Old games", "2024-01-01", false, "post_offer", offer(al, false, "Old games", new String[]{"ItemMarioOd"}));
        post(al, "Playing Zelda tonight", "2024-02-01", true, "post_state", state);
        signIn(al);

        Activity posts = open(ListUserPostsActivity.class);

        shows(posts, "Playing Zelda tonight");
        String texts = AppRunner.visibleTexts(posts).toString();
        // Newest first by post_date: the active offer with "3 ITEMS", the state, then the ended
        // offer marked ENDED. Each ..:.. matches the time of day, which depends on the local zone,
        // and "All" is the spinner's current choice.
        assertTrue(texts, texts.matches("\\[3 ITEMS, Three games, 2024-03-01 ..:.., Playing Zelda tonight, 2024-02-01 ..:.., ENDED, Old games, 2024-01-01 ..:.., All]"));
        // Position 1 keeps offers only, including the ended one; position 2 keeps states only;
        // position 0 shows all again.
        select(posts, 1, "Old games", "Playing Zelda tonight");
        tap(posts, "Three games");
        assertEquals("PostOfferDetailActivity " + trade, next(posts, "post_id"));
        select(posts, 2, "Playing Zelda tonight", "Three games");
        tap(posts, "Playing Zelda tonight");
        assertEquals("PostStateDetailActivity " + state, next(posts, "post_id"));
        select(posts, 0, "Three games", "No posts yet");
        shows(posts, "Playing Zelda tonight", "Old games");

        // A fresh user with no posts sees the empty text, and the Post button opens
        // PostOfferActivity.
        signIn(person("Bea Diaz", "CityMexCity"));
        Activity none = open(ListUserPostsActivity.class);
        tap(none, "Post");
        shows(none, "No posts yet");
        assertEquals("PostOfferActivity", next(none));
    }
}
