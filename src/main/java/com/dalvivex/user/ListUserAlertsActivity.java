/*
 * Shows the current user's active alerts, one row per Alert object with its creation date and a
 * chip per linked item, and lets the user end an alert. loadAlerts runs the query, clears the
 * container and builds the rows. Each row's button opens a confirmation dialog whose handler marks
 * that alert inactive, saves it and, on success, restarts the activity so the reloaded list no
 * longer has it. The lazily built progress dialog is shared between the end action and its save
 * callback.
 */
package com.dalvivex.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvivex.R;
import com.dalvivex.data.keys.ParseColumns.AccountFields;
import com.dalvivex.data.keys.ParseColumns.ParseClassNames;
import com.dalvivex.post.ChipData;
import com.dalvivex.util.dialog.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.plumillonforge.android.chipview.ChipView;

import java.util.List;

/**
 * This class represents the screen to list all available alerts from a user
 */
public class ListUserAlertsActivity extends AppCompatActivity {

    private LinearLayout alertsList;
    /**
     * Read once in onCreate and reused as the query's owner filter.
     */
    private ParseUser currentUser;
    /**
     * Created on first use by showProgressDialog; the save callback dismisses it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_user_alerts);
        setTitle(getString(R.string.alerts));
        alertsList = (LinearLayout)findViewById(R.id.llListUserAlerts);
        currentUser = ParseUser.getCurrentUser();
        loadAlerts();
    }

    /**
     * Loads available alerts from server
     */
    private void loadAlerts(){
        final ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(ParseClassNames.Alert.getJsonName());
        // include resolves the items pointers in the same response, so the loop below can read
        // their names without fetching each one.
        query.include(AccountFields.items.getJsonName());
        query.whereEqualTo(AccountFields.user.getJsonName(), currentUser);
        // Only alerts still flagged active are listed; ended alerts stay stored but drop out here.
        query.whereEqualTo(AccountFields.active.getJsonName(), true);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if(e != null){
                    Utils.createDialog(ListUserAlertsActivity.this, getString(R.string.msg_gen_error),
                            getString(R.string.app_name), getString(R.string.ok), Utils.dismissListener(), true)
                            .show();
                } else {
                    // Cleared before filling so an earlier message or row never sits beside the
                    // new ones.
                    alertsList.removeAllViews();
                    if(list == null || list.isEmpty()){
                        TextView noAlertsMessage = Utils.createMediumTextView(ListUserAlertsActivity.this);
                        noAlertsMessage.setText(getString(R.string.msg_no_alerts));
                        alertsList.addView(noAlertsMessage);
                    } else {
                        for(final ParseObject alert: list){
                            View alertView = getLayoutInflater().inflate(R.layout.resume_alert_layout, null);
                            // The query sets no sort, so rows appear in the order the server
                            // returns them.
                            alertsList.addView(alertView);
                            TextView alertDate = (TextView)alertView.findViewById(R.id.tvAlertResumeDate);
                            alertDate.setText(Utils.formatDate(alert.getCreatedAt()));
                            ChipView alertChips = (ChipView)alertView.findViewById(R.id.chipAlertResumeItems);
                            Button alertAction = (Button)alertView.findViewById(R.id.btPostResumeAction);
                            // Each linked item becomes one chip labeled with its name field.
                            List<ParseObject> alertItems = alert.getList(AccountFields.items.getJsonName());
                            for(ParseObject item: alertItems){
                                alertChips.add(new ChipData(item.getString("name")));
                            }
                            alertAction.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Created per row so the handler closes over that row's alert
                                    // object.
                                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showProgressDialog();
                                            // The flag is set on the same object the row was built
                                            // from, before the save is sent.
                                            alert.put(AccountFields.active.getJsonName(), false);
                                            alert.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    progressDialog.dismiss();
                                                    if(e != null){
                                                        Utils.createDialog(ListUserAlertsActivity.this, getString
                                                                (R.string.msg_gen_error), getString(R.string.app_name)
                                                                , getString(R.string.ok), Utils.dismissListener(),
                                                                true).show();
                                                    } else {
                                                        // Restarting with the same intent reruns onCreate
                                                        // and loadAlerts, rebuilding the list from the
                                                        // server without the ended alert.
                                                        Intent i = getIntent();
                                                        finish();
                                                        startActivity(i);
                                                    }
                                                }
                                            });
                                        }
                                    };
                                    // Nothing changes until the user confirms; only the dialog's
                                    // button handler ends the alert.
                                    Utils.createDialog(ListUserAlertsActivity.this, getString(R.string.msg_finish_alert), getString(R.string.alert), getString(R.string.end), listener, true).show();
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    private void showProgressDialog(){
        // Configured once; later calls only show the existing dialog.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }
}
