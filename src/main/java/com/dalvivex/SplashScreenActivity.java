/*
 * Launcher screen that waits one second and then routes the user by account state. The routing
 * runs on a Timer background thread: a missing, unverified or inactive user goes to AutActivity,
 * and an inactive one is logged out first. Any other user is fetched from the server, and their
 * business-account status is stored in DefaultApplication. The user is then sent to
 * UserInformationActivity if their profile is incomplete. Otherwise they go to StartActivity or
 * ConsolePreferenceActivity depending on whether preferences are set. A result from the
 * authentication screen re-enters the same final routing through onActivityResult.
 */
package com.dalvivex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.dalvivex.autentication.AutActivity;
import com.dalvivex.autentication.UserInformationActivity;
import com.dalvivex.data.keys.ParseColumns;
import com.dalvivex.preferences.ConsolePreferenceActivity;
import com.dalvivex.util.dialog.Utils;
import com.dalvivex.util.filter.NewsType;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_screen);

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Status bar color
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                ParseUser user = ParseUser.getCurrentUser();

                // Email verification counts as satisfied by a linked Facebook account: a user with
                // emailVerified false but a Facebook link and active true passes to the else
                // branch. A user with active false is always sent here, whatever their
                // verification state.
                if( user == null ||
                        (    !user.getBoolean("emailVerified")
                                && !ParseFacebookUtils.isLinked(user))
                        || !user.getBoolean(ParseColumns.UserFields.active.getJsonName())) {

                    Intent intent = new Intent().setClass(SplashScreenActivity.this, AutActivity.class);
                    intent.putExtra("GoogleSignIn", "");
                    if( user != null && !user.getBoolean(ParseColumns.UserFields.active.getJsonName()) ) {
                        intent.putExtra("ACCOUNT_INACTIVATED", true);
                        // Logging out means the deactivated account is no longer the current user
                        // on the next launch; the extra lets the authentication screen explain
                        // why.
                        ParseUser.logOut();
                    }

                    startActivityForResult(intent, 1);
                    finish();
                } else {
                    try {
                        // A blocking network call; acceptable here only because the task runs on
                        // the Timer's thread rather than the UI thread.
                        user.fetch();
                        applyUserState(user);
                    }catch (ParseException e) {
                        Utils.dismissListener();
                        final DialogInterface.OnClickListener actionBtnClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                SplashScreenActivity.this.finish();
                            }
                        };
                        // The Timer's thread has no looper: the dialog is built on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Dialog dialog = Utils.createDialog(SplashScreenActivity.this, getString(R.string.msg_gen_error),
                                        getString(R.string.app_name), getString(R.string.ok), actionBtnClickListener, false);
                                dialog.show();
                            }
                        });
                    }

                    // Missing Parse booleans read as false, so a user without information_filled
                    // is sent to complete the profile, and routing stops there.
                    if(checkUserInformation()) {
                        saveDefaultUserType();
                        openPreferencesOrStart();
                    }
                }
            }
        };

        // The task runs once, 1000 ms later, on the Timer's own thread. The activity launches and
        // finish calls inside it therefore happen off the UI thread.
        Timer timer = new Timer();
        timer.schedule(task, 1000);
    }

    private void applyUserState(ParseUser user) throws ParseException {
        boolean isUserReady = Utils.isBusinessAccount(user);

        DefaultApplication app = (DefaultApplication) this.getApplication();
        app.setUserReady(isUserReady);
    }

    private void saveDefaultUserType() {
        SharedPreferences prefs = getSharedPreferences("USR_APP_PREF", Context.MODE_PRIVATE);
        // -1 marks a value that was never stored, so the first qualifying launch writes the ALL
        // news type. An existing choice is left untouched, and commit writes synchronously.
        Integer userTypePref = prefs.getInt("USER_NEW_TYPE_PREF", -1);
        if(userTypePref == -1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("USER_NEW_TYPE_PREF", NewsType.ALL.getId());
            editor.commit();
        }
    }

    private boolean checkUserInformation() {
        ParseUser user = ParseUser.getCurrentUser();

        // Only reached from the branch where getCurrentUser was non-null, so no null check is made
        // here.
        if( !user.getBoolean("information_filled")) {
            Intent intent = new Intent().setClass( this, UserInformationActivity.class);

            startActivity(intent);
            finish();
            return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int activityRequestCode, int resultCode, Intent data) {
        super.onActivityResult(activityRequestCode, resultCode, data);
        // Request code 1 is the one used when launching AutActivity; only a RESULT_OK from it
        // continues to the preference or start screen.
        if (activityRequestCode == 1) {

            if (resultCode == RESULT_OK) {
                openPreferencesOrStart();
            }
        }
    }

    private void openPreferencesOrStart() {
        ParseUser user = ParseUser.getCurrentUser();

        // As with information_filled, an absent flag reads as false and leads to the preference
        // screen.
        if( user.getBoolean("preferences_setted") ) {
            Intent intent = new Intent().setClass( SplashScreenActivity.this, StartActivity.class);

            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent().setClass( SplashScreenActivity.this, ConsolePreferenceActivity.class);

            startActivity(intent);
            finish();
        }
    }
}
