/*
 * Loads a single PostState by the object id in the launching intent and renders it with the shared
 * post-state view builder. A missing result or a query error both show a dialog whose OK finishes
 * the activity.
 */
package com.dalvivex.post;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.dalvivex.R;
import com.dalvivex.data.keys.ParseColumns;
import com.dalvivex.util.dialog.Constants;
import com.dalvivex.util.dialog.Utils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

/**
 * Shows one PostState, looked up by the id passed under Constants.postIdKey.
 */
public class PostStateDetailActivity extends AppCompatActivity {

    private LinearLayout detailLayout;
    /**
     * Id read from the intent. The query below matches on it.
     */
    private String postStateId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_state_detail);
        setTitle(R.string.title_activity_post_state_detail);
        detailLayout = (LinearLayout) findViewById(R.id.llPostStateDetail);
        postStateId = getIntent().getStringExtra(Constants.postIdKey);

        // Shared by both failure dialogs, so acknowledging either one closes the screen.
        DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

        ParseQuery query = new ParseQuery(ParseColumns.ParseClassNames.PostState.getJsonName());
        query.whereEqualTo(ParseColumns.BaseObjectFields.objectId.getJsonName(), postStateId);
        // Including the user returns the author object with its fields, which the view builder
        // receives below.
        query.include(ParseColumns.PostNewFields.user.getJsonName());
        try {
            // find() runs the query on the calling thread, so onCreate waits for the result before
            // the view is built.
            List<ParseObject> states = query.find();
            if (states == null || states.isEmpty()) {
                Utils.createDialog(this, getString(R.string.msg_post_state_not_found),
                        getString(R.string.app_name),
                        getString(R.string.ok), finishListener, false).show();
            } else {
                // Matching on objectId gives at most one row, so the first is the post state.
                ParseObject state = states.get(0);
                ParseObject user = state.getParseObject(ParseColumns.PostNewFields.user.getJsonName());
                Utils.createPostStateView(this, getLayoutInflater(), detailLayout, state, user, null, true, true);
            }
        } catch (ParseException e) {
            Utils.createDialog(this, getString(R.string.msg_post_state_not_found),
                    getString(R.string.app_name),
                    getString(R.string.ok), finishListener, false).show();
        }


    }


}
