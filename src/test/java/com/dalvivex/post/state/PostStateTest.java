/*
 * Drives the state composer and the state detail screen under Robolectric against the test
 * backend, checking both what appears on screen and what the backend stores. Each composer test
 * makes a user with a profile thumbnail, opens the composer from the start screen's button, and
 * acts through small helpers that click, idle the main looper and read the latest dialog. A local
 * HTTP server is started once for the whole class and answers every path with the same titled
 * page, so link previews have something to fetch.
 */
package com.dalvivex.post.state;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivex.AppRunner;
import com.dalvivex.Backend;
import com.dalvivex.R;
import com.dalvivex.StartActivity;
import com.dalvivex.post.PostStateActivity;
import com.dalvivex.post.PostStateDetailActivity;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostStateTest {

    /** The SDK keeps its signed-in user for later tests in this JVM. */
    @After
    public void signOut() throws Exception {
        Backend.signOut();
    }

    private static HttpServer pages;
    /**
     * The "/night" path is arbitrary: the context registered on "/" answers every path with the
     * same page.
     */
    private static String pageUrl;

    /** A tiny web page for link previews (there is no outside network). */
    @BeforeClass
    public static void servePage() throws Exception {
        // Port 0 lets the system pick a free port, so the real port has to be read back after
        // start when building pageUrl.
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/", exchange -> {
            // The &amp; entity is there so the tests can check that the preview decodes it and
            // shows "Trade night & more".
            byte[] body = "<html><head><title>Trade night &amp; more</title></head><body></body></html>".getBytes("UTF-8");
            // The exact body length is sent as the content length, so the client knows where the
            // response ends.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        pages.start();
        pageUrl = "http://127.0.0.1:" + pages.getAddress().getPort() + "/night";
    }

    @AfterClass
    public static void stopPage() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        pages.stop(0);
    }

    private static byte[] png() {
        // An 8 by 8 solid bitmap compressed to PNG gives real image bytes; the same bytes serve as
        // profile thumbnail, gallery file, camera output and state image.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A ready user with a profile picture, as users who filled their profile have. */
    private static ParseUser user() throws Exception {
        ParseUser user = Backend.readyUser();
        ParseFile thumb = new ParseFile("thumb.png", png());
        // The file is uploaded before the user refers to it, so the saved user points at a stored
        // file.
        thumb.save();
        user.put("profile_pic_thumb", thumb);
        user.save();
        return user;
    }

    private static PostStateActivity openComposer() throws Exception {
        Activity start = AppRunner.launch();
        // Asserting the start screen here makes a user routed elsewhere fail at once, not later at
        // the button lookup.
        assertEquals(StartActivity.class, start.getClass());
        start.findViewById(R.id.fabPostState).performClick();
        // The cast fails if the button started anything other than the composer.
        return (PostStateActivity) AppRunner.followNext();
    }

    private static String id(Object pointer) throws Exception {
        // Pointers come back from the backend as JSON objects, so only their objectId is compared.
        return ((JSONObject) pointer).getString("objectId");
    }

    private static JSONObject feedPost(JSONObject state) throws Exception {
        // Finds the feed post whose post_state points at the given state; getJSONObject(0) throws
        // if none exists.
        return Backend.find("post", new JSONObject().put("post_state", Backend.pointer("PostState", state.getString("objectId")))).getJSONObject(0);
    }

    private static AlertDialog dialog() {
        // The cast throws if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the latest dialog, if it is an alert on screen. */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog, when it is not an alert, or when it was dismissed,
        // so waitFor can poll this until the expected alert appears.
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    private static void click(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        // Idling runs whatever the click posted to the main looper, such as dismissals or
        // follow-up dialogs, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enterLink(Activity composer, String url) throws Exception {
        composer.findViewById(R.id.ibPostStateAddLink).performClick();
        // The add-link button must have opened the URL dialog, which is then the latest dialog.
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.etURL)).setText(url);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static void post(Activity composer) throws Exception {
        // Posting is a menu action, so it is clicked through the shadow's menu item rather than a
        // view.
        shadowOf(composer).clickMenuItem(R.id.menu_item_post_state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View attachment(Activity composer) {
        android.view.ViewGroup resume = composer.findViewById(R.id.llAttachmentResume);
        // Only the first child is returned; null when the area is empty, so waits and asserts can
        // test whether anything is attached.
        return resume.getChildCount() == 0 ? null : resume.getChildAt(0);
    }

    @Test
    public void postsStateWithLinkImageAndItems() throws Exception {
        ParseUser me = user();
        PostStateActivity composer = openComposer();
        // The attachment bar is hidden while a link preview is shown and becomes visible again
        // once the preview is removed.
        View bar = composer.findViewById(R.id.llAttachmentStatusBar);

        // A good link shows its preview card, which can be removed.
        enterLink(composer, pageUrl);
        // The preview is fetched from the local server off the main thread, so the test waits for
        // the card.
        Backend.waitFor(() -> attachment(composer) != null);
        assertTrue(AppRunner.visibleTexts(composer).containsAll(Arrays.asList("Trade night & more", pageUrl)));
        assertEquals(View.INVISIBLE, bar.getVisibility());
        attachment(composer).findViewById(R.id.ibDeleteResumeLink).performClick();
        assertEquals(null, attachment(composer));
        assertEquals(View.VISIBLE, bar.getVisibility());

        // A picture from the gallery, removed by a tap.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // The file in the cache directory plays the picked content; its file Uri is handed back as
        // the gallery result.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(png());
        }
        composer.findViewById(R.id.ibPostStateAddImage).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(composer).getNextStartedActivityForResult();
        // The gallery request arrives wrapped, with the GET_CONTENT intent carried in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The result is delivered to the composer as if the gallery had returned it.
        shadowOf(composer).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Backend.waitFor(() -> attachment(composer) != null);
        // Tapping the image preview removes it, leaving the area empty again.
        attachment(composer).performClick();
        assertEquals(null, attachment(composer));

        // A photo from the camera, written where the screen asked.
        shadowOf(composer.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "com.example.camera", "Camera"));
        // The camera activity registered above lets the capture intent resolve in the test package
        // manager.
        composer.findViewById(R.id.ibPostStateTakePicture).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(composer).getNextStartedActivityForResult();
        // The composer supplies the output Uri; the test writes the PNG there as a camera would
        // and returns null data, since the photo is found at that Uri.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = composer.getContentResolver().openOutputStream(output)) {
            out.write(png());
        }
        shadowOf(composer).receiveResult(shot.intent, Activity.RESULT_OK, null);
        Backend.waitFor(() -> attachment(composer) != null);
        // The camera photo stays attached, so it is the image posted below.
        assertNotNull(((ImageView) attachment(composer).findViewById(R.id.ivPicture)).getDrawable());

        // An item picked from the suggestions becomes a chip.
        AutoCompleteTextView tags = composer.findViewById(R.id.atvTagsPost);
        tags.setText("zelda");
        // Suggestions arrive asynchronously, so the test waits until the adapter is set and the
        // popup is showing.
        Backend.waitFor(() -> tags.getAdapter() != null && tags.isPopupShowing());
        // The popup list is reached through the private mPopup field by reflection.
        ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(tags, "mPopup")).getListView();
        // Clicks the first suggestion, at position 0.
        suggestions.performItemClick(tags.getAdapter().getView(0, null, suggestions), 0, 0);
        assertTrue(AppRunner.visibleTexts(composer).contains("Zelda: Breath of the Wild (Nintendo Switch)"));

        // Adding the username makes the content unique, so finding by content matches only this
        // run's state.
        String text = "Selling my Switch " + me.getUsername();
        ((EditText) composer.findViewById(R.id.etState)).setText(text);
        post(composer);
        // The success alert's positive button returns to the start screen.
        Backend.waitFor(() -> "State posted".equals(message()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(StartActivity.class, AppRunner.followNext().getClass());

        JSONObject state = Backend.find("PostState", new JSONObject().put("content", text)).getJSONObject(0);
        assertEquals(me.getObjectId(), id(state.get("user")));
        assertEquals("ConsSwitch1", id(state.getJSONArray("consoles").get(0)));
        // The stored image name ends in postStateImage.jpeg even though PNG bytes were picked.
        assertTrue(state.getJSONObject("imageAttached").getString("name").endsWith("postStateImage.jpeg"));
        // The link was removed before posting, so no urlAttached is stored.
        assertFalse(state.has("urlAttached"));
        // Posting also creates a feed post pointing at the state; its title repeats the text and
        // its consoles and platforms come from the chosen item.
        JSONObject feedPost = feedPost(state);
        assertEquals(text, feedPost.getString("title"));
        // The ids compared here and below are fixed values in the backend's data.
        assertEquals("XbUOtGumis", id(feedPost.get("category")));
        assertEquals("CityMexCity", id(feedPost.get("city")));
        assertEquals("ConsSwitch1", id(feedPost.getJSONArray("consoles").get(0)));
        assertEquals("PlatNint001", id(feedPost.getJSONArray("platforms").get(0)));
        assertTrue(feedPost.getBoolean("active"));
    }

    @Test
    public void refusesEmptyTextAndBadLinksAndAsksBeforePostingWithoutItems() throws Exception {
        ParseUser me = user();
        PostStateActivity composer = openComposer();

        // Empty text is refused before anything is sent.
        post(composer);
        assertEquals("Write something first", message());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);

        // An invalid URL shows a toast and leaves the link dialog open; cancelling it attaches
        // nothing.
        enterLink(composer, "not a link");
        assertEquals("The link is not valid", ShadowToast.getTextOfLatestToast());
        AlertDialog linkDialog = dialog();
        assertTrue(linkDialog.isShowing());
        click(linkDialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(null, attachment(composer));

        String text = "Just a state " + me.getUsername();
        ((EditText) composer.findViewById(R.id.etState)).setText(text);
        post(composer);
        // With text but no tags the composer asks for confirmation; answering no stores nothing.
        assertEquals("Your state has no tags. Post it anyway?", message());
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, Backend.find("PostState", new JSONObject().put("content", text)).length());

        // Posting again asks the same question; answering yes posts the state.
        post(composer);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        Backend.waitFor(() -> "State posted".equals(message()));
        JSONArray states = Backend.find("PostState", new JSONObject().put("content", text));
        assertEquals(1, states.length());
        JSONObject state = states.getJSONObject(0);
        // The message argument shows any unexpected link value should the assertion fail.
        assertFalse(state.optString("urlAttached"), state.has("urlAttached"));
        // Without tags neither the state nor its feed post has consoles, yet the feed post still
        // gets a category.
        assertFalse(state.has("consoles") || feedPost(state).has("consoles"));
        assertEquals("XbUOtGumis", id(feedPost(state).get("category")));
    }

    @Test
    public void detailShowsTheStateAndClosesOnUnknownIds() throws Exception {
        // An author who saved the profile without a picture, as the profile screen allows.
        ParseUser me = Backend.readyUser();
        // The image is uploaded before the state that points at it is saved.
        ParseFile image = new ParseFile("state.png", png());
        image.save();
        com.parse.ParseObject state = new com.parse.ParseObject("PostState");
        state.put("content", "Who wants to trade?");
        state.put("user", me);
        state.put("urlAttached", pageUrl);
        state.put("imageAttached", image);
        state.save();

        // The detail screen is opened directly, with the state id in the post_id extra.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PostStateDetailActivity.class).putExtra("post_id", state.getObjectId());
        Activity detail = AppRunner.follow(open);
        assertEquals(PostStateDetailActivity.class, detail.getClass());
        // The preview title comes from the local server, so the test waits for it.
        Backend.waitFor(() -> AppRunner.visibleTexts(detail).contains("Trade night & more"));
        // The creation time must be shown to the minute in this pattern.
        assertTrue(AppRunner.visibleTexts(detail).containsAll(Arrays.asList(me.getString("name"),
                new SimpleDateFormat("yyyy-MM-dd HH:mm").format(state.getCreatedAt()), "Who wants to trade?", pageUrl)));
        ImageView picture = detail.findViewById(R.id.ivPostStateImg);
        // Picasso hands its result over after a delay, on the clock the test moves.
        Backend.waitFor(() -> {
            // Each poll moves the looper's clock 100 ms forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return picture.getDrawable() != null;
        });
        assertTrue(picture.isShown());

        // The copied intent keeps the target screen but replaces the id with one that does not
        // exist.
        Activity unknown = AppRunner.follow(new Intent(open).putExtra("post_id", "noSuchState"));
        assertEquals("State not found", message());
        dialog().onBackPressed(); // not cancellable: Back leaves it shown
        assertEquals("State not found", message());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Only the positive button closes the alert and finishes the screen.
        assertTrue(unknown.isFinishing());
    }
}
