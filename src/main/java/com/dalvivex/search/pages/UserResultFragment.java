/*
 * Searches for other users whose name contains the query and lists them as rows with picture, name
 * and city, each opening that user's profile when tapped. The query comes from the "tabs_data"
 * argument read in onCreateView, and loadUsers runs from onActivityCreated, once the list layout
 * and inflater are stored. Only users with information filled in, a verified email and an active
 * flag are returned, and the signed-in user is left out. The callback rebuilds the list, or shows
 * an error dialog or a no-profiles line instead.
 */
package com.dalvivex.search.pages;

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
import com.dalvivex.data.keys.ParseColumns.UserFields;
import com.dalvivex.user.UserProfileActivity;
import com.dalvivex.util.dialog.Utils;
import com.dalvivex.util.link.ImageLoadTask;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;
import java.util.regex.Pattern;

public class UserResultFragment extends Fragment {

    private LayoutInflater inflater;
    private LinearLayout resultsLayout;
    private String query;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses the post results layout, which provides the llSearchResults container.
        View rootView = inflater.inflate(R.layout.tab_fragment_post_result, container, false);

        this.inflater = inflater;
        resultsLayout = (LinearLayout) rootView.findViewById(R.id.llSearchResults);

        query = getArguments().getString("tabs_data");

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadUsers();
    }

    public void loadUsers() {
        ParseQuery<ParseUser> findUsersQuery = new ParseQuery<>(ParseUser.class);
        // Case-insensitive literal match anywhere in the name, the same as the posts tab.
        findUsersQuery.whereMatches("name", Pattern.quote(query), "i");
        // Needs a signed-in user, because that user's id is read here to leave them out of the
        // results.
        findUsersQuery.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        findUsersQuery.whereEqualTo(UserFields.informationFilled.getJsonName(), true);
        findUsersQuery.whereEqualTo(UserFields.emailVerified.getJsonName(), true);
        findUsersQuery.whereEqualTo(UserFields.active.getJsonName(), true);
        // Fetches each user's city along with the user, so its name can be read when the rows are
        // built.
        findUsersQuery.include("city");
        // Together with inserting each row at index 0 below, this shows names in ascending order:
        // if results arrive as "Zeta", "Beta", Zeta is added first and then Beta is placed above
        // it.
        findUsersQuery.orderByDescending("name");

        findUsersQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                // A fragment the user has left has no screen to show the answer on.
                if (!isAdded()) {
                    return;
                }
                if (e != null) {
                    Utils.createDialog(getActivity(), getString(R.string.msg_gen_error),
                                       getString(R.string.app_name),
                                       getString(R.string.ok),
                                       Utils.dismissListener(), true).show();
                } else {
                    // Clearing first lets a repeated load replace the rows rather than add to
                    // them.
                    resultsLayout.removeAllViews();
                    if (objects != null && !objects.isEmpty()) {
                        for (final ParseObject user : objects) {
                            View userView = inflater.inflate(R.layout.user_resume_layout, null);
                            // Index 0 puts each new row above the ones added before it, which
                            // reverses the query order on screen.
                            resultsLayout.addView(userView, 0);
                            ImageView imvUserResumePic = (ImageView) userView.findViewById(R.id.imvUserResumePic);
                            TextView tvUserResumeName = (TextView) userView.findViewById(R.id.tvUserResumeName);
                            TextView tvUserResumeData = (TextView) userView.findViewById(R.id.tvUserResumeData);
                            // Loads each thumbnail in the background. A user who saved the profile
                            // without a picture has no "profile_pic_thumb" and keeps the default.
                            if (user.getParseFile("profile_pic_thumb") != null) {
                                new ImageLoadTask(imvUserResumePic, false).execute(user
                                                                                           .getParseFile("profile_pic_thumb")
                                                                                           .getUrl());
                            }
                            tvUserResumeName.setText(user.getString("name"));
                            tvUserResumeData.setText(user
                                                             .getParseObject("city")
                                                             .getString("name"));
                            // Each listener captures its own loop variable, so every row opens the
                            // profile of the user it shows.
                            userView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent userProfileActivityIntent = new Intent(getActivity(), UserProfileActivity.class);
                                    userProfileActivityIntent.putExtra("usr_id", user.getObjectId());
                                    startActivity(userProfileActivityIntent);
                                }
                            });
                        }
                    } else {

                        // Shown alone when the search succeeds but finds no users.
                        TextView noResultsTextView = Utils.createMediumTextView(getActivity());
                        noResultsTextView.setText(getString(R.string.msg_no_profiles_found));
                        resultsLayout.addView(noResultsTextView);
                    }
                }
            }
        });
    }
}
