/*
 * Lists the chats the current user takes part in, most recently active first, one row per chat,
 * each opening ChatActivity for the other participant. loadChats runs from both onCreate and
 * onResume; onResume first replaces the list with a spinner. Each successful answer clears the
 * list before adding rows, so the latest answer decides what is shown. Every row then starts two
 * background queries of its own: one for the chat's newest message and one for the current user's
 * unread messages in it.
 */
package com.dalvivex.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvivex.R;
import com.dalvivex.util.dialog.Utils;
import com.dalvivex.util.link.ImageLoadTask;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ListUserChatsActivity extends AppCompatActivity{

    private LinearLayout chatListLayout;

    private ParseUser currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_user_chats);

        setTitle(getString(R.string.my_chats));

        chatListLayout = (LinearLayout) findViewById(R.id.llListUserChats);

        currentUser = ParseUser.getCurrentUser();

        loadChats();
    }

    /**
     * whereContainedIn on the users array matches any Chat whose array includes the current user.
     * ChatActivity stamps lastMessageDate on every sent message, so recently active chats come
     * first.
     */
    private void loadChats(){
        List<ParseUser> lst = new ArrayList<>();
        lst.add(currentUser);
        ParseQuery<ParseObject> query = new ParseQuery<>("Chat");
        query.whereContainedIn("users", lst);
        query.orderByDescending("lastMessageDate");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if(e != null){
                    Utils.createDialog(ListUserChatsActivity.this, getString(R.string.msg_gen_error),
                            getString(R.string.app_name), getString(R.string.ok),
                            Utils.dismissListener(), true).show();
                }else {
                    // Clearing here removes the spinner that onResume added and any rows from an
                    // earlier load.
                    chatListLayout.removeAllViews();

                    if (objects != null && !objects.isEmpty()) {

                        for (ParseObject chat : objects) {
                            // find the other participant of the chat
                            List<ParseUser> lstUsers = chat.getList("users");
                            ParseUser chatUser = null;
                            // The first member whose id differs from the current user's is taken
                            // as the other participant.
                            for(ParseUser u : lstUsers){
                                if(!u.getObjectId().equals(currentUser.getObjectId())){
                                    chatUser = u;
                                    break;
                                }
                            }

                            try {
                                // Fetches the user's fields if the pointer holds only an id, and
                                // this call blocks. A failure shows one dialog, and return ends
                                // the loop, so later rows are not built.
                                chatUser.fetchIfNeeded();
                            } catch (ParseException exc) {
                                Utils.createDialog(ListUserChatsActivity.this, getString(R.string.msg_gen_error),
                                        getString(R.string.app_name), getString(R.string.ok),
                                        Utils.dismissListener(), true).show();
                                return;
                            }

                            View chatListView = getLayoutInflater().inflate(R.layout.user_chat_resume_layout, null);
                            // The row is added before it is filled, so it appears at once; its
                            // message and unread texts are set later by the callbacks below.
                            chatListLayout.addView(chatListView);

                            ImageView imvChatResumeUserPic = (ImageView) chatListView.findViewById(R.id.imvChatResumeUserPic);
                            TextView tvChatResumeUserName = (TextView) chatListView.findViewById(R.id.tvChatResumeUserName);
                            final TextView tvChatResumeMessage = (TextView) chatListView.findViewById(R.id.tvChatResumeMessage);
                            tvChatResumeMessage.setText(getString(R.string.loading));
                            final TextView tvChatResumeInfo = (TextView) chatListView.findViewById(R.id.tvChatResumeInfo);

                            ImageLoadTask imgTask = new ImageLoadTask(imvChatResumeUserPic, false);
                            // A user without a thumbnail keeps the row's default picture.
                            final String thumbUrl = chatUser.getParseFile("profile_pic_thumb") != null
                                    ? chatUser.getParseFile("profile_pic_thumb").getUrl() : null;
                            imgTask.execute(thumbUrl);

                            tvChatResumeUserName.setText(chatUser.getString("name"));

                            final ParseUser fChatUser = chatUser;
                            chatListView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // These extras are the ones ChatActivity reads in onCreate.
                                    Intent i = new Intent().setClass(ListUserChatsActivity.this, ChatActivity.class);
                                    i.putExtra("usr_id", fChatUser.getObjectId());
                                    i.putExtra("user_name", fChatUser.getString("name"));
                                    i.putExtra("user_img_url", thumbUrl);
                                    startActivity(i);
                                }
                            });

                            // The row shows the loading text until this query for the chat's
                            // newest message returns. A failed query leaves the loading text in
                            // place, and a chat without messages says so.
                            ParseQuery<ParseObject> query = new ParseQuery<>("ChatMessage");
                            query.whereEqualTo("chat", chat);
                            query.orderByDescending("createdAt");
                            query.setLimit(1);
                            query.findInBackground(new FindCallback<ParseObject>() {
                                @Override
                                public void done(List<ParseObject> objects, ParseException e) {
                                    if(e == null && objects.isEmpty()){
                                        tvChatResumeMessage.setText(getString(R.string.msg_no_messages));
                                    } else if(e == null){
                                        ParseObject o = objects.get(0);
                                        tvChatResumeMessage.setText(Utils.createBoldPrefixText(o.getString("message"),
                                                Utils.formatDate(o.getCreatedAt())));
                                    }
                                }
                            });

                            // Fetches messages in this chat sent to the current user that are
                            // still unread. ChatActivity sets viewed to true when it draws them,
                            // so opening the chat lowers this count on the next load. For example,
                            // 3 matches fill the label with the string formatted with "3".
                            ParseQuery<ParseObject> qNews = new ParseQuery<>("ChatMessage");
                            qNews.whereEqualTo("chat", chat);
                            qNews.whereEqualTo("userReceiver", currentUser);
                            qNews.orderByDescending("createdAt");
                            qNews.whereEqualTo("viewed", false);
                            qNews.findInBackground(new FindCallback<ParseObject>() {
                                @Override
                                public void done(List<ParseObject> objects, ParseException e) {
                                    if(e == null) {
                                        // The label is filled and shown for one or more unread
                                        // messages. With none, it keeps its inflated state.
                                        if (objects.size() > 0) {
                                            tvChatResumeInfo.setText(getString(R.string.msg_new_messages,
                                                    "" + objects.size()));
                                            tvChatResumeInfo.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                        }
                    }else{
                        // With no chats, a single message text replaces the list.
                        TextView noChats = Utils.createMediumTextView(ListUserChatsActivity.this);
                        noChats.setText(getString(R.string.msg_no_chats));
                        chatListLayout.addView(noChats);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        chatListLayout.removeAllViews();
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        chatListLayout.addView(progress);

        loadChats();
    }
}
