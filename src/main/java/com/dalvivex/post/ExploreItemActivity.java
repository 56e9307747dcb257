/*
 * Shows the active Post rows for the console whose objectId arrives in the intent, as inflated
 * summary rows in a vertical layout. One background query fetches them, and its callback clears
 * the layout. The callback then shows an error dialog, a no-posts message, or one row per post.
 * Rows of the offer and state categories get a click that opens the matching detail screen with
 * the linked post's objectId. Rows of other categories are shown but do nothing when tapped.
 */
package com.dalvivex.post;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvivex.R;
import com.dalvivex.data.keys.ParseColumns.ParseClassNames;
import com.dalvivex.data.keys.ParseColumns.PostFields;
import com.dalvivex.util.dialog.Constants;
import com.dalvivex.util.dialog.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

/**
 * Lists the active posts tagged with one console (the Constants.consoleIdKey extra), newest first.
 */
public class ExploreItemActivity extends AppCompatActivity {

    private LinearLayout postsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore_item);
        setTitle(getString(R.string.posts));
        postsLayout = (LinearLayout) findViewById(R.id.llExploreItemPosts);

        // Only a pointer with the objectId is built; nothing about the console is fetched.
        ParseObject console = ParseObject.createWithoutData(ParseClassNames.Console.getJsonName(),
                getIntent().getStringExtra(Constants.consoleIdKey));
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(ParseClassNames.Post.getJsonName());
        // Equality on an array column matches the posts whose consoles list holds this console.
        query.whereEqualTo(PostFields.consoles.getJsonName(), console);
        query.whereEqualTo(PostFields.active.getJsonName(), true);
        // Posts are sorted by postDate, newest first.
        query.orderByDescending(PostFields.postDate.getJsonName());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> posts, ParseException e) {
                // Also removes the progress bar the layout starts with.
                postsLayout.removeAllViews();
                if (e != null) {
                    Utils.createDialog(ExploreItemActivity.this, getString(R.string.msg_gen_error),
                            getString(R.string.app_name), getString(R.string.ok), Utils.dismissListener(), true)
                            .show();
                } else if (posts == null || posts.isEmpty()) {
                    TextView noPostsText = Utils.createMediumTextView(ExploreItemActivity.this);
                    noPostsText.setText(getString(R.string.msg_no_posts));
                    postsLayout.addView(noPostsText);
                } else {
                    for (final ParseObject post : posts) {
                        // The row is inflated with no parent and then added to the layout, which
                        // gives it default layout params.
                        View postResume = getLayoutInflater().inflate(R.layout.post_resume_layout, null);
                        postsLayout.addView(postResume);
                        TextView title = (TextView) postResume.findViewById(R.id.tvPostResumeTitle);
                        title.setText(post.getString(PostFields.title.getJsonName()));
                        TextView date = (TextView) postResume.findViewById(R.id.tvPostResumeDate);
                        date.setText(Utils.formatDateTime(post.getDate(PostFields.postDate.getJsonName())));

                        // objectId of the offer post category: opens the offer it points to.
                        if (post.getParseObject(PostFields.category.getJsonName()).getObjectId()
                                .equals("cdX1CGy08t")) {
                            postResume.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(ExploreItemActivity.this, PostOfferDetailActivity.class);
                                    // The linked postOffer pointer is read when the row is tapped,
                                    // not when the row is built.
                                    intent.putExtra(Constants.postIdKey, post
                                            .getParseObject(PostFields.postOffer.getJsonName()).getObjectId());
                                    startActivity(intent);
                                }
                            });
                        }

                        // objectId of the state post category: state icon, opens the state.
                        if (post.getParseObject(PostFields.category.getJsonName()).getObjectId()
                                .equals("XbUOtGumis")) {
                            ImageView icon = (ImageView) postResume.findViewById(R.id.imvPostResumePic);
                            // Only state rows change the icon; offer rows keep the one from
                            // post_resume_layout.
                            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_state_grey));
                            postResume.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(ExploreItemActivity.this, PostStateDetailActivity.class);
                                    intent.putExtra(Constants.postIdKey, post
                                            .getParseObject(PostFields.postState.getJsonName()).getObjectId());
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                }
            }
        });
    }
}
