/*
 * Shows the current user's posts, fetched from the Parse "post" class, as a vertical list of
 * summary rows, with an action-bar spinner that narrows the list by post type. onCreate builds the
 * spinner and the container, then loads. onResume clears the container, shows a small progress bar
 * and loads again. Picking a different spinner entry sets categoryId through applyFilter and
 * reloads. loadPosts runs the query in the background and, in its callback, fills the container
 * with either an empty-state layout offering a button to create an offer, or one row per post
 * whose click target depends on its category objectId.
 */
package com.dalvivex.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvivex.R;
import com.dalvivex.data.keys.ParseColumns;
import com.dalvivex.post.PostOfferActivity;
import com.dalvivex.post.PostOfferDetailActivity;
import com.dalvivex.post.PostStateDetailActivity;
import com.dalvivex.util.dialog.Constants;
import com.dalvivex.util.dialog.Utils;
import com.dalvivex.util.filter.PostType;
import com.dalvivex.util.spinner.SpinnerItem;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ListUserPostsActivity extends AppCompatActivity {

    /**
     * Currently selected post type; starts as ALL, so the spinner's first selection callback
     * reloads only if its entry has a different id.
     */
    private PostType filter = PostType.ALL;

    /**
     * objectId of the category loadPosts restricts to; null means no category constraint. Only
     * applyFilter sets it.
     */
    private String categoryId = null;

    /**
     * Assigned in onCreate before any load; each successful load clears it in the callback before
     * refilling.
     */
    private LinearLayout postsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_user_posts);


        setTitle(getString(R.string.posts));
        // Setting DISPLAY_SHOW_CUSTOM as the only option hides the title and home views and shows
        // the custom layout, which holds the filter spinner looked up below.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.action_bar_list_user_posts_layout);

        final Spinner spinner = (Spinner) getSupportActionBar().getCustomView().findViewById(R.id.spinnerPostsType);
        List<SpinnerItem> spinnerItems = new ArrayList<>();

        // One entry per PostType constant, in enum declaration order, carrying the label, the id
        // as a string and the PostType itself as the value.
        for (PostType pt : PostType.values()) {
            spinnerItems.add(new SpinnerItem(
                    getString(pt.getLabelRes()), pt.getId().toString(), pt));
        }

        ArrayAdapter<SpinnerItem> filterSpinnerAdapter = new ArrayAdapter<>(this,
                R.layout.spinner_news_type, spinnerItems.toArray(new SpinnerItem[spinnerItems.size()]));

        spinner.setAdapter(filterSpinnerAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Reads the selection from the spinner rather than from the position. For example,
                // with filter ALL and STATES chosen, the ids differ, so filter becomes STATES and
                // applyFilter reloads; choosing STATES again does nothing.
                PostType selected = (PostType) ((SpinnerItem) spinner.getSelectedItem()).getValue();

                if (!selected.getId().equals(filter.getId())) {
                    filter = selected;
                    applyFilter();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // onResume follows onCreate in the lifecycle and starts its own load as well.
        postsContainer = (LinearLayout) findViewById(R.id.llListUserPosts);

        loadPosts();
    }


    /**
     * Builds a query for the logged-in user's posts, optionally limited to one category, newest
     * post_date first. It includes the linked offer object so rows can read its item list without
     * another fetch. Results arrive asynchronously, and each call rebuilds the container when it
     * completes.
     */
    private void loadPosts() {


        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("post");

        query.whereEqualTo("user", ParseUser.getCurrentUser());

        if (categoryId != null) {
            // An unsaved ParseObject with only the objectId set serves as a pointer value for the
            // equality match on the category field.
            ParseObject category = new ParseObject(ParseColumns.ParseClassNames.PostCategory.getJsonName());
            category.setObjectId(categoryId);

            query.whereEqualTo(ParseColumns.PostFields.category.getJsonName(), category);
        }

        query.include(ParseColumns.PostFields.postOffer.getJsonName());

        query.orderByDescending("post_date");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> posts, ParseException e) {

                // On failure the container keeps its current contents, such as onResume's progress
                // bar, and a dismissible dialog is shown.
                if (e != null) {
                    Utils.createDialog(ListUserPostsActivity.this,
                            getString(R.string.msg_gen_error),
                            getString(R.string.app_name),
                            getString(R.string.ok),
                            Utils.dismissListener(),
                            true
                    ).show();
                } else {

                    // Clearing inside the callback removes the progress bar and any rows from an
                    // earlier load.
                    postsContainer.removeAllViews();

                    if (posts == null || posts.isEmpty()) {

                        // Inflating with postsContainer as the root attaches the layout and
                        // returns the root itself, so the button lookup searches the whole
                        // container.
                        LinearLayout noPostsContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.no_posts_make_post_layout, postsContainer);
                        Button btnPost = (Button) noPostsContainer.findViewById(R.id.btnNoPostMakePostLayPost);

                        btnPost.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent intentPostOffer = new Intent()
                                        .setClass(ListUserPostsActivity.this,
                                                PostOfferActivity.class);

                                ListUserPostsActivity.this.startActivity(intentPostOffer);
                            }
                        });


                    } else {

                        for (final ParseObject post : posts) {


                            // Inflated with no parent and then added, so the row's own root layout
                            // params are not applied and the container's defaults are used.
                            View postResume = getLayoutInflater().
                                    inflate(R.layout.post_resume_layout, null);

                            postsContainer.addView(postResume);

                            TextView tvTitle = (TextView) postResume.
                                    findViewById(R.id.tvPostResumeTitle);

                            TextView tvDate = (TextView) postResume.
                                    findViewById(R.id.tvPostResumeDate);

                            final TextView tvPostState = (TextView) postResume.
                                    findViewById(R.id.tvPostResumeState);

                            ImageView imvIcon = (ImageView) postResume.
                                    findViewById(R.id.imvPostResumePic);

                            tvTitle.setText(post.getString("title"));
                            tvDate.setText(Utils.formatDateTime(post.getDate("post_date")));

                            // Inactive posts show an upper-cased "ended" label; an offer row
                            // replaces it with an item count only when the post is active.
                            boolean isActive = post.getBoolean("active");

                            if (!isActive) {
                                tvPostState.setVisibility(View.VISIBLE);
                                tvPostState.setText(getString(R.string.ended).toUpperCase());
                            }

                            // objectId of the offer post category
                            if (post.getParseObject("category").getObjectId()
                                    .equals("cdX1CGy08t")) {

                                // The offer category uses the same literal that applyFilter sets
                                // for OFFERS. Its state label is always shown, and the row opens
                                // PostOfferDetailActivity with the included offer's objectId.
                                tvPostState.setVisibility(View.VISIBLE);

                                final ParseObject postOffer = post.getParseObject(ParseColumns.PostFields.postOffer.getJsonName());

                                postResume.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(ListUserPostsActivity.this, PostOfferDetailActivity.class);
                                        intent.putExtra(Constants.postIdKey, postOffer.getObjectId());
                                        startActivity(intent);
                                    }
                                });

                                // Example: an active offer whose items list holds 3 entries shows
                                // the number_items_in_post string formatted with 3 and
                                // upper-cased. An inactive one keeps the ENDED text.
                                if (isActive) {
                                    String numberItems =
                                            getString(R.string.number_items_in_post,
                                                    postOffer.getList(ParseColumns.PostOfferFields.itemsOffer.getJsonName()).size())
                                                    .toUpperCase();

                                    tvPostState.setText(numberItems);
                                }
                            }

                            // objectId of the state post category
                            if (post.getParseObject("category").getObjectId()
                                    .equals("XbUOtGumis")) {

                                // State-category rows get the grey state icon. The click opens
                                // PostStateDetailActivity with the post's linked state objectId,
                                // which is read when the row is tapped rather than when it is
                                // bound.
                                imvIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_state_grey));


                                postResume.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(ListUserPostsActivity.this, PostStateDetailActivity.class);
                                        intent.putExtra(Constants.postIdKey, post.getParseObject(ParseColumns.PostFields.postState.getJsonName()).getObjectId());
                                        startActivity(intent);
                                    }
                                });
                            }

                        }
                    }
                }
            }
        });


    }

    /**
     * Maps the filter to a category id and reloads. The two literals match those compared during
     * row binding, so rows in a filtered list get the click behaviour of their category. A
     * constant not listed leaves categoryId and the list unchanged.
     */
    private void applyFilter() {
        switch (filter) {
            case OFFERS:
                this.categoryId = "cdX1CGy08t";
                loadPosts();
                break;
            case STATES:
                this.categoryId = "XbUOtGumis";
                loadPosts();
                break;
            case ALL:
                this.categoryId = null;
                loadPosts();
                break;
            default:
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Replaces the list with a small indeterminate progress bar until the query callback
        // clears it. Reloading here refreshes the list whenever the activity returns to the
        // foreground, for example from the post creation or detail screens.
        postsContainer.removeAllViews();
        ProgressBar progress = new ProgressBar(ListUserPostsActivity.this,
                null, android.R.attr.progressBarStyleSmall);

        postsContainer.addView(progress);

        loadPosts();
    }
}
