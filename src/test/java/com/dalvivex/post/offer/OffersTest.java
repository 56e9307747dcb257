/*
 * Exercises creating, editing, viewing, commenting on, ending and deep-linking trade offers
 * through the app's real screens against the backend. Static builders make users and offers the
 * way sign-up and the create screen leave them, calling the same cloud functions in the same
 * order, so the screens find thumbs, accounts and feed posts. UI helpers wait for AlertDialogs and
 * answer them, choose suggestions by label, and feed camera or gallery results through the
 * activity lifecycle. They also read the tag counter's text and the detail screen's options menu.
 * `row` and `ids` query the backend afterwards so each test checks what was actually saved, not
 * only what the screen shows.
 */
package com.dalvivex.post.offer;

import com.dalvivex.Backend;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.dalvivex.*;
import com.dalvivex.post.*;
import com.dalvivex.user.ListUserPostsActivity;
import com.dalvivex.util.activity.GalleryImagesActivity;
import com.dalvivex.util.dialog.Utils;
import com.parse.*;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OffersTest {

    /**
     * Short names for the dialog buttons that answer presses.
     */
    static final int OK = AlertDialog.BUTTON_POSITIVE, NO = AlertDialog.BUTTON_NEGATIVE;

    @After
    public void signOut() throws Exception {
        Backend.signOut();
    }

    /** A signed-in ready user with its UserAccount and profile picture, as sign-up leaves them. */
    static ParseUser user(boolean tutorialSeen) throws Exception {
        ParseUser u = Backend.readyUser();
        // UserAccount data is created before the picture. createUserThumb runs only after u.save()
        // has stored the picture on the user, the order in which sign-up leaves both.
        cloud("CreateNewUserData", "userid", u.getObjectId());
        ParseFile pic = new ParseFile("p.png", png());
        pic.save();
        u.put("profile_pic", pic);
        u.put("postOfferTutorialSeen", tutorialSeen);
        u.save();
        cloud("createUserThumb", "userid", u.getObjectId());
        // Reloads the fields the cloud functions wrote, so callers can read them from the returned
        // user, as offerDetail does with owner.getString("name").
        u.fetch();
        return u;
    }

    static void cloud(String name, String key, String id) throws Exception {
        Backend.request("POST", "functions/" + name, new JSONObject().put(key, id));
    }

    static byte[] png() {
        // A small solid-colour bitmap compressed to PNG, which gives every upload, camera result
        // and gallery file a valid image.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static List<ParseObject> items(String... ids) {
        List<ParseObject> list = new ArrayList<>();
        for (String id : ids) {
            list.add(ParseObject.createWithoutData("Item", id));
        }
        return list;
    }

    static List<ParseObject> copies(int n, String id) {
        // n references to the same item pointer, copied into a mutable list; an offer built with
        // it fills n tag slots with one item, as "Eight" and "Nine" do.
        return new ArrayList<>(Collections.nCopies(n, ParseObject.createWithoutData("Item", id)));
    }

    /** A new active Item, so that what matches it is this test's only. */
    static String item(String name) throws Exception {
        // Every item gets the same console pointer; suggestion labels add that console's name in
        // parentheses, which is why createOffer appends the ps4 suffix when matching labels.
        return Backend.create("Item", new JSONObject().put("name", name).put("active", true)
                .put("console", ptr("console", "ConsPS4Pro1"))).getString("objectId");
    }

    /** An active offer (trade, not sale) as the create screen leaves it: a picture, its thumb, its feed post. */
    static Offer offer(ParseUser owner, String title, List<ParseObject> offered, List<ParseObject> requested) throws Exception {
        Offer o = ParseObject.create(Offer.class);
        o.setUser(owner);
        o.setActive(true);
        o.setTitle(title);
        o.setDescription("About " + title);
        o.setItemsOffer(offered);
        o.setItemsRequest(requested);
        o.setInterchangeable(true);
        o.setSalable(false);
        o.setCity(ParseObject.createWithoutData("city", "CityMexCity"));
        o.setCountry(ParseObject.createWithoutData("country", "CountryMX01"));
        ParseFile f = new ParseFile("o.png", png());
        f.save();
        o.setPictures(Arrays.asList(f));
        o.setPostDate(new Date());
        o.save();
        // Thumbs are made first and the feed post after, both from the saved offer's id, so the
        // offer must be saved before either call.
        cloud("createPostThumbs", "postofferid", o.getObjectId());
        cloud("createPostForPostOffer", "postofferid", o.getObjectId());
        return o;
    }

    static Activity open(Class<?> screen, String postId) throws Exception {
        // A null postId is used for screens that create rather than show an offer.
        return AppRunner.follow(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("post_id", postId));
    }

    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        Backend.waitFor(condition);
    }

    static List<String> seen(Activity a) {
        return AppRunner.visibleTexts(a);
    }

    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The last dialog on screen. */
    static AlertDialog dialog() throws Exception {
        AlertDialog[] found = new AlertDialog[1];
        await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Walks every dialog shown so far and keeps the last one that is an AlertDialog
                // still showing, so dismissed dialogs are skipped; await keeps polling until one
                // appears.
                found[0] = d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Checks the message on screen and presses one of its buttons. */
    static void answer(String message, int button) throws Exception {
        AlertDialog d = dialog();
        assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(button).performClick();
        // Idling lets the button's handler, and any screen change it posts, finish before the
        // caller's next step.
        idle();
    }

    static Object field(Class<?> type, String name, Object of) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, which is why callers
        // pass the declaring class instead of the object's runtime class.
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** Types into a suggestion field and taps the suggestion with that label. */
    static void pick(Activity a, int id, String typed, String label) throws Exception {
        AutoCompleteTextView f = a.findViewById(id);
        f.setText(typed);
        await(() -> f.getAdapter() != null && f.isPopupShowing());
        ListView list = ((ListPopupWindow) field(AutoCompleteTextView.class, "mPopup", f)).getListView();
        // Rows are searched by label because results may come back in any order; if no row
        // matches, the test fails naming the label.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(label)) {
                // The position is passed as both position and row id to the click listener.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail(label + " not suggested");
    }

    /** Taps a photo button, answers the camera (writing where EXTRA_OUTPUT says) or the gallery with a PNG, waits for its preview. */
    static void photo(Activity a, int button, int previews) throws Exception {
        ViewGroup shown = a.findViewById(previews);
        int before = shown.getChildCount();
        click(a, button);
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        // A camera intent carries EXTRA_OUTPUT, the Uri the picture must be written to, and gets
        // no data back. A gallery intent has none, so the PNG goes to a temp file whose Uri is
        // returned as the result's data.
        Uri camera = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File f = File.createTempFile("gallery", ".png");
        try (OutputStream out = camera != null ? a.getContentResolver().openOutputStream(camera) : new FileOutputStream(f)) {
            out.write(png());
        }
        Instrumentation in = InstrumentationRegistry.getInstrumentation(); // the screen leaves for the picker and comes back
        in.callActivityOnPause(a);
        in.callActivityOnStop(a);
        in.callActivityOnRestart(a);
        in.callActivityOnStart(a);
        // The result is delivered after start and before resume, the point at which a returning
        // activity receives it.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, camera != null ? null : new Intent().setData(Uri.fromFile(f)));
        in.callActivityOnResume(a);
        // Waits for exactly one more preview than before, so each call adds one picture.
        await(() -> shown.getChildCount() == before + 1);
    }

    /** The tag counter's last text: Robolectric's ViewAnimator shadow leaves the real displayed child at 0, so TextSwitcher.setText always writes getNextView(). */
    static String counter(Activity a) {
        return ((TextView) ((TextSwitcher) a.findViewById(R.id.tvTags)).getNextView()).getText().toString();
    }

    static Menu menu(Activity a) throws Exception {
        // optionsMenu is assigned only once the screen builds its menu, so it is polled by
        // reflection until set.
        await(() -> field(PostOfferDetailActivity.class, "optionsMenu", a) != null);
        return (Menu) field(PostOfferDetailActivity.class, "optionsMenu", a);
    }

    static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static List<String> texts(View v) {
        List<String> all = new ArrayList<>();
        if (v instanceof TextView) {
            all.add(((TextView) v).getText().toString());
        }
        // Depth-first in child order, so a chip yields its label and then "×", which lets the
        // tests compare whole lists.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return all;
    }

    /**
     * Gathers every view carrying the id, since findViewById would return only the first.
     */
    static void collect(View v, int id, List<View> found) {
        if (v.getId() == id) {
            found.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    static JSONObject ptr(String className, String id) throws Exception {
        return Backend.pointer(className, id);
    }

    /** The row of a class with these key, value pairs, or null when not exactly one. */
    static JSONObject row(String className, Object... keyValues) throws Exception {
        JSONObject where = new JSONObject();
        // Arguments alternate key and value; an odd count would index past the array's end.
        for (int i = 0; i < keyValues.length; i += 2) {
            where.put((String) keyValues[i], keyValues[i + 1]);
        }
        JSONArray rows = Backend.find(className, where);
        // Null for zero or for several matches, so await(() -> row(...) != null) waits until
        // exactly one row exists.
        return rows.length() == 1 ? rows.getJSONObject(0) : null;
    }

    @Test
    public void createOffer() throws Exception {
        // A random tag makes this test's items the only search hits; ps4 is the console suffix
        // those items' labels carry.
        String tag = "qz" + UUID.randomUUID().toString().substring(0, 8), ps4 = " (PlayStation 4)";
        String i1 = item(tag + "a"), i3 = item(tag + "c"), wanted = item(tag + "w");
        // A fourth item, used as the second offered chip that gets removed and as a wanted chip
        // that is removed too.
        item(tag + "b");
        ParseUser other = user(true);
        // The other user offers wanted and asks for i3, while the new offer will offer i3 and ask
        // for wanted; that match is what shows up as the one suggestion and as the tradeoption
        // notification.
        Offer match = offer(other, "Wants " + tag, items(wanted), items(i3));
        String device = UUID.randomUUID().toString();
        // An installation for the other user, so the push sent about the new offer can be found by
        // its installationId.
        Backend.create("_Installation", new JSONObject().put("deviceType", "android").put("installationId", device)
                .put("user", ptr("_User", other.getObjectId())));
        // An active alert on i1, which the new offer includes, leading to the alertresult
        // notification.
        Backend.create("Alert", new JSONObject().put("user", ptr("_User", other.getObjectId())).put("active", true)
                .put("items", new JSONArray().put(ptr("Item", i1))));
        ParseUser me = user(true);
        // Eight copies use eight slots, so the create screen opens with 10 - 8 = 2 free, as the
        // counter shows.
        offer(me, "Eight", copies(8, "ItemMarioOd"), items());
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(camera);
        packages.addIntentFilterForActivity(camera, capture);

        Activity a = open(PostOfferActivity.class, null);
        assertEquals("2", counter(a));
        View title = a.findViewById(R.id.etTitlePostItem), price = a.findViewById(R.id.etPriceItem);
        Object plain = title.getBackground();
        click(a, R.id.btnPostItems);
        answer(s(R.string.msg_error_post_form), OK);
        // A failed submit swaps the title field's background, so the same object no longer comes
        // back.
        assertNotSame(plain, title.getBackground());
        type(a, R.id.atvTagsPost, tag.substring(0, 2));
        // The sleep lets any delayed search fire; with only two letters none starts and the field
        // gets no adapter.
        Thread.sleep(1000);
        idle(); // two letters: no search
        assertNull(((AutoCompleteTextView) a.findViewById(R.id.atvTagsPost)).getAdapter());
        pick(a, R.id.atvTagsPost, tag, tag + "a" + ps4);
        assertEquals("1", counter(a));
        pick(a, R.id.atvTagsPost, tag, tag + "b" + ps4);
        // Two picks use both free slots: the counter reads 0, the field is disabled and the full
        // message appears.
        assertEquals("0", counter(a));
        assertFalse(a.findViewById(R.id.atvTagsPost).isEnabled());
        await(() -> seen(a).contains(s(R.string.msg_post_item_full)));
        ViewGroup chips = a.findViewById(R.id.chipTagsItem), wants = a.findViewById(R.id.chipTagsTrade);
        // Removing the second chip frees one slot again, so the counter goes back to 1.
        chips.getChildAt(1).performClick();
        assertEquals("1", counter(a));
        pick(a, R.id.atvTagsPost, tag, tag + "c" + ps4);
        pick(a, R.id.atvTradeTags, tag, tag + "b" + ps4);
        pick(a, R.id.atvTradeTags, tag, tag + "w" + ps4);
        // Removing the first wanted chip leaves only wanted, so b is saved as neither offered nor
        // requested.
        wants.getChildAt(0).performClick();
        assertEquals(Arrays.asList(tag + "a" + ps4, "×", tag + "c" + ps4, "×"), texts(chips));
        assertEquals(Arrays.asList(tag + "w" + ps4, "×"), texts(wants));
        ViewGroup photos = a.findViewById(R.id.llPostPhotos);
        // Camera and gallery each add a preview; tapping the first one removes it, leaving one
        // picture.
        photo(a, R.id.ibTakePicture, R.id.llPostPhotos);
        photo(a, R.id.ibAddPicture, R.id.llPostPhotos);
        photos.getChildAt(0).performClick();
        assertEquals(1, photos.getChildCount());
        type(a, R.id.etTitlePostItem, "Offer " + tag);
        type(a, R.id.etDescPostItem, "Two games");
        click(a, R.id.swExchangeTrade);
        // Turning sale on makes the price required, so the next submit fails and marks the price
        // field instead.
        click(a, R.id.swExchangeSell);
        plain = price.getBackground();
        click(a, R.id.btnPostItems);
        answer(s(R.string.msg_error_post_form), OK);
        assertNotSame(plain, price.getBackground());
        type(a, R.id.etPriceItem, "450");
        click(a, R.id.btnPostItems);

        // Success is shown by a dialog holding the suggestions list, so the test waits for that
        // view.
        await(() -> dialog().findViewById(R.id.llPostSuggestions) != null);
        AlertDialog created = dialog();
        JSONObject saved = row("post_offer", "title", "Offer " + tag);
        String id = saved.getString("objectId"), link = "http://trading-site.example/web/PostOffer/" + id;
        assertEquals(link, ((TextView) created.findViewById(R.id.etPostCreatedLink)).getText().toString());
        created.findViewById(R.id.ivCopyPostLink).performClick();
        assertEquals(link, ((ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals(s(R.string.msg_link_copied), ShadowToast.getTextOfLatestToast());
        created.findViewById(R.id.ivSharePost).performClick();
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
        ViewGroup suggestions = created.findViewById(R.id.llPostSuggestions);
        // The suggestions load later; only the matching offer is listed, and tapping it opens that
        // offer by post_id.
        await(() -> texts(suggestions).contains(match.getTitle()));
        assertEquals(1, suggestions.getChildCount());
        suggestions.getChildAt(0).performClick();
        assertEquals(match.getObjectId(), shadowOf(a).getNextStartedActivity().getStringExtra("post_id"));

        // Saved items keep the chip order on screen, i1 before i3.
        assertEquals(Arrays.asList(i1, i3), ids(saved.getJSONArray("items_offer")));
        assertEquals(Arrays.asList(wanted), ids(saved.getJSONArray("items_request")));
        assertEquals(450, saved.getLong("price"));
        assertTrue(saved.getBoolean("salable") && saved.getBoolean("interchangeable") && saved.getBoolean("active"));
        assertEquals(1, saved.getJSONArray("pictures").length());
        assertEquals(1, saved.getJSONArray("thumbs").length());
        // The feed post must exist for the new offer, active and in the category the test names.
        assertTrue(row("post", "post_offer", ptr("post_offer", id), "category", ptr("post_category", "cdX1CGy08t"), "active", true) != null);
        for (String type : new String[]{"tradeoption", "alertresult"}) {
            await(() -> row("Notification", "user", ptr("_User", other.getObjectId()), "postOffer", ptr("post_offer", id), "type", type) != null);
        }
        // Polls the backend's record of pushes until one names the other user's device and this
        // post id.
        await(() -> Backend.recorded("push").stream().anyMatch(p -> p.toString().contains(device) && p.toString().contains("\"post\":\"" + id)));
    }

    @Test
    public void createOfferWarningsPhotoLimitBackAndNoRoom() throws Exception {
        ParseUser me = user(true);
        Activity a = open(PostOfferActivity.class, null);
        // With no offers yet, all 10 tag slots are free.
        assertEquals("10", counter(a));
        a.onBackPressed();
        // Pressing back warns the post will not be saved, and the screen is still open after OK.
        answer(s(R.string.msg_post_not_saved), OK);
        assertFalse(a.isFinishing());
        type(a, R.id.etTitlePostItem, "Warned " + me.getUsername());
        type(a, R.id.etDescPostItem, "Splatoon");
        pick(a, R.id.atvTagsPost, "spl", "Splatoon 3 (Nintendo Switch)");
        click(a, R.id.swExchangeTrade);
        click(a, R.id.btnPostItems);
        // Each warning is answered NO, which keeps the form so the missing part can be added.
        answer(s(R.string.msg_post_with_no_images_nor_trade_tags), NO);
        pick(a, R.id.atvTradeTags, "rat", "Ratchet & Clank: Rift Apart (PlayStation 5)");
        click(a, R.id.btnPostItems);
        answer(s(R.string.msg_post_with_no_images), NO);
        ViewGroup photos = a.findViewById(R.id.llPostPhotos);
        for (int i = 0; i < 5; i++) {
            photo(a, R.id.ibAddPicture, R.id.llPostPhotos);
        }
        // Five pictures are added and one item is picked, so the counter reads 10 - 1 = 9; a sixth
        // add is refused with the maximum-images message.
        assertEquals("9", counter(a));
        click(a, R.id.ibAddPicture);
        answer(s(R.string.msg_max_post_imgs_reached), OK);
        // Removing one picture and the only wanted item leaves just the no-trade-tags warning; OK
        // posts with 4 pictures.
        photos.getChildAt(0).performClick();
        ((ViewGroup) a.findViewById(R.id.chipTagsTrade)).getChildAt(0).performClick();
        click(a, R.id.btnPostItems);
        answer(s(R.string.msg_post_with_no_trade_tags), OK);
        await(() -> dialog().findViewById(R.id.llPostSuggestions) != null);
        JSONObject saved = row("post_offer", "title", "Warned " + me.getUsername());
        assertEquals(4, saved.getJSONArray("pictures").length());
        assertEquals(Arrays.asList("ItemSplatn3"), ids(saved.getJSONArray("items_offer")));
        assertEquals(0, saved.getJSONArray("items_request").length());
        // The sale switch was never turned on, so the offer is saved unsalable and with no price.
        assertFalse(saved.getBoolean("salable") || saved.has("price"));

        // Nine more slots plus the earlier offer's one make all 10 used, so the screen says so and
        // finishes.
        offer(me, "Nine", copies(9, "ItemZeldaBW"), items());
        Activity full = open(PostOfferActivity.class, null);
        assertEquals("0", counter(full));
        answer(s(R.string.msg_no_tags_free), OK);
        assertTrue(full.isFinishing());
    }

    @Test
    public void tutorialOpensTheFirstTimeOnly() throws Exception {
        // With postOfferTutorialSeen false, opening the create screen lands on the slides instead.
        ParseUser me = user(false);
        Activity tutorial = open(PostOfferActivity.class, null);
        assertEquals(PostOfferSlideActivity.class, tutorial.getClass());
        for (String slide : tutorial.getResources().getStringArray(R.array.post_offer_slides)) {
            assertTrue(seen(tutorial).contains(slide));
            click(tutorial, R.id.btnPostOfferSlideNext);
        }
        assertTrue(tutorial.isFinishing());
        // The flag is saved in the background, and once it is true the next open goes straight to
        // the create screen.
        await(() -> row("_User", "objectId", me.getObjectId()).optBoolean("postOfferTutorialSeen"));
        assertEquals(PostOfferActivity.class, open(PostOfferActivity.class, null).getClass());
    }

    @Test
    public void editOffer() throws Exception {
        ParseUser me = user(true);
        Offer mine = offer(me, "Edit me " + me.getUsername(), items("ItemBlodbrn", "ItemGowRagn"), items("ItemZeldaBW"));
        String keep = item("Keep (" + me.getObjectId() + ")");
        mine.setPictures(new ArrayList<>()); // no pictures yet: the detail shows none until the edit's thumbs
        mine.save();
        cloud("createPostThumbs", "postofferid", mine.getObjectId());
        Activity detail = open(PostOfferDetailActivity.class, mine.getObjectId());
        // The edit item becomes visible only once the screen knows the viewer owns the offer, so
        // it is polled.
        await(() -> menu(detail).findItem(R.id.menu_item_edit_post).isVisible());
        shadowOf(detail).clickMenuItem(R.id.menu_item_edit_post);
        // Editing finishes the detail screen and starts the edit screen.
        assertTrue(detail.isFinishing());
        Activity e = AppRunner.followNext();
        assertEquals(EditPostOfferActivity.class, e.getClass());
        assertTrue(seen(e).containsAll(Arrays.asList(mine.getTitle(), mine.getDescription())));
        assertTrue(((Switch) e.findViewById(R.id.swExchangeTrade)).isChecked() && !((Switch) e.findViewById(R.id.swExchangeSell)).isChecked());
        // The screen loads items by id, in no set order.
        assertEquals(new HashSet<>(Arrays.asList("Bloodborne (PlayStation 4)", "God of War Ragnarok (PlayStation 5)")), new HashSet<>(texts(e.findViewById(R.id.chipTagsItem))));
        assertEquals(Arrays.asList("Zelda: Breath of the Wild (Nintendo Switch)", "×"), texts(e.findViewById(R.id.chipTagsTrade)));
        ViewGroup photos = e.findViewById(R.id.llPostPhotos);
        assertEquals(0, photos.getChildCount());
        // An empty title makes saving fail with the form error.
        type(e, R.id.etTitlePostItem, "");
        shadowOf(e).clickMenuItem(R.id.menu_item_save_post_offer_edition);
        answer(s(R.string.msg_error_post_form), OK);
        type(e, R.id.etTitlePostItem, "Edited " + me.getUsername());
        ((ViewGroup) e.findViewById(R.id.chipTagsTrade)).getChildAt(0).performClick();
        shadowOf(e).clickMenuItem(R.id.menu_item_save_post_offer_edition);
        // Removing the only wanted item with no pictures draws the combined warning; NO keeps
        // editing.
        answer(s(R.string.msg_post_with_no_images_nor_trade_tags), NO);
        pick(e, R.id.atvTradeTags, "mar", "Super Mario Odyssey (Nintendo Switch)");
        pick(e, R.id.atvTradeTags, "keep (" + me.getObjectId(), "Keep (" + me.getObjectId() + ") (PlayStation 4)"); // "(" matches literally
        photo(e, R.id.ibAddPicture, R.id.llPostPhotos);
        photo(e, R.id.ibAddPicture, R.id.llPostPhotos);
        photos.getChildAt(0).performClick(); // removed again
        click(e, R.id.swExchangeSell);
        type(e, R.id.etPriceItem, "300");
        shadowOf(e).clickMenuItem(R.id.menu_item_save_post_offer_edition);
        answer(s(R.string.post_edited_ok), OK);
        // After the OK on the success dialog, the edit screen starts StartActivity.
        assertEquals(StartActivity.class.getName(), started(e));

        JSONObject saved = row("post_offer", "objectId", mine.getObjectId());
        assertEquals("Edited " + me.getUsername(), saved.getString("title"));
        // Offered items stay as loaded; requested ones are saved in pick order.
        assertEquals(Arrays.asList("ItemBlodbrn", "ItemGowRagn"), ids(saved.getJSONArray("items_offer")));
        assertEquals(Arrays.asList("ItemMarioOd", keep), ids(saved.getJSONArray("items_request")));
        assertTrue(saved.getBoolean("salable") && saved.getBoolean("interchangeable"));
        assertEquals(300, saved.getLong("price"));
        // Two pictures added and one removed leave one saved picture.
        assertEquals(1, saved.getJSONArray("pictures").length());
        ViewGroup quilt = open(PostOfferDetailActivity.class, mine.getObjectId()).findViewById(R.id.quiltPostOfferImages);
        // The detail screen must show that one picture once its thumbs exist.
        await(() -> quilt.getChildCount() == 1 && ((ImageView) quilt.getChildAt(0)).getDrawable() != null);
        Activity posts = open(ListUserPostsActivity.class, null);
        await(() -> seen(posts).contains("Edited " + me.getUsername()));
    }

    @Test
    public void offerDetail() throws Exception {
        ParseUser owner = user(true);
        String gone = item("Gone " + owner.getUsername());
        Offer o = offer(owner, "Detail " + owner.getUsername(), items("ItemBlodbrn", "ItemGowRagn", gone), items("ItemZeldaBW"));
        o.setSalable(true);
        o.setPrice(1500);
        o.save();
        Backend.request("DELETE", "classes/Item/" + gone, null); // an item deleted since: no chip
        // A second user signs in, so the viewer is not the owner: the owner menu items are hidden
        // and one ad is shown.
        user(true);
        Activity d = open(PostOfferDetailActivity.class, o.getObjectId());
        // The deleted item drops out, leaving two offered chips and one requested.
        await(() -> texts(d.findViewById(R.id.llPostItemsOffers)).size() == 2 && texts(d.findViewById(R.id.llPostItemsRequest)).size() == 1);
        // Item names are in title case here, unlike the suggestion labels, and the price 1500
        // reads "MX $1.500".
        assertTrue(seen(d).containsAll(Arrays.asList(o.getTitle(), owner.getString("name"), Utils.formatDateTime(o.getPostDate()), "About " + o.getTitle(),
                "MX $1.500", "Ciudad de Mexico - Mexico", "Bloodborne (Playstation 4)", "God Of War Ragnarok (Playstation 5)", "Zelda: Breath Of The Wild (Nintendo Switch)")));
        assertFalse(menu(d).findItem(R.id.menu_item_end_post).isVisible() || menu(d).findItem(R.id.menu_item_edit_post).isVisible());
        assertEquals(1, ((ViewGroup) d.findViewById(R.id.llPostOfferDetailAd)).getChildCount());
        // Opening the detail adds one to times_viewed on the backend, written asynchronously.
        await(() -> row("post_offer", "objectId", o.getObjectId()).optInt("times_viewed") == 1);
        ImageView picture = (ImageView) ((ViewGroup) d.findViewById(R.id.quiltPostOfferImages)).getChildAt(0);
        await(() -> picture.getDrawable() != null);
        picture.performClick();
        assertEquals(GalleryImagesActivity.class.getName(), started(d));

        ParseUser.logOut();
        Activity out = open(PostOfferDetailActivity.class, o.getObjectId());
        // Signed out, the screen shows the log-in prompt and hides the comment box.
        await(() -> seen(out).containsAll(Arrays.asList(o.getTitle(), s(R.string.msg_login_for_actions))));
        assertEquals(View.GONE, out.findViewById(R.id.rlCommentPost).getVisibility());
    }

    @Test
    public void comments() throws Exception {
        ParseUser owner = user(true);
        Offer o = offer(owner, "Commented " + owner.getUsername(), items("ItemBlodbrn"), items());
        ParseUser me = user(true);
        Activity d = open(PostOfferDetailActivity.class, o.getObjectId());
        ViewGroup list = d.findViewById(R.id.llPostComments);
        // An offer with no comments shows only the placeholder text.
        await(() -> texts(list).equals(Arrays.asList(s(R.string.no_comments))));
        click(d, R.id.ibAddPostComment);
        await(() -> dialog().findViewById(R.id.btnNoPostMakePostLayPost) != null);
        // The viewer has no offer yet, so the dialog offers to create one; that starts the create
        // screen, and NO then closes the dialog.
        dialog().findViewById(R.id.btnNoPostMakePostLayPost).performClick();
        assertEquals(PostOfferActivity.class.getName(), started(d));
        dialog().getButton(NO).performClick();
        idle();
        type(d, R.id.etCommentPost, "   "); // spaces only: refused
        click(d, R.id.ivSendComment);
        answer(s(R.string.msg_error_comment), OK);
        Offer mine = offer(me, "Swap " + me.getUsername(), items("ItemMarioOd"), items());
        // The first two comments attach the viewer's new offer through the dialog, and the third
        // attaches a photo instead. list.findViewById always finds the first comment's reply
        // button, so every later comment is a reply to the first, which is why it ends with 2
        // replies.
        for (String text : new String[]{"Still available?", "This one?", "Photo"}) {
            if (!text.equals("Photo")) {
                click(d, R.id.ibAddPostComment);
                await(() -> texts(dialog().findViewById(R.id.llDialogPosts)).contains(mine.getTitle()));
                dialog().findViewById(R.id.rlPostResumeWrapper).performClick();
                dialog().getButton(OK).performClick();
                idle();
            } else {
                photo(d, R.id.ibAddImageComment, R.id.llAtachComment);
            }
            type(d, R.id.etCommentPost, text);
            click(d, R.id.ivSendComment);
            answer(s(R.string.comment_saved_ok), OK);
            await(() -> texts(list).contains(text));
            list.findViewById(R.id.tvReplyComment).performClick();
            // The reply label shows the name of the user being replied to, after a leading space.
            assertEquals(" " + me.getString("name"), texts(d.findViewById(R.id.tvCommentReply)).get(0));
        }
        JSONObject first = row("PostOfferComment", "content", "Still available?", "postOffer", ptr("post_offer", o.getObjectId()));
        assertEquals(mine.getObjectId(), first.getJSONObject("postAttached").getString("objectId"));
        assertEquals(2, first.getJSONArray("replies").length());
        JSONObject reply = row("PostOfferComment", "content", "Photo", "postOfferCommentReply", ptr("PostOfferComment", first.getString("objectId")));
        assertTrue(reply.getBoolean("isReply") && reply.has("imageAttached"));

        // A comment by an author made without a thumbnail, which the list must still show.
        Backend.create("PostOfferComment", new JSONObject().put("postOffer", ptr("post_offer", o.getObjectId()))
                .put("user", StartActivityTest.author("Pat")).put("content", "No picture here").put("isReply", false)
                .put("date", StartActivityTest.date(System.currentTimeMillis()))); // its author has no thumbnail
        // The owner signs in again to see every comment.
        ParseUser.logIn(owner.getUsername(), "secret123");
        Activity view = open(PostOfferDetailActivity.class, o.getObjectId());
        ViewGroup shown = view.findViewById(R.id.llPostComments);
        await(() -> texts(shown).containsAll(Arrays.asList("Still available?", "This one?", "Photo", mine.getTitle(), "No picture here")));
        List<View> chats = new ArrayList<>();
        collect(shown, R.id.ibChatUserOnComment, chats);
        assertEquals(2, chats.size());
        // Each chat button found opens a chat whose usr_id is the commenting viewer.
        for (View chat : chats) {
            chat.performClick();
            assertEquals(me.getObjectId(), shadowOf(view).getNextStartedActivity().getStringExtra("usr_id"));
        }
    }

    @Test
    public void ownerMenu() throws Exception {
        ParseUser owner = user(true);
        Offer o = offer(owner, "Menu " + owner.getUsername(), items("ItemBlodbrn"), items());
        Activity d = open(PostOfferDetailActivity.class, o.getObjectId());
        await(() -> menu(d).findItem(R.id.menu_item_end_post).isVisible() && menu(d).findItem(R.id.menu_item_edit_post).isVisible());
        shadowOf(d).clickMenuItem(R.id.menu_item_share_post);
        Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing wraps an intent whose text is the offer's URL from Utils.postUrl.
        assertEquals(Utils.postUrl(o.getObjectId()), share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(d).clickMenuItem(R.id.menu_item_denounce_post);
        Intent mail = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Reporting starts an email intent whose subject ends with the offer id.
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(o.getObjectId()));
        shadowOf(d).clickMenuItem(R.id.menu_item_end_post);
        answer(s(R.string.msg_end_post), OK);
        // Ending starts a fresh detail screen and finishes the old one.
        Activity ended = AppRunner.followNext();
        assertTrue(d.isFinishing());
        await(() -> seen(ended).contains(s(R.string.msg_post_ended)));
        assertEquals(View.GONE, ended.findViewById(R.id.rlCommentPost).getVisibility());
        assertFalse(menu(ended).findItem(R.id.menu_item_end_post).isVisible());
        // Both the offer and its feed post are marked inactive.
        assertFalse(row("post_offer", "objectId", o.getObjectId()).getBoolean("active"));
        assertFalse(row("post", "post_offer", ptr("post_offer", o.getObjectId())).getBoolean("active"));
    }

    @Test
    public void deepLinkOpensTheOfferAndBackGoesToTheMainScreen() throws Exception {
        Offer o = offer(user(true), "Linked", items("ItemBlodbrn"), items());
        ParseUser business = user(true);
        String account = row("UserAccount", "user", ptr("_User", business.getObjectId())).getString("objectId");
        // Changes this viewer's account category; for this user the detail screen shows no ad.
        Backend.request("PUT", "classes/UserAccount/" + account, new JSONObject().put("accountCategory", ptr("AccountCategory", "HWQ3PBEpc2")));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.postUrl(o.getObjectId()))).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolves the activity declared for this browsable link, then sets that component so the
        // link is launched directly.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        Activity d = AppRunner.follow(link.setClassName(target.packageName, target.name));
        await(() -> seen(d).contains("Linked"));
        assertEquals(0, ((ViewGroup) d.findViewById(R.id.llPostOfferDetailAd)).getChildCount());
        d.onBackPressed();
        // A screen opened by a link goes to StartActivity on back and finishes.
        assertEquals(StartActivity.class.getName(), started(d));
        assertTrue(d.isFinishing());

        // The older form of the link carries the id as pid.
        Offer old = offer(business, "Linked by pid", items("ItemBlodbrn"), items());
        link.setData(Uri.parse("http://trading-site.example/web/PostOffer?pid=" + old.getObjectId()));
        Activity byPid = AppRunner.follow(link);
        await(() -> seen(byPid).contains("Linked by pid"));

        link.setData(Uri.parse(Utils.postUrl("noSuchOffer"))); // an offer that is gone
        AppRunner.follow(link);
        // A link to an offer that no longer exists ends in the generic error dialog.
        answer(s(R.string.msg_gen_error), OK);
    }

    /**
     * Turns a JSON array of pointers into their objectIds in array order, so assertions can
     * compare lists.
     */
    static List<String> ids(JSONArray pointers) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < pointers.length(); i++) {
            ids.add(pointers.getJSONObject(i).getString("objectId"));
        }
        return ids;
    }
}
