/*
 * Robolectric tests of the one-to-one chat screen and of the list of a user's chats, built on
 * People helpers that create users and rows and open screens. Data is seeded straight into the
 * backend with row and message. The screens are then checked by their visible texts, by bubble
 * colours and by the ChatMessage and Chat rows they write. Polling for new messages is driven by
 * moving the main looper's clock forward rather than by waiting in real time.
 */
package com.dalvivex.chat;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.*;
import android.graphics.drawable.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.dalvivex.*;
import com.dalvivex.user.People;
import com.dalvivex.util.dialog.Utils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A chat, and my chats. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends People {

    /** A message's bubble: mine and theirs differ in colour; it shows date and time. */
    private static View bubble(Activity chat, String text, int color) throws Exception {
        // The message text's parent is the coloured bubble. The bubble's parent, the whole row, is
        // returned because the long click that copies a message goes to it.
        View bubble = (View) view(chat, text).getParent();
        assertEquals(chat.getResources().getColor(color), ((ColorDrawable) bubble.getBackground()).getColor());
        // The date must look like yyyy-MM-dd HH:mm: four digits, two dash-separated pairs, a
        // space, then hours and minutes.
        assertTrue(((TextView) bubble.findViewById(R.id.tvChatDate)).getText().toString().matches("\\d{4}(-\\d\\d){2} \\d\\d:\\d\\d"));
        return (View) bubble.getParent();
    }

    private static void message(String from, String to, String chat, String text) throws Exception {
        // viewed false makes each seeded message unread, so the screen can be seen marking it
        // viewed.
        row("ChatMessage", "userSender", user(from), "userReceiver", user(to), "message", text, "viewed", false, "chat", Backend.pointer("Chat", chat));
    }

    @Test
    public void chatShowsTheOtherUserSendsReceivesAndCopies() throws Exception {
        String al = person("Al Ruiz", "CityMexCity"), bea = person("Bea Diaz", "CityMadrid1");
        phone(bea);
        signIn(al);
        // The thumbnail url is read back from Bea's user record, so the chat gets the same picture
        // url the chat list would pass.
        String thumb = Backend.request("GET", "users/" + bea, null).getJSONObject("profile_pic_thumb").getString("url");

        Activity chat = open(ChatActivity.class, "usr_id", bea, "user_name", "Bea Diaz", "user_img_url", thumb);

        // The header shows the other user's name and city, and an empty chat shows its
        // placeholder.
        shows(chat, "Bea Diaz", "Madrid", "No messages yet");
        ImageView picture = chat.getWindow().getDecorView().findViewById(R.id.imvActionBarChatUserPic);
        // The action-bar picture lives in the decor view rather than the content view, and it
        // loads asynchronously.
        Backend.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
        View send = chat.findViewById(R.id.ibSendMessage);
        ((EditText) chat.findViewById(R.id.etMessage)).setText("   ");
        send.performClick(); // spaces only: not sent (one message on the server below)
        ((EditText) chat.findViewById(R.id.etMessage)).setText("Hello Bea");
        send.performClick();
        bubble(chat, "Hello Bea", R.color.chatOutBackground);
        JSONArray sent = Backend.find("ChatMessage", new JSONObject().put("userSender", user(al)));
        JSONObject mine = sent.getJSONObject(0);
        // Count and receiver are compared as one string, so a failure message shows both values.
        assertEquals("1 " + bea, sent.length() + " " + mine.getJSONObject("userReceiver").getString("objectId"));
        String chatId = mine.getJSONObject("chat").getString("objectId");
        // The first send also created a Chat whose users array must contain Al before Bea, in the
        // order the regex requires.
        assertTrue(Backend.request("GET", "classes/Chat/" + chatId, null).getJSONArray("users").toString().matches(".*" + al + ".*" + bea + ".*"));
        push("receiver", bea, "type", "chatmessage", "chatid", mine.getString("objectId"), "usersenderid", al);

        // Bea's replies are written directly to the server, so only the screen's polling can bring
        // them in.
        message(bea, al, chatId, "Hi Al");
        message(bea, al, chatId, "How are you?");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the chat looks for new messages every 5 s
        bubble(chat, "How are you?", R.color.greyBackgroundLight);
        View hi = bubble(chat, "Hi Al", R.color.greyBackgroundLight);
        // Visible texts keep their screen order, so the regex checks that the replies follow the
        // sent message in the order they were written.
        assertTrue(AppRunner.visibleTexts(chat).toString().matches(".*Hello Bea.*Hi Al.*How are you\\?.*"));
        // Showing the two replies marks them viewed on the server asynchronously, so this waits
        // for both.
        Backend.waitFor(() -> Backend.find("ChatMessage", new JSONObject().put("userReceiver", user(al)).put("viewed", true)).length() == 2);

        hi.performLongClick();
        // A long press on the row puts the message text on the clipboard and confirms it with a
        // toast.
        assertEquals("Hi Al", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Message copied", ShadowToast.getTextOfLatestToast());

        Instrumentation device = InstrumentationRegistry.getInstrumentation(); // away for a moment, then back
        device.callActivityOnStop(chat);
        // activeUserId is static and holds the other user's id only while the chat is in the
        // foreground: stopping clears it and restarting restores it.
        assertNull(ChatActivity.activeUserId);
        device.callActivityOnRestart(chat);
        assertEquals(bea, ChatActivity.activeUserId);
        // A message written after the restart still appears, which shows that polling resumed.
        message(bea, al, chatId, "Back again");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        bubble(chat, "Back again", R.color.greyBackgroundLight);
    }

    /** A chat, its last message's day, its messages (">" mine, "<" theirs). */
    private static void chat(String me, String other, String day, String... messages) throws Exception {
        // lastMessageDate is stored as a Parse Date object at noon UTC of the given day.
        String chat = row("Chat", "users", new JSONArray().put(user(me)).put(user(other)),
                "lastMessageDate", new JSONObject().put("__type", "Date").put("iso", day + "T12:00:00.000Z"));
        for (String text : messages) {
            // A leading ">" makes me the sender and anything else makes the other user the sender;
            // the first character is always stripped from the stored text.
            boolean mine = text.startsWith(">");
            message(mine ? me : other, mine ? other : me, chat, text.substring(1));
        }
    }

    @Test
    public void myChatsShowUserLastMessageAndUnreadAndOpenTheChat() throws Exception {
        String al = person("Al Ruiz", "CityMexCity"), bea = person("Bea Diaz", "CityMadrid1");
        chat(al, person("Cy Soto", "CityGuadala"), "2024-01-01", "<Deal?", ">Deal");
        chat(al, bea, "2024-02-01", ">Hi Bea", "<Hi", "<Are you there?");
        chat(al, person("Ed Mora", "CityMexCity"), "2023-12-01"); // no message yet
        signIn(al);

        Activity chats = open(ListUserChatsActivity.class);

        // Last messages are followed by today's date as formatted by Utils.formatDate, because the
        // seeded messages were created during the test.
        String today = Utils.formatDate(new Date());
        shows(chats, "Deal  " + today, "No messages yet");
        // Chats are listed by lastMessageDate, newest first. Unread counts include only the other
        // user's messages, so Bea's chat has 2 and Cy's has 1, and Ed's chat, with no messages,
        // shows no count.
        assertEquals(Arrays.asList("2 new messages", "Bea Diaz", "Are you there?  " + today, "1 new messages", "Cy Soto",
                "Deal  " + today, "Ed Mora", "No messages yet"), AppRunner.visibleTexts(chats).subList(0, 8));
        tap(chats, "Bea Diaz");
        // Tapping a chat starts ChatActivity with the other user's id and name and a thumbnail url
        // ending in -thumb.png.
        assertTrue(opens(shadowOf(chats).getNextStartedActivity(), "usr_id", "user_name", "user_img_url").matches("ChatActivity " + bea + " Bea Diaz http.*-thumb.png"));

        // A user who has no chats gets the empty-list text instead.
        signIn(person("Di Luna", "CityMexCity"));
        view(open(ListUserChatsActivity.class), "No chats yet");
    }
}
