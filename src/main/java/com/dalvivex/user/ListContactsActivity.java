/*
 * Lists the accounts the signed-in user follows, one inflated row per UserFollow record, and each
 * row opens that user's profile when tapped. onCreate binds the container and calls loadContacts.
 * Its query callback clears the container and fills it, while each row's picture and city name
 * arrive through separate background work. Row text is built in two stages: the follow date is set
 * first, and the city name is prepended once its fetch completes.
 */
package com.dalvivex.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvivex.R;
import com.dalvivex.util.dialog.Utils;
import com.dalvivex.util.link.ImageLoadTask;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * This class represents de screen with the users one is following
 */
public class ListContactsActivity extends AppCompatActivity {

    private LinearLayout contactsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_contacts);
        setTitle(getString(R.string.following));
        contactsList = (LinearLayout)findViewById(R.id.llContactsList);
        loadContacts();
    }

    /**
     * Loads contacts from the server and adds them to screen
     */
    private void loadContacts(){
        // Rows where the current user is the follower; include pulls the followed user's data into
        // the same response, so name and picture file can be read without another request.
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("UserFollow");
        query.whereEqualTo("userFollower", ParseUser.getCurrentUser());
        query.include("userFollowing");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if(e != null){
                    Utils.createDialog(ListContactsActivity.this, getString(R.string.msg_gen_error),
                            getString(R.string.app_name), getString(R.string.ok), Utils.dismissListener(),
                            true).show();
                } else {
                    // Cleared before filling so neither the empty message nor earlier rows remain
                    // beside the new content.
                    contactsList.removeAllViews();
                    if(list == null || list.isEmpty()){
                        TextView tvNoContacts = Utils.createMediumTextView(ListContactsActivity.this);
                        tvNoContacts.setText(getString(R.string.msg_no_contacts));
                        contactsList.addView(tvNoContacts);
                    } else {
                        for(final ParseObject contact: list){
                            final ParseObject parseUser = contact.getParseObject("userFollowing");
                            View resumeContactView = getLayoutInflater().inflate(R.layout.user_resume_layout, null);
                            // Inserting each row at index 0 reverses the query order: follows
                            // returned newest first as A, B, C end up shown as C, B, A from top to
                            // bottom.
                            contactsList.addView(resumeContactView, 0);
                            final  ImageView contactPic = (ImageView)resumeContactView.findViewById(R.id.imvUserResumePic);
                            final TextView contactName = (TextView)resumeContactView.findViewById(R.id.tvUserResumeName);
                            final TextView contactInfo = (TextView)resumeContactView.findViewById(R.id.tvUserResumeData);
                            final ImageLoadTask imageLoadTask = new ImageLoadTask(contactPic, false);
                            // The thumbnail URL is handed to a background task that was given this
                            // row's image view.
                            imageLoadTask.execute(parseUser.getParseFile("profile_pic_thumb").getUrl());
                            contactName.setText(parseUser.getString("name"));
                            // The text is the following_since string, a space, then the follow
                            // record's creation date as formatted by Utils.
                            contactInfo.setText(getString(R.string.following_since).concat(" ").concat(Utils.formatDate
                                    (contact.getCreatedAt())));
                            final ParseObject parseCity = parseUser.getParseObject("city");
                            // The city pointer may hold only an id; fetchIfNeededInBackground goes
                            // to the server only when its data is not already present.
                            parseCity.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject parseObject, ParseException e) {
                                    if(e == null){
                                        // Prepends to whatever the view shows when the fetch
                                        // returns, giving "city - following since date"; a failed
                                        // fetch leaves the date text alone.
                                        contactInfo.setText(parseObject.getString("name").concat(" - ").concat(contactInfo
                                                .getText().toString()));
                                    }
                                }
                            });
                            resumeContactView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(ListContactsActivity.this, UserProfileActivity.class);
                                    // The followed user's object id goes under "usr_id", the key
                                    // the profile screen is launched with from the other user
                                    // lists as well.
                                    i.putExtra("usr_id", parseUser.getObjectId());
                                    startActivity(i);
                                }
                            });
                        }
                    }
                }
            }
        });
    }
}
