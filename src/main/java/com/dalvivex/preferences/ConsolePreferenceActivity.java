/*
 * Loads the current user's user_preference row, then all active consoles, and draws one row per
 * console with its thumbnail and a check box. The two queries run one after the other, because
 * each box's checked state comes from the console ids in that row. Saving writes the checked
 * consoles back to the row and only then sets the user's preferences flag. A single progress
 * dialog covers both loading and saving, and showError closes it on any failure.
 */
package com.dalvivex.preferences;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvivex.R;
import com.dalvivex.StartActivity;
import com.dalvivex.data.keys.ParseColumns.GameFields;
import com.dalvivex.data.keys.ParseColumns.ParseClassNames;
import com.dalvivex.data.keys.ParseColumns.UserFields;
import com.dalvivex.util.dialog.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The user picks the consoles the news and the explore bar are about. They are kept in the user's
 * user_preference row {user, console: [console pointers]}. Opened from the drawer ("usr_id" extra)
 * it just closes after saving; during sign-up (no extras) it goes on to StartActivity.
 */
public class ConsolePreferenceActivity extends AppCompatActivity {

    private LinearLayout consolesLayout;
    private ProgressDialog progressDialog;
    /**
     * The user's user_preference row; null until one is found or saved.
     */
    private ParseObject preference;
    /**
     * One per console, each tagged with its console.
     */
    private List<CheckBox> consoleChecks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_console_preference);
        setTitle(getString(R.string.title_console_preference));
        consolesLayout = (LinearLayout) findViewById(R.id.llConsolePreferences);

        Button saveButton = (Button) findViewById(R.id.btnSaveConsolePreference);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePreference();
            }
        });

        // The dialog is shown before the first query. It stays up through both queries and is
        // dismissed once the consoles are drawn or an error appears.
        showProgressDialog(getString(R.string.loading));
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("user_preference");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e != null) {
                    showError();
                } else {
                    // Only the first row is read, as StartActivity and UserFeedActivity do.
                    if (!list.isEmpty()) {
                        preference = list.get(0);
                    }
                    // Consoles are loaded whether or not a row was found; with no row, every box
                    // starts unchecked.
                    loadConsoles();
                }
            }
        });
    }

    /**
     * Active consoles, newest release first, as in StartActivity's explore bar. The consoles in
     * the user's preference start checked.
     */
    private void loadConsoles() {
        // Ids are compared because the pointers in the row and the fetched console rows are
        // separate objects. For example, a stored pointer with id A checks the box of the fetched
        // console with id A.
        final List<String> selectedIds = new ArrayList<>();
        if (preference != null && preference.getList("console") != null) {
            for (ParseObject console : preference.<ParseObject>getList("console")) {
                selectedIds.add(console.getObjectId());
            }
        }
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(ParseClassNames.Console.getJsonName());
        // Inactive consoles are never listed, so a stored inactive console gets no box and is
        // dropped at the next save.
        query.whereEqualTo(GameFields.active.getJsonName(), true);
        query.orderByDescending(GameFields.releaseDate.getJsonName());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> consoles, ParseException e) {
                if (e != null) {
                    showError();
                    return;
                }
                progressDialog.dismiss();
                for (ParseObject console : consoles) {
                    LinearLayout row = new LinearLayout(ConsolePreferenceActivity.this);
                    ImageView thumb = new ImageView(ConsolePreferenceActivity.this);
                    thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    row.addView(thumb, new LinearLayout.LayoutParams(
                            (int) getResources().getDimension(R.dimen.consoles_grid_img_width),
                            (int) getResources().getDimension(R.dimen.consoles_grid_img_height)));
                    // Each console needs a "thumb" file, as in StartActivity.
                    Picasso.with(ConsolePreferenceActivity.this)
                            .load(console.getParseFile(GameFields.thumb.getJsonName()).getUrl()).into(thumb);
                    CheckBox check = new CheckBox(ConsolePreferenceActivity.this);
                    check.setText(console.getString(GameFields.name.getJsonName()));
                    check.setChecked(selectedIds.contains(console.getObjectId()));
                    // savePreference reads this tag back to learn which console a checked box
                    // stands for.
                    check.setTag(console);
                    row.addView(check);
                    consoleChecks.add(check);
                    consolesLayout.addView(row);
                }
            }
        });
    }

    /**
     * Writes the checked consoles into the user's user_preference row (created on first save),
     * then sets the user's preferences_setted flag.
     */
    private void savePreference() {
        // The list is rebuilt from the boxes each time; with none checked, an empty list is
        // stored.
        List<ParseObject> consoles = new ArrayList<>();
        for (CheckBox check : consoleChecks) {
            if (check.isChecked()) {
                consoles.add((ParseObject) check.getTag());
            }
        }
        final ParseUser currentUser = ParseUser.getCurrentUser();
        // After the first save the same object stays in preference, so saving again updates that
        // row instead of adding another.
        if (preference == null) {
            preference = new ParseObject("user_preference");
            preference.put("user", currentUser);
        }
        // This replaces the whole stored list rather than merging with it.
        preference.put("console", consoles);
        showProgressDialog(getString(R.string.saving));
        preference.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    showError();
                    return;
                }
                // The flag is set only after the row has saved, so it is never true without a
                // stored row.
                currentUser.put(UserFields.preferencesSet.getJsonName(), true);
                currentUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            showError();
                            return;
                        }
                        progressDialog.dismiss();
                        // Without extras this is the sign-up flow, whose callers have finished
                        // themselves, so the start screen comes next.
                        if (!getIntent().hasExtra("usr_id")) {
                            startActivity(new Intent(ConsolePreferenceActivity.this, StartActivity.class));
                        }
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Every caller runs after showProgressDialog, so progressDialog is not null here.
     */
    private void showError() {
        progressDialog.dismiss();
        Utils.createDialog(this, getString(R.string.msg_gen_error), getString(R.string.app_name),
                getString(R.string.ok), Utils.dismissListener(), true).show();
    }

    /**
     * One dialog is created and reused; only the message changes between loading and saving.
     */
    private void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }
}
