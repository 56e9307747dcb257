/*
 * Searches active posts whose title contains the query and lists them, newest first, as inflated
 * summary rows inside a linear layout. The query arrives as the "tabs_data" argument that
 * SearchPagerAdapter sets; onCreateView stores it, and loadPosts uses it once onActivityCreated
 * calls it after the view exists. The result callback clears the list and rebuilds it, or shows an
 * error dialog or a no-results line instead. Rows for two particular categories also open a detail
 * screen when tapped.
 */
package com.dalvivex.search.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvivex.R;
import com.dalvivex.data.keys.ParseColumns.CityFields;
import com.dalvivex.data.keys.ParseColumns.ParseClassNames;
import com.dalvivex.data.keys.ParseColumns.PostFields;
import com.dalvivex.data.keys.ParseColumns.PostOfferFields;
import com.dalvivex.data.keys.ParseColumns.UserFields;
import com.dalvivex.post.PostOfferDetailActivity;
import com.dalvivex.post.PostStateDetailActivity;
import com.dalvivex.util.dialog.Constants;
import com.dalvivex.util.dialog.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;
import java.util.regex.Pattern;

public class PostResultFragment extends Fragment {

    private LinearLayout resultsLayout;
    private String query;
    /**
     * Kept from onCreateView so the result callback can inflate rows after that method has
     * returned.
     */
    private LayoutInflater inflater;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tab_fragment_post_result, container, false);

        this.inflater = inflater;
        resultsLayout = (LinearLayout) rootView.findViewById(R.id.llSearchResults);

        // Needs the arguments bundle that SearchPagerAdapter attaches to every fragment it
        // creates.
        query = getArguments().getString("tabs_data");

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading here rather than in onCreateView relies on resultsLayout and inflater already
        // being set.
        loadPosts();
    }

    public void loadPosts() {
        // Create query
        ParseQuery<ParseObject> postsQuery = new ParseQuery<ParseObject>(ParseClassNames.Post.getJsonName());
        // Including the user and city pointers fetches those objects with each post, so the offer
        // branch below can read their names without another request.
        postsQuery.include(PostFields.user.getJsonName());
        postsQuery.include(PostFields.city.getJsonName());
        // The query is matched as literal text, case-insensitively, anywhere in the title. For
        // example, "zel" matches "The Legend of Zelda", and "(Switch)" matches only those brackets.
        postsQuery.whereMatches("title", Pattern.quote(query), "i");
        postsQuery.whereEqualTo(PostOfferFields.active.getJsonName(), true);
        // Rows are appended in this order, so the newest post appears at the top of the list.
        postsQuery.orderByDescending(PostFields.postDate.getJsonName());
        postsQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> objects, ParseException e) {
                // A fragment the user has left has no screen to show the answer on.
                if (!isAdded()) {
                    return;
                }
                if (e != null) {
                    Utils.createDialog(getActivity(), getString(R.string.msg_gen_error),
                                       getString(R.string.app_name), getString(R.string.ok),
                                       Utils.dismissListener(), true).show();
                } else {
                    // Clearing first means each call to loadPosts replaces the list instead of
                    // adding to it.
                    resultsLayout.removeAllViews();
                    if (objects != null && !objects.isEmpty()) {
                        for (final ParseObject post : objects) {
                            // With no parent given, the layout parameters on the row's XML root
                            // are not applied when it is inflated.
                            final View postView = inflater.inflate(R.layout.post_resume_layout, null);
                            resultsLayout.addView(postView);
                            TextView tvPostResumeTitle = (TextView) postView.findViewById(R.id.tvPostResumeTitle);
                            TextView tvPostResumeDate = (TextView) postView.findViewById(R.id.tvPostResumeDate);
                            TextView tvPostResumeState = (TextView) postView.findViewById(R.id.tvPostResumeState);
                            ImageView imvPostResumePic = (ImageView) postView.findViewById(R.id.imvPostResumePic);
                            tvPostResumeTitle.setText(post.getString("title"));
                            tvPostResumeDate.setText(Utils
                                    .formatDateTime(post.getDate("post_date")));
                            // The uppercased ended label is shown only for a post whose active
                            // flag is false; otherwise the label keeps the visibility set in the
                            // layout.
                            if (!post.getBoolean("active")) {
                                tvPostResumeState.setVisibility(View.VISIBLE);
                                tvPostResumeState.setText(getString(R.string.ended).toUpperCase());
                            }

                            // For a post whose category has this object id, the date line is
                            // replaced by the poster's name and city joined by " - ", giving "name
                            // - city", and tapping the row opens the offer detail screen.
                            if (post.getParseObject("category").getObjectId()
                                    .equals("cdX1CGy08t")) {
                                ParseObject offeringUser = post.getParseObject(PostFields.user.getJsonName());
                                ParseObject offeringCity = post.getParseObject(PostFields.city.getJsonName());
                                tvPostResumeDate.setText(offeringUser
                                        .getString(UserFields.name.getJsonName()).concat(" - ")
                                        .concat(offeringCity.getString(CityFields.name.getJsonName())));
                                postView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent postOfferDetailActivityIntent = new Intent(getActivity(), PostOfferDetailActivity.class);
                                        // The detail screen gets the id of the linked offer
                                        // object, not the post's own id.
                                        postOfferDetailActivityIntent.putExtra(Constants.postIdKey, post
                                                .getParseObject(PostFields.postOffer.getJsonName()).getObjectId());
                                        startActivity(postOfferDetailActivityIntent);
                                    }
                                });
                            }

                            // A post whose category has this other id gets the grey state icon and
                            // opens the state detail screen with the linked state object's id;
                            // posts in neither category get no click action.
                            if (post.getParseObject("category").getObjectId()
                                    .equals("XbUOtGumis")) {
                                imvPostResumePic.setImageDrawable(getResources()
                                                                          .getDrawable(R.drawable.ic_state_grey));
                                postView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent postStateDetailActivityIntent = new Intent(getActivity(), PostStateDetailActivity.class);
                                        postStateDetailActivityIntent.putExtra(Constants.postIdKey, post
                                                .getParseObject(PostFields.postState.getJsonName()).getObjectId());
                                        startActivity(postStateDetailActivityIntent);
                                    }
                                });
                            }
                        }
                    } else {

                        // Shown in place of rows when the query succeeds but returns no posts.
                        TextView noResultsTextView = Utils.createMediumTextView(getActivity());
                        noResultsTextView.setText(getString(R.string.msg_no_results_search_found));
                        resultsLayout.addView(noResultsTextView);
                    }
                }
            }
        });
    }

}
