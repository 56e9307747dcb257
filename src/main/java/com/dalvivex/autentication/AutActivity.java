/*
 * Runs the sign-in screen, offering email/password login, email sign-up, password reset and
 * Facebook login, all against Parse. Email login checks the account's active and emailVerified
 * flags, stores the user in shared preferences, links the push installation synchronously and then
 * opens either UserInformationActivity or SplashScreenActivity. A new Facebook account goes
 * through a chain of callbacks: the Graph profile fills the user fields, ProfileImageTask
 * downloads the picture, uploadProfilePicture saves it, and finishNewUserSetup runs two cloud
 * functions before opening UserInformationActivity. currentUser and the profile fields are state
 * shared along that chain, so each step relies on the one before it having run.
 */
package com.dalvivex.autentication;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.dalvivex.R;
import com.dalvivex.SplashScreenActivity;
import com.dalvivex.util.activity.LinkExplorerActivity;
import com.dalvivex.util.dialog.Utils;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class AutActivity extends AppCompatActivity {

    private Button loginButton, registerButton;
    private Button facebookLoginButton;
    private EditText passwordField, emailField;
    private TextView forgotPasswordView;
    /**
     * Set by uploadProfilePicture and openSplashScreen and read by the save callbacks and
     * finishNewUserSetup, so uploadProfilePicture must run before finishNewUserSetup in the
     * Facebook sign-up chain.
     */
    private ParseUser currentUser;
    private ImageView profileImageView;
    /**
     * Created lazily by showProgress and then reused; each background callback that follows a
     * showProgress call dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Filled by the Graph callback in fetchFacebookProfile; when the response lacks the field it
     * stays null, and uploadProfilePicture then leaves the matching user field unchanged.
     */
    private String userFullName;
    private String userEmail;
    private String userLocation;
    /**
     * Read by both register and the Facebook new-account branch; register stops when it is
     * unchecked, and a new Facebook account is deleted.
     */
    private CheckBox termsCheckBox;
    private TextView termsView;


    /**
     * Read permissions requested at Facebook login; email is needed for fetchFacebookProfile to
     * obtain the address that uploadProfilePicture uses as username.
     */
    final List<String> facebookReadPermissions = Arrays.asList("public_profile", "email");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aut);

        //find UI elements
        loginButton = (Button) findViewById(R.id.btnLogin);
        registerButton = (Button) findViewById(R.id.btnRegister);
        passwordField = (EditText) findViewById(R.id.etPassword);
        emailField = (EditText) findViewById(R.id.etEmail);
        forgotPasswordView = (TextView) findViewById(R.id.tvForgotPass);
        termsCheckBox = (CheckBox) findViewById(R.id.cbTermsConds);
        termsView = (TextView) findViewById(R.id.tvTermsConds);

        forgotPasswordView.setClickable(true);


        //set buttons click listener
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();

            }
        });


        // Clears any stored Parse session each time the screen is created, so a session left by an
        // earlier run is not reused here.
        ParseUser.logOut();


        profileImageView = (ImageView) findViewById(R.id.ivUserImage);
        facebookLoginButton = (Button) findViewById(R.id.ibFacebookLogin);

        try {

            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.dalvivex",
                    PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException ignored) {
        }


        // Another screen can open this one with ACCOUNT_INACTIVATED set to true; the dialog then
        // tells the user why they were sent back.
        boolean accountDeactivated = getIntent().getBooleanExtra("ACCOUNT_INACTIVATED", false);

        if (accountDeactivated){
            Utils.createDialog(this, getString(R.string.msg_account_not_active), getString(R.string.app_name), getString(R.string.ok), Utils.dismissListener(), false).show();
        }

        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result reaches this callback through onActivityResult, which passes it on to
                // ParseFacebookUtils; an error, a null user, a new user and an existing user are
                // handled as four separate cases.
                ParseFacebookUtils.logInWithReadPermissionsInBackground(AutActivity.this, facebookReadPermissions, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException err) {
                        if (err != null) {
                            Utils.createDialog(AutActivity.this, getString(R.string.msg_gen_error), getString(R.string.app_name),
                                    getString(R.string.ok), Utils.dismissListener(), false).show();

                        } else if (user == null) {

                            Utils.createDialog(AutActivity.this, getString(R.string.msg_no_user_found), getString(R.string.app_name),
                                    getString(R.string.ok), Utils.dismissListener(), false).show();
                        } else if (user.isNew()) {

                            // A new Facebook account without accepted terms is deleted right away.
                            // If the delete fails, the user is signed out; either way setup stops.
                            if (!termsCheckBox.isChecked()) {

                                try {
                                    ParseUser.getCurrentUser().delete();
                                    Utils.createDialog(AutActivity.this, getString(R.string.msg_accept_term_cond),
                                            getString(R.string.app_name),
                                            getString(R.string.ok), Utils.dismissListener(), false).show();
                                    return;
                                } catch (ParseException e) {
                                    Utils.createDialog(AutActivity.this, getString(R.string.msg_gen_error), getString(R.string.app_name),
                                            getString(R.string.ok), Utils.dismissListener(), false).show();
                                    ParseUser.logOut();
                                    return;
                                }


                            }

                            //Si el usuario es nuevo descargar su información de facebook
                            fetchFacebookProfile();
                            // Links the push installation to the new user at once, while the
                            // profile download continues in the background.
                            saveInstallation();
                        } else {

                            // La cuenta fue desactivada
                            if (!ParseUser.getCurrentUser().getBoolean("active")) {
                                // Signing out before the dialog keeps an inactive account from
                                // holding a session.
                                ParseUser.logOut();
                                showAccountInactiveDialog();
                                return;
                            }

                            //El usuario ya existe, ir al splashscreen directamente
                            openSplashScreen();
                            // finish() inside openSplashScreen only schedules the activity's end,
                            // so this call still runs after it.
                            saveInstallation();

                        }

                    }
                });

            }
        });


        termsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the terms page in LinkExplorerActivity, with ads turned off through the
                // extra_show_ads extra.
                Intent i = new Intent(AutActivity.this, LinkExplorerActivity.class);
                i.putExtra("url", "http://swapshop.example/web/terms_conditions");
                i.putExtra("extra_show_ads", false);
                startActivity(i);
            }
        });

    }

    private void showAccountInactiveDialog() {

        Utils.createDialog(AutActivity.this, getString(R.string.msg_account_not_active),
                getString(R.string.app_name),
                getString(R.string.ok), Utils.dismissListener(), false).show();
    }

    /**
     * Points the device's Parse installation at the current user and saves without waiting; unlike
     * linkInstallation, the result of the save is not reported.
     */
    private void saveInstallation() {

        //Guardar installation
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("user", ParseUser.getCurrentUser());
        installation.saveInBackground();

    }

    /**
     * Asks the Graph API for the signed-in Facebook user's email, name and large picture; the
     * request runs asynchronously, and its callback is where the Facebook sign-up chain continues.
     */
    private void fetchFacebookProfile() {
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email,name,picture.type(large)");

        /* make the API call */
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me",
                parameters,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {

                        // Each field has its own try, so a missing email does not stop the name or
                        // picture from being read; a failing field keeps its previous value.
                        try {
                            userEmail = response.getJSONObject().getString("email");
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                        try {
                            userFullName = response.getJSONObject().getString("name");
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }

                        try {
                            userLocation = response.getJSONObject().getJSONObject("location").getString("name");
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }


                        String profilePictureUrl = null;

                        try {
                            // Only a found picture URL starts ProfileImageTask, and only that task
                            // leads on to uploadProfilePicture and finishNewUserSetup; without a
                            // picture the chain stops here.
                            profilePictureUrl = response.getJSONObject().getJSONObject("picture").getJSONObject("data").getString("url");
                            new ProfileImageTask(profilePictureUrl).execute(new String[0]);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }
        ).executeAsync();

    }

    /**
     * Copies the Facebook email into both username and email and the name into name, then uploads
     * the image shown in profileImageView as a JPEG at quality 70. Once the file and then the user
     * are saved, finishNewUserSetup runs; neither callback checks its exception, so setup goes on
     * whatever the save result.
     */
    private void uploadProfilePicture() {

        currentUser = ParseUser.getCurrentUser();

        if (userEmail != null) {
            currentUser.setUsername(userEmail);
            currentUser.setEmail(userEmail);
        }

        if (userFullName != null) {
            currentUser.put("name", userFullName);

        }


        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads back the bitmap that ProfileImageTask set on the view, so this method must run
        // after applyBitmap.
        Bitmap bitmapImage = ((BitmapDrawable) profileImageView.getDrawable()).getBitmap();
        bitmapImage.compress(Bitmap.CompressFormat.JPEG, 70, out);
        byte[] imageData = out.toByteArray();
        // Whitespace is stripped from the username to form the file name: a username of "ab cd"
        // gives "abcduserimage.jpg".
        String username = currentUser.getUsername().replaceAll("\\s+", "");
        final ParseFile imageFile = new ParseFile(username + "userimage.jpg", imageData);
        imageFile.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The file is attached only after its own save completes, so the user row points
                // at an uploaded file.
                currentUser.put("profile_pic", imageFile);
                currentUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        finishNewUserSetup();
                    }
                });
            }
        });

    }


    /**
     * Opens the splash screen for a returning Facebook user and closes this screen, so Back does
     * not return to it.
     */
    private void openSplashScreen() {
        currentUser = ParseUser.getCurrentUser();
        Intent i = new Intent().setClass(this, SplashScreenActivity.class);
        startActivityForResult(i, 1);
        finish();

    }


    /**
     * Completes a Facebook-created account. The cloud function CreateNewUserData sets
     * emailVerified to true for a Facebook-linked user, so login() will not hold this user back
     * for verification. information_filled is set to false, so the user is sent to
     * UserInformationActivity.
     */
    private void finishNewUserSetup() {
        // Marks the profile as incomplete and the account as active, the same flags that register
        // writes for an email sign-up.
        currentUser.put("information_filled", false);
        currentUser.put("active", true);
        currentUser.put("lastEntry", new Date());
        currentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                Toast.makeText(AutActivity.this, "New user:" + userFullName
                        + " Signed up", Toast.LENGTH_SHORT).show();

                // The same params map, holding only the new user's object id, is passed to both
                // cloud functions.
                final HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("userid", currentUser.getObjectId());

                ParseCloud.callFunctionInBackground("CreateNewUserData", params, new FunctionCallback<String>() {
                    @Override
                    public void done(String s, ParseException e) {

                        // createUserThumb starts only after CreateNewUserData returns, whether or
                        // not that call failed, since neither callback checks its exception.
                        ParseCloud.callFunctionInBackground("createUserThumb", params, new FunctionCallback<String>() {
                            @Override
                            public void done(String success, ParseException e) {

                                try {
                                    ParseUser user = ParseUser.getCurrentUser();
                                    if (user == null || !user.isAuthenticated()) {
                                        Utils.createDialog(AutActivity.this, getString(R.string.msg_gen_error), getString(R.string.app_name),
                                                getString(R.string.ok), Utils.dismissListener(), true).show();

                                    } else {
                                        // Reloads the user from the server so values written by
                                        // the cloud functions are present locally before
                                        // UserInformationActivity opens; a failed fetch leads to
                                        // the error dialog.
                                        user.fetch();

                                        Intent i = new Intent().setClass(AutActivity.this, UserInformationActivity.class);
                                        startActivity(i);
                                        finish();


                                    }
                                } catch (ParseException ignored) {
                                    Utils.createDialog(AutActivity.this, getString(R.string.msg_gen_error), getString(R.string.app_name),
                                            getString(R.string.ok), Utils.dismissListener(), true).show();
                                }
                            }
                        });

                    }


                });


            }
        });

    }


    private void resetPassword() {


        // The address comes from the email field, so the user must type it before tapping the
        // forgot-password text.
        if (!isEmailValid()) {

            Utils.createDialog(AutActivity.this, getString(R.string.msg_email_required), getString(R.string.app_name),
                    getString(R.string.ok), Utils.dismissListener(), true).show();
            return;
        }

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                showProgress();

                ParseUser.requestPasswordResetInBackground(emailField.getText().toString(), new RequestPasswordResetCallback() {
                    @Override
                    public void done(ParseException e) {
                        progressDialog.dismiss();
                        if (e == null) {
                            Utils.createDialog(AutActivity.this, getString(R.string.msg_password_reset), getString(R.string.app_name),
                                    getString(R.string.ok), Utils.dismissListener(), true).show();
                        } else {
                            Utils.createDialog(AutActivity.this, getString(R.string.msg_gen_error), getString(R.string.app_name),
                                    getString(R.string.ok), Utils.dismissListener(), true).show();
                        }
                    }
                });
            }
        };

        // The reset request is sent only when the confirm button is pressed; setCancelable(false)
        // means the dialog closes only through its buttons.
        AlertDialog dialog = Utils.showTwoButtonDialog(AutActivity.this, getString(R.string.msg_reset_password), getString(R.string.app_name),
                getString(R.string.send), getString(R.string.cancel), okListener, Utils.dismissListener());

        dialog.setCancelable(false);
        dialog.show();

    }


    /**
     * Validates in a fixed order (empty fields, password length, email format, then the terms box)
     * and shows one dialog for the first check that fails. On success the email doubles as
     * username, and information_filled=false and active=true are stored with the account. The
     * screen stays open afterwards, so the user signs in later through login().
     */
    private void register() {

        String pass = passwordField.getText().toString();
        final String email = emailField.getText().toString();

        if (TextUtils.isEmpty(pass) || TextUtils.isEmpty(email)) {
            Utils.createDialog(this, getString(R.string.email_pass_required), getString(R.string.login), getString(R.string.ok), Utils.dismissListener(), false).show();
            return;
        }

        if (!isPasswordValid()) {

            Utils.createDialog(this, getString(R.string.pass_validation_msg), getString(R.string.sign_in), getString(R.string.ok), Utils.dismissListener(), false).show();
            return;
        }

        if (!isEmailValid()) {
            Utils.createDialog(this, getString(R.string.email_validation_msg), getString(R.string.sign_in), getString(R.string.ok), Utils.dismissListener(), false).show();
            return;
        }


        if (!termsCheckBox.isChecked()) {
            Utils.createDialog(AutActivity.this, getString(R.string.msg_accept_term_cond), getString(R.string.app_name),
                    getString(R.string.ok), Utils.dismissListener(), false).show();
            return;
        }

        showProgress();

        final ParseUser user = new ParseUser();
        user.setEmail(email);
        user.setPassword(pass);
        user.setUsername(email);
        user.put("information_filled", false);
        user.put("active", true);
        user.put("lastEntry", new Date());
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {

                progressDialog.dismiss();

                if (e == null) {


                    final HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("userid", user.getObjectId());
                    // The result of CreateNewUserData is not waited on; the success dialog appears
                    // at once.
                    ParseCloud.callFunctionInBackground("CreateNewUserData", params, new FunctionCallback<String>() {
                        @Override
                        public void done(String s, ParseException e) {

                        }
                    });

                    DialogInterface.OnClickListener dlgOnClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };

                    Utils.createDialog(AutActivity.this, getString(R.string.registration_succes), getString(R.string.sign_in), "OK", dlgOnClick, false).show();

                } else {

                    DialogInterface.OnClickListener dlgOnClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };

                    Utils.createDialog(AutActivity.this, getString(R.string.msg_gen_error), getString(R.string.sign_in), "OK", dlgOnClick, false).show();
                }

            }
        });


    }

    /**
     * Matches the email field's text against Android's standard email pattern; an empty field
     * fails.
     */
    private boolean isEmailValid() {

        CharSequence email = emailField.getText().toString();
        return (Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }

    /**
     * Passes only for five or more characters: "abcd" has length 4 and is rejected, while "abcde"
     * is accepted.
     */
    private boolean isPasswordValid() {

        return passwordField.getText().toString().length() > 4;
    }


    /**
     * Only emptiness is checked here, not the length and pattern rules that register applies. A
     * returned user is checked in order: an inactive account is signed out, an unverified email
     * triggers a resend and sign-out, and only then are prefs saved, the installation linked and
     * the next screen picked from information_filled.
     */
    private void login() {


        String pass = passwordField.getText().toString();
        String email = emailField.getText().toString();

        if (TextUtils.isEmpty(pass) || TextUtils.isEmpty(email)) {

            DialogInterface.OnClickListener dlgOnClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            Utils.createDialog(this, getString(R.string.email_pass_required), getString(R.string.login), "OK", dlgOnClick, false).show();
            return;
        }


        showProgress();

        ParseUser.logInInBackground(email, pass, new LogInCallback() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {

                progressDialog.dismiss();


                if (parseUser != null) {


                    //Usuario desactivado
                    if (!parseUser.getBoolean("active")) {
                        ParseUser.logOut();
                        showAccountInactiveDialog();
                        return;
                    }

                    //si no ha comprobado su email
                    if (!parseUser.getBoolean("emailVerified")) {
                        // Saving the email again re-sends the verification mail; it needs the
                        // session, so the sign-out waits for the save.
                        parseUser.setEmail(parseUser.getEmail());
                        parseUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                ParseUser.logOut();
                            }
                        });
                        DialogInterface.OnClickListener dlgOnClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        };
                        Utils.createDialog(AutActivity.this, getString(R.string.email_not_validated, parseUser.getEmail()),
                                getString(R.string.login), "OK", dlgOnClick, false).show();
                        return;
                    }

                    // The image url slot is stored as an empty string for email logins.
                    saveUserPrefs(parseUser.getUsername(), parseUser.getEmail(), "", parseUser.getObjectId());

                    // linkInstallation saves synchronously and shows its own error dialog on
                    // failure, so this branch only has to sign the user out.
                    if (linkInstallation()) {

                        if (!parseUser.getBoolean("information_filled")) {

                            //El usuario aún no ha llenado su información
                            Intent i = new Intent().setClass(AutActivity.this, UserInformationActivity.class);
                            startActivity(i);
                            finish();
                            return;
                        }


                        // Users with information_filled true go to the splash screen; finish()
                        // keeps Back from returning to login.
                        Intent i = new Intent().setClass(AutActivity.this, SplashScreenActivity.class);
                        startActivityForResult(i, 1);
                        finish();


                    } else {
                        ParseUser.logOut();
                    }

                } else {


                    // A null user covers any failure of logInInBackground, such as wrong
                    // credentials, and gets one generic message.
                    Utils.createDialog(AutActivity.this, getString(R.string.msg_login_failure), getString(R.string.login), getString(R.string.ok), Utils.dismissListener(), false).show();

                }
            }
        });

    }

    /**
     * Saves the installation with a blocking save(), so the caller knows the outcome before
     * choosing the next screen; returns false after showing the login failure dialog.
     */
    private boolean linkInstallation() {
        boolean success = true;
        ParseUser currentUser = ParseUser.getCurrentUser();
        //guardar installation
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("user", currentUser);

        try {
            installation.save();
        } catch (ParseException e) {
            success = false;

            Utils.createDialog(AutActivity.this, getString(R.string.msg_login_failure), getString(R.string.login), getString(R.string.ok), Utils.dismissListener(), false).show();

        }

        return success;

    }


    /**
     * Stores the signed-in user's identity under usr_aut_pref with commit(), which writes before
     * returning, so the values are on disk when the next screen starts.
     */
    private void saveUserPrefs(String userName, String userEmail, String imgUrl, String userId) {

        SharedPreferences.Editor spEdit = getSharedPreferences("usr_aut_pref", MODE_PRIVATE).edit();

        spEdit.putString("usr_name", userName);
        spEdit.putString("usr_email", userEmail);
        spEdit.putString("usr_img", imgUrl);
        spEdit.putString("usr_id", userId);
        spEdit.commit();

    }


    /**
     * Builds the dialog once and reuses it. The user cannot cancel it, so it stays up until a
     * callback dismisses it.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }


    //Pasar el resultado al login de Facebook
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login started in onCreate reports back through this method;
        // ParseFacebookUtils needs the result to complete the login and call its LogInCallback.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Downloads the Facebook picture off the main thread, then on the main thread shows it and
     * starts uploadProfilePicture.
     */
    class ProfileImageTask extends AsyncTask {


        public Bitmap bitmap;
        String imageUrl;

        public ProfileImageTask(String userImageUrl) {

            imageUrl = userImageUrl;
        }


        /**
         * Ignores its arguments and downloads from imageUrl; the result is kept in bitmap and null
         * is returned, so onPostExecute receives null.
         */
        protected String downloadBitmap(String... url) {

            bitmap = Utils.downloadBitmap(imageUrl);
            return null;

        }

        // Sets the Bitmap returned by doInBackground
        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object o) {
            applyBitmap((String) o);
        }

        /**
         * Sets the image before calling uploadProfilePicture, which reads the bitmap back out of
         * profileImageView.
         */
        protected void applyBitmap(String s) {
            super.onPostExecute(s);

            profileImageView.setImageBitmap(bitmap);
            uploadProfilePicture();

        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object[] params) {
            // Passes the execute arguments on as a String[]; execute is called with an empty
            // String array.
            return downloadBitmap((String[]) params);
        }
    }
}
