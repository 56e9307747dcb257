/*
 * Shows the users followed by the account given in the "usr_id" intent extra, with "user_name" in
 * the title, as one tappable row per UserFollow record that opens the followed user's profile.
 * onCreate turns the id into a ParseUser that carries only its object id, then calls
 * loadFollowing. That query's callback clears the container and builds a row per record, with each
 * city name filled in later by its own background fetch. The up button in the action bar is routed
 * to onBackPressed.
 */
package com.dalvivex.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvivex.R;
import com.dalvivex.data.keys.ParseColumns.BaseObjectFields;
import com.dalvivex.data.keys.ParseColumns.ParseClassNames;
import com.dalvivex.data.keys.ParseColumns.UserFields;
import com.dalvivex.data.keys.ParseColumns.UserFollowFields;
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
 * This class represents the screen with users that a given user in following
 */
public class ListUserFollowingActivity extends AppCompatActivity {

    /**
     * Only the object id is set, which lets the query match the pointer without loading the
     * account itself.
     */
    private ParseUser user;
    private LinearLayout followingList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_user_following);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        followingList = (LinearLayout)findViewById(R.id.llListFollowing);
        String userId = getIntent().getStringExtra("usr_id");
        String userName = getIntent().getStringExtra("user_name");
        // The user_name extra follows the following label and " - "; the id goes into the user
        // built below.
        setTitle(getString(R.string.following).concat(" - ").concat(userName));
        user = new ParseUser();
        user.setObjectId(userId);
        loadFollowing();
    }

    /**
     * Loads users that given user is following from server
     */
    private void loadFollowing(){

        // The mirror of the followers screen: rows where this user is userFollower, with the
        // followed user included.
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(ParseClassNames.UserFollow.getJsonName());
        query.include(UserFollowFields.userFollowing.getJsonName());
        query.whereEqualTo(UserFollowFields.userFollower.getJsonName(), user);
        // Newest follows first; rows are appended with addView in that order, so the most recently
        // followed user is at the top.
        query.orderByDescending(BaseObjectFields.createdAt.getJsonName());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // No return here: the list branch below runs on its own and relies only on the
                // null check.
                if(e != null){
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    };
                    Utils.createDialog(ListUserFollowingActivity.this, getString(R.string.msg_gen_error), getString(R
                                    .string.app_name), getString(R.string.ok), listener, false)
                            .show();
                }
                if(list != null){
                    if(list.isEmpty()){
                        TextView noFollowingMessage = Utils.createMediumTextView(ListUserFollowingActivity.this);
                        noFollowingMessage.setText(getString(R.string.msg_no_following));
                        followingList.removeAllViews();
                        followingList.addView(noFollowingMessage);
                    } else {
                        followingList.removeAllViews();
                        // Gravity switches to top only once rows exist; the empty message keeps
                        // whatever gravity the layout gives the container.
                        followingList.setGravity(Gravity.TOP);
                        for(final ParseObject follow: list){
                            // Each row gets its own try, so a failure for one followed user moves
                            // on to the next instead of ending the loop.
                            try {
                                final ParseObject following = follow.getParseObject(UserFollowFields.userFollowing.getJsonName());
                                View userResumeView = getLayoutInflater().inflate(R.layout.user_resume_layout, null);
                                final TextView followingInfo = (TextView)userResumeView.findViewById(R.id.tvUserResumeData);
                                ParseObject followingCity = following.getParseObject(UserFields.city.getJsonName());
                                // Fetched only if the city's data is missing; the object is filled
                                // in place, so the callback reads the name back through the
                                // followed user.
                                followingCity.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject city, ParseException e) {
                                        // A failed fetch leaves the city unread, and the row without it.
                                        if (e == null) {
                                            followingInfo.setText(following.getParseObject("city").getString("name"));
                                        }
                                    }
                                });
                                // The row is attached before its picture, name and click handler
                                // are set: an exception before this line (for example no city)
                                // drops the row, while one after it leaves the row visible but
                                // partly filled.
                                followingList.addView(userResumeView);
                                final ImageView followingPic = (ImageView)userResumeView.findViewById(R.id.imvUserResumePic);
                                final TextView followingName = (TextView)userResumeView.findViewById(R.id.tvUserResumeName);
                                ImageLoadTask imageLoadTask = new ImageLoadTask(followingPic, false);
                                // The thumbnail URL goes to a background task that was given this
                                // row's image view.
                                imageLoadTask.execute(following.getParseFile("profile_pic_thumb").getUrl());
                                followingName.setText(following.getString("name"));
                                userResumeView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i = new Intent(ListUserFollowingActivity.this, UserProfileActivity.class);
                                        // The tapped user's object id goes under "usr_id", the
                                        // same key this screen itself reads.
                                        i.putExtra("usr_id", following.getObjectId());
                                        startActivity(i);
                                    }
                                });
                            } catch (Exception ex){
                                continue;
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Home is treated as back, and the superclass still receives the item and supplies the
        // return value.
        if(id == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
