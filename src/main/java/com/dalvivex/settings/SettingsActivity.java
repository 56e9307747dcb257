/*
 * Shows three notification check boxes (chats, comments, posts) backed by one UserSettings Parse
 * object for the current user, and writes their states back when the save menu item is picked.
 * onCreate binds the boxes and starts loadSettings. Its callback either adopts the newest stored
 * object or builds an unsaved one with every flag true, then mirrors it into the boxes.
 * saveSettings copies the boxes into that same object, saves it and closes the screen on success.
 * The settings field is the shared state: it stays null until the load callback assigns it, and
 * saveSettings relies on it being set.
 */
package com.dalvivex.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;

import com.dalvivex.R;
import com.dalvivex.data.keys.ParseColumns.BaseObjectFields;
import com.dalvivex.data.keys.ParseColumns.ParseClassNames;
import com.dalvivex.data.keys.ParseColumns.UserSettingsFields;
import com.dalvivex.util.dialog.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

/**
 * This class represents the App settings screen
 * User can enable or disable push notifications for different events
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Bound in onCreate before loading starts, so the load callback can always reach them.
     */
    private CheckBox chatNotificationCheckBox, commentNotificationCheckBox, postNotificationCheckBox;
    /**
     * Created lazily by showProgressDialog and reused for both loading and saving; each callback
     * dismisses it before anything else.
     */
    private ProgressDialog progressDialog;
    /**
     * The object being edited: null until the load callback runs, then either the fetched row or a
     * new unsaved one.
     */
    private ParseObject settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.action_settings);
        postNotificationCheckBox = (CheckBox)findViewById(R.id.cbPostNotificationSetting);
        commentNotificationCheckBox = (CheckBox)findViewById(R.id.cbCommentNotificationSetting);
        chatNotificationCheckBox = (CheckBox)findViewById(R.id.cbChatNotificationSetting);

        loadSettings();
    }

    /**
     * Loads user settings from server if available, or creates a new object to be saved
     */
    private void loadSettings(){
        showProgressDialog();
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(ParseClassNames.UserSettings.getJsonName());
        query.whereEqualTo(UserSettingsFields.user.getJsonName(), ParseUser.getCurrentUser());
        // Newest first with a limit of one: if the user has several settings rows, only the latest
        // is shown and later overwritten by saveSettings.
        query.orderByDescending(BaseObjectFields.createdAt.getJsonName());
        query.setLimit(1);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                progressDialog.dismiss();
                // With the query failed there is nothing to edit, so the dialog's OK handler
                // closes the activity.
                if(e != null){
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    };
                    Utils.createDialog(SettingsActivity.this, getString(R.string.msg_gen_error_option_finish),
                            getString(R.string.app_name), getString(R.string.ok), listener, false).show();
                } else {
                    if(list == null || list.isEmpty()){
                        // Not saved here; the new object reaches the server only through
                        // saveSettings, so leaving without saving stores nothing.
                        settings = new ParseObject(ParseClassNames.UserSettings.getJsonName());
                        settings.put(UserSettingsFields.user.getJsonName(), ParseUser.getCurrentUser());
                        settings.put(UserSettingsFields.notifyPosts.getJsonName(), true);
                        settings.put(UserSettingsFields.notifyChatsMessages.getJsonName(), true);
                        settings.put(UserSettingsFields.notifyPostOfferComments.getJsonName(), true);
                    } else {
                        settings = list.get(0);
                    }
                    // Reached on both branches only after settings is assigned, so the reads below
                    // never see null.
                    updateCheckBoxes();
                }
            }
        });
    }

    /**
     * Updates screen check boxes
     */
    private void updateCheckBoxes(){
        // Parse's getBoolean yields false for a missing field, so a stored row lacking one of
        // these keys shows that box unchecked.
        chatNotificationCheckBox.setChecked(settings.getBoolean(UserSettingsFields.notifyChatsMessages.getJsonName()));
        commentNotificationCheckBox.setChecked(settings.getBoolean(UserSettingsFields.notifyPostOfferComments.getJsonName()));
        postNotificationCheckBox.setChecked(settings.getBoolean(UserSettingsFields.notifyPosts.getJsonName()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Every item, save included, still goes on to the superclass, whose result is returned.
        if(id == R.id.menu_item_save_settings){
            saveSettings();
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveSettings(){
        // The box states overwrite the three flags on the loaded object; the user pointer set at
        // load time is left as it is.
        settings.put(UserSettingsFields.notifyChatsMessages.getJsonName(), chatNotificationCheckBox.isChecked());
        settings.put(UserSettingsFields.notifyPostOfferComments.getJsonName(), commentNotificationCheckBox.isChecked());
        settings.put(UserSettingsFields.notifyPosts.getJsonName(), postNotificationCheckBox.isChecked());
        showProgressDialog();
        // The message is changed after show because the shared dialog was first built with the
        // loading text.
        progressDialog.setMessage(getString(R.string.saving));
        settings.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                progressDialog.dismiss();
                // On failure the dialog only dismisses, leaving the edited boxes in place so save
                // can be picked again.
                if(e != null){
                    Utils.createDialog(SettingsActivity.this, getString(R.string.msg_gen_error_saving),
                            getString(R.string.app_name), getString(R.string.ok), Utils.dismissListener(), false)
                            .show();
                } else {
                    finish();
                }
            }
        });
    }

    private void showProgressDialog(){
        // Configured only on first use; later calls just show the same instance.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }
}
