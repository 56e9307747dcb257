/*
 * Shows a one-to-one conversation between the signed-in user and another user, stored as Parse
 * "Chat" and "ChatMessage" objects. onCreate looks up the other user and any existing chat with
 * blocking queries. loadMessages then draws the newest 20 messages and starts a 5-second poll, in
 * which refreshMessages appends anything newer than newestMessageDate. sendMessage creates the
 * chat on first use, and saveMessage stores the message and triggers a refresh, so sent messages
 * appear through the same path as received ones. Incoming messages are marked viewed as they are
 * drawn, and the stop and restart callbacks halt and resume polling.
 */
package com.dalvivex.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvivex.R;
import com.dalvivex.StartActivity;
import com.dalvivex.data.keys.ParseColumns;
import com.dalvivex.user.UserProfileActivity;
import com.dalvivex.util.dialog.Utils;
import com.dalvivex.util.link.ImageLoadTask;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatActivity extends AppCompatActivity{

    /**
     * Object id of the user whose chat is on screen. It is set in onCreate and onRestart and reset
     * to null in onStop; being static, it is shared by every instance and readable without one.
     */
    public static String activeUserId = null;

    /**
     * Holds the current user and the other user, in that order. It is used both to match the Chat
     * object and to filter ChatMessage queries by sender and receiver.
     */
    private List<ParseUser> chatUsers;

    private ParseUser currentUser, otherUser;
    /**
     * The Chat whose users include both people, or null until the first message is sent and
     * sendMessage saves a new one.
     */
    private ParseObject chat;

    private EditText messageInput;
    private ImageButton sendButton;
    private LinearLayout messageBar, messagesLayout;
    private ScrollView messagesScroll;

    /**
     * Number of messages drawn; 0 means the layout still holds its initial content or the
     * no-messages text, which the next non-empty result removes.
     */
    private int loadedCount = 0;

    /**
     * Creation times bounding the drawn messages; newestMessageDate is the lower bound for every
     * later query, so each poll fetches only messages not yet shown.
     */
    private Date
            oldestMessageDate,
            newestMessageDate;

    /**
     * refreshing keeps a second refresh query from starting while one is still pending, since both
     * polling and a successful send call refreshMessages.
     */
    private boolean noMessagesShown, refreshing = false;

    Handler refreshHandler = new Handler();
    /**
     * Re-posts itself every 1000 * 5 = 5000 ms until onStop removes it. It is first posted by
     * loadMessages once that load answers.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshMessages();
            refreshHandler.postDelayed(this, 1000 * 5);
        }
    };

    private View actionBarView;
    private ImageView userPicView;
    private TextView userNameView, userDataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // The action bar is replaced by a custom view holding the other user's picture, name and
        // city.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.action_bar_chat_layout);
        actionBarView = getSupportActionBar().getCustomView();
        userPicView = (ImageView) actionBarView.findViewById(R.id.imvActionBarChatUserPic);
        userNameView = (TextView) actionBarView.findViewById(R.id.tvActionBarChatUserName);
        userDataView = (TextView) actionBarView.findViewById(R.id.tvActionBarChatUserData);

        messageBar = (LinearLayout) findViewById(R.id.llMessageBar);
        // Draws the message bar above its siblings, such as the messages scroll view.
        messageBar.bringToFront();

        // The extras usr_id, user_name and user_img_url come from the caller, as
        // ListUserChatsActivity supplies them.
        String otherUserId = getIntent().getStringExtra("usr_id");

        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        // Including the city pointer lets the city name be read below without a separate fetch.
        userQuery.include(ParseColumns.UserFields.city.getJsonName());
        userQuery.whereEqualTo("objectId", otherUserId);
        try {
            // This is a blocking query. When no user has this id, get(0) throws
            // IndexOutOfBoundsException, which the catch turns into an error dialog.
            otherUser = userQuery.find().get(0);

            ChatActivity.activeUserId = otherUser.getObjectId();

            chatUsers = new ArrayList<>();
            chatUsers.add(ParseUser.getCurrentUser());
            chatUsers.add(otherUser);

            ParseQuery<ParseObject> q = new ParseQuery<>("Chat");
            // whereContainsAll matches a Chat whose users array holds both users, in any order;
            // the first match is used.
            q.whereContainsAll("users", chatUsers);
            List<ParseObject> lstChats = q.find();
            if(lstChats != null && !lstChats.isEmpty()) chat = lstChats.get(0);
            else chat = null;
        }catch (ParseException | IndexOutOfBoundsException e){
            Utils.createDialog(ChatActivity.this, getString(R.string.msg_gen_error),
                    getString(R.string.app_name), getString(R.string.ok), Utils.dismissListener(), true).show();
            // Returning here leaves the views unbound, and loadMessages never runs, so no polling
            // starts.
            return;
        }

        currentUser = ParseUser.getCurrentUser();

        String userPicUrl = getIntent().getStringExtra("user_img_url"),
                userName = getIntent().getStringExtra("user_name");
        userNameView.setText(userName);
        userDataView.setText(otherUser.getParseObject(ParseColumns.UserFields.city.getJsonName())
                .getString(ParseColumns.CityFields.name.getJsonName()));

        // Loads the picture from the URL extra in the background; tapping it opens the other
        // user's profile.
        ImageLoadTask task = new ImageLoadTask(userPicView, false);
        task.execute(userPicUrl);

        userPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ChatActivity.this, UserProfileActivity.class);
                i.putExtra("usr_id", otherUser.getObjectId());
                startActivity(i);
            }
        });

        RelativeLayout rlMessageBar = (RelativeLayout) findViewById(R.id.rlMessageBar);
        rlMessageBar.bringToFront();

        messageInput = (EditText) findViewById(R.id.etMessage);
        sendButton = (ImageButton) findViewById(R.id.ibSendMessage);
        messagesScroll = (ScrollView) findViewById(R.id.svChatMessages);
        messagesLayout = (LinearLayout) findViewById(R.id.llMessages);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // Focusing or tapping the input keeps the newest messages in view as the user starts
        // typing.
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    scrollToBottom();
                }
            }
        });

        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
            }
        });

        loadMessages();
    }

    /**
     * Disables the send button first, so a second tap cannot start a parallel save. Each path ends
     * in enableInput: directly, after a failed save, or from saveMessage's callback, and
     * whitespace-only input sends nothing. When no chat exists yet, a Chat with both users is
     * saved first, and the message is saved only in its success callback, so the message points at
     * a stored chat.
     */
    private void sendMessage(){
        disableSend();
        if(hasText()){
            if(chat == null){
                final ParseObject o = new ParseObject("Chat");
                o.put("users", chatUsers);
                o.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(e != null) {
                            Utils.createDialog(ChatActivity.this, getString(R.string.msg_gen_error),
                                    getString(R.string.app_name), getString(R.string.ok),
                                    Utils.dismissListener(), true).show();
                            enableInput();
                        }else{
                            chat = o;
                            saveMessage();
                        }
                    }
                });
            }else {
                saveMessage();
            }
        }else{
            enableInput();
        }
    }

    private void disableSend(){
        sendButton.setEnabled(false);
    }

    private void enableInput(){
        messageInput.setEnabled(true);
        sendButton.setEnabled(true);
    }

    /**
     * Saves one ChatMessage with the trimmed text, viewed set to false and a pointer to chat. On
     * success it stamps the chat's lastMessageDate, which ListUserChatsActivity sorts by, then
     * clears the input and calls refreshMessages. The sent message therefore appears once the
     * server returns it rather than being drawn locally. On failure the text stays in the input.
     */
    private void saveMessage(){
        ParseObject object = new ParseObject("ChatMessage");
        object.put("userReceiver", otherUser);
        object.put("userSender", ParseUser.getCurrentUser());
        object.put("message", messageInput.getText().toString().trim());
        object.put("viewed", false);
        object.put("chat", chat);
        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Utils.createDialog(ChatActivity.this, getString(R.string.msg_gen_error),
                            getString(R.string.app_name),
                            getString(R.string.ok), Utils.dismissListener(), true).show();
                    enableInput();
                } else {
                    chat.put("lastMessageDate", new Date());
                    chat.saveInBackground();
                    clearInput();
                    enableInput();
                    refreshMessages();
                }
            }
        });
    }

    private void clearInput(){
        messageInput.setText("");
        messageInput.clearFocus();
    }

    private boolean hasText(){
        return !TextUtils.isEmpty(messageInput.getText().toString().trim());
    }

    /**
     * Initial load: fetches the 20 newest messages between the two users, or only those newer than
     * newestMessageDate when it is set. Results arrive newest first and each view is inserted at
     * index 0, so the list ends oldest at top. For example, results [m3, m2, m1] insert as [m3],
     * then [m2, m3], then [m1, m2, m3].
     */
    private void loadMessages(){
        ParseQuery<ParseObject> chatQuery = new ParseQuery<>("ChatMessage");
        // Both sender and receiver must be one of the two users, which selects messages in either
        // direction between them.
        chatQuery.whereContainedIn("userSender", chatUsers);
        chatQuery.whereContainedIn("userReceiver", chatUsers);
        if(newestMessageDate != null) chatQuery.whereGreaterThan("createdAt", newestMessageDate);
        chatQuery.orderByDescending("createdAt");
        chatQuery.setLimit(20);
        chatQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> messages, ParseException e) {
                // Clears Parse's cached query results so later polls read fresh data.
                ParseQuery.clearAllCachedResults();
                if (e == null) {
                    if(messages != null && !messages.isEmpty()) {
                        if (loadedCount == 0) messagesLayout.removeAllViews();

                        // Keeps the earliest creation time seen; the last element is the oldest in
                        // this descending page.
                        if (oldestMessageDate == null || messages.get(0).getCreatedAt().before(oldestMessageDate))
                            oldestMessageDate = messages.get(messages.size() - 1).getCreatedAt();

                        // The first element is the newest, so polling resumes after it.
                        newestMessageDate = messages.get(0).getCreatedAt();

                        loadedCount = messages.size();

                        // A message sent by the current user gets the outgoing layout. One
                        // addressed to the current user gets the incoming layout and is marked
                        // viewed on the server if it was not already. Each view copies its text on
                        // long press, and a plain tap shows a hint about that.
                        for (ParseObject chMessage : messages) {
                            if (chMessage.getParseUser("userSender").getObjectId()
                                    .equals(currentUser.getObjectId())) {
                                View msgView = getLayoutInflater().inflate(R.layout.chat_message_out_layout, null);
                                TextView tvChatMessage = (TextView) msgView.findViewById(R.id.tvChatMessage);
                                tvChatMessage.setText(chMessage.getString("message"));
                                TextView tvChatDate = (TextView) msgView.findViewById(R.id.tvChatDate);
                                tvChatDate.setText(Utils.formatDateTime(chMessage.getCreatedAt()));
                                final ParseObject message = chMessage;
                                msgView.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        copyToClipboard(message.getString("message"));
                                        Toast.makeText(ChatActivity.this, getString(R.string.msg_message_copied),
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                });
                                msgView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Toast.makeText(ChatActivity.this, getString(R.string.msg_chat_message_copy),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                                messagesLayout.addView(msgView, 0);
                            }
                            if (chMessage.getParseUser("userReceiver").getObjectId()
                                    .equals(currentUser.getObjectId())) {
                                View msgView = getLayoutInflater().inflate(R.layout.chat_message_in_layout, null);
                                TextView tvChatMessage = (TextView) msgView.findViewById(R.id.tvChatMessage);
                                tvChatMessage.setText(chMessage.getString("message"));
                                TextView tvChatDate = (TextView) msgView.findViewById(R.id.tvChatDate);
                                tvChatDate.setText(Utils.formatDateTime(chMessage.getCreatedAt()));
                                final ParseObject message = chMessage;
                                msgView.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        copyToClipboard(message.getString("message"));
                                        Toast.makeText(ChatActivity.this, getString(R.string.msg_message_copied),
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                });
                                msgView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Toast.makeText(ChatActivity.this, getString(R.string.msg_chat_message_copy),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                                messagesLayout.addView(msgView, 0);
                                // Marking viewed here is what lowers the unread count that
                                // ListUserChatsActivity shows for this chat.
                                if(!chMessage.getBoolean("viewed")){
                                    chMessage.put("viewed", true);
                                    chMessage.saveInBackground();
                                }
                            }
                        }

                        scrollToBottom();
                    }else{
                        // The placeholder is shown only when nothing has been drawn yet; later
                        // empty results leave the list as it is.
                        if(loadedCount == 0){
                            messagesLayout.removeAllViews();
                            TextView noMessages = Utils.createMediumTextView(ChatActivity.this);
                            noMessages.setText(getString(R.string.msg_no_messages));
                            messagesLayout.addView(noMessages);
                            noMessagesShown = true;
                        }
                    }
                    // Polling starts here, after the first load, so an empty chat also gets new messages.
                    refreshHandler.postDelayed(refreshRunnable, 1000 * 5);
                } else {
                    // On failure no poll is scheduled, so nothing new arrives until the screen is
                    // stopped and restarted.
                    Utils.createDialog(ChatActivity.this, getString(R.string.msg_gen_error),
                            getString(R.string.app_name), getString(R.string.ok),
                            Utils.dismissListener(), true).show();
                }
            }
        });
    }

    /**
     * Poll step: fetches every message newer than newestMessageDate, with no limit set, and
     * appends each at the bottom. newestMessageDate moves to the last, newest result, and
     * loadedCount grows by the result size; for example, 12 loaded plus 3 new gives 15. Views
     * added here get only the long-press copy listener.
     */
    private void refreshMessages(){
        if(!refreshing) {
            refreshing = true;
            ParseQuery<ParseObject> chatQuery = new ParseQuery<>("ChatMessage");
            chatQuery.whereContainedIn("userSender", chatUsers);
            chatQuery.whereContainedIn("userReceiver", chatUsers);
            if (newestMessageDate != null) chatQuery.whereGreaterThan("createdAt", newestMessageDate);
            // Oldest first, since each one is appended at the bottom.
            chatQuery.orderByAscending("createdAt");
            chatQuery.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> messages, ParseException e) {
                    ParseQuery.clearAllCachedResults();
                    if (messages != null && !messages.isEmpty()) {
                        // Removes the no-messages placeholder before the first real message is
                        // appended.
                        if (loadedCount == 0) messagesLayout.removeAllViews();

                        newestMessageDate = messages.get(messages.size() - 1).getCreatedAt();

                        loadedCount += messages.size();

                        for (ParseObject chMessage : messages) {
                            if (chMessage.getParseUser("userSender").getObjectId()
                                    .equals(currentUser.getObjectId())) {
                                View msgView = getLayoutInflater().inflate(R.layout.chat_message_out_layout, null);
                                TextView tvChatMessage = (TextView) msgView.findViewById(R.id.tvChatMessage);
                                tvChatMessage.setText(chMessage.getString("message"));
                                TextView tvChatDate = (TextView) msgView.findViewById(R.id.tvChatDate);
                                tvChatDate.setText(Utils.formatDateTime(chMessage.getCreatedAt()));
                                final ParseObject message = chMessage;
                                msgView.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        copyToClipboard(message.getString("message"));
                                        Toast.makeText(ChatActivity.this, getString(R.string.msg_message_copied),
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                });
                                messagesLayout.addView(msgView);
                            }
                            if (chMessage.getParseUser("userReceiver").getObjectId()
                                    .equals(currentUser.getObjectId())) {
                                View msgView = getLayoutInflater().inflate(R.layout.chat_message_in_layout, null);
                                TextView tvChatMessage = (TextView) msgView.findViewById(R.id.tvChatMessage);
                                tvChatMessage.setText(chMessage.getString("message"));
                                TextView tvChatDate = (TextView) msgView.findViewById(R.id.tvChatDate);
                                tvChatDate.setText(Utils.formatDateTime(chMessage.getCreatedAt()));
                                final ParseObject message = chMessage;
                                msgView.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        copyToClipboard(message.getString("message"));
                                        Toast.makeText(ChatActivity.this, getString(R.string.msg_message_copied),
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                });
                                messagesLayout.addView(msgView);
                                if(!chMessage.getBoolean("viewed")){
                                    chMessage.put("viewed", true);
                                    chMessage.saveInBackground();
                                }
                            }
                        }

                        scrollToBottom();
                        // refreshing is cleared on both branches, so an empty or failed poll does
                        // not block later ones.
                        refreshing = false;
                    } else {
                        refreshing = false;
                    }
                }
            });
        }
    }

    /**
     * Delays the scroll by 200 ms, so views just added have been laid out and fullScroll reaches
     * the real bottom.
     */
    private void scrollToBottom(){
        messagesScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                messagesScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 200);
    }

    /**
     * Puts the text on the system clipboard as plain text, labelled with the app name.
     */
    private void copyToClipboard(String text){
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.app_name), text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Stops polling and clears activeUserId whenever the screen leaves view. onRestart sets both
     * again.
     */
    @Override
    public void onStop(){
        super.onStop();
        refreshHandler.removeCallbacks(refreshRunnable);
        ChatActivity.activeUserId = null;
    }

    @Override
    public void onRestart(){
        super.onRestart();
        // Without the other user the screen never loaded, and there is nothing to poll.
        if (otherUser != null) {
            ChatActivity.activeUserId = otherUser.getObjectId();
            refreshHandler.postDelayed(refreshRunnable, 1000 * 5);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // When a hardware keyboard becomes available, scrolls so the newest messages stay visible.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
            scrollToBottom();
    }

    @Override
    public void onBackPressed() {
        // If this chat is the only activity in its task, back opens StartActivity instead of
        // leaving the app.
        if (this.isTaskRoot()) {
            startActivity(new Intent(this, StartActivity.class));
            finish();
        } else super.onBackPressed();
    }
}
