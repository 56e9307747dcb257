/*
 * Screen where the signed-in Parse user fills in or edits their name, phone, email, city and
 * profile picture. onCreate copies the user's fields into the inputs, records several flags from
 * the user, and fills the city spinner with a blocking query. The save menu item runs
 * validateInput and then saveUser, which writes the fields, uploads the picture and saves the
 * user. It then starts the "createUserThumb" cloud function and either logs out after an email
 * change or moves on to the next screen. The flags captured in onCreate steer saveUser, and
 * onActivityResult replaces profilePicFile after the image picker returns.
 */
package com.dalvivex.autentication;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalvivex.R;
import com.dalvivex.StartActivity;
import com.dalvivex.data.keys.ParseColumns;
import com.dalvivex.preferences.ConsolePreferenceActivity;
import com.dalvivex.util.ImageCompressor;
import com.dalvivex.util.dialog.Utils;
import com.dalvivex.util.spinner.SpinnerItem;
import com.dalvivex.util.link.ImageLoadTask;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Este activity se utiliza para que el usuario agregue sus
 * datos de personales.
 * 
 */
public class UserInformationActivity extends AppCompatActivity {

	private ParseUser currentUser;
	private Spinner citySpinner;
	private ImageView profileImage;
	private EditText nameInput;
	private EditText phoneInput;
	private EditText emailInput;
	private ImageView editEmailButton;
	private ProgressDialog progressDialog;
	/**
	 * Holds the picture saved with the user: the user's existing file, a PNG of the default
	 * drawable, or the image picked later; a new file is uploaded only when saving.
	 */
	private ParseFile profilePicFile;
	private boolean informationFilled;
	private boolean preferencesSet;
	private boolean emailVerified;
	/**
	 * Set when the email is unverified or after the user confirms the edit dialog; it makes
	 * saveUser rewrite email and username and then log out.
	 */
	private boolean emailEditing;
	private boolean facebookLinked;
	private boolean emailEmpty;
	private LinearLayout emailInfoLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_information);
		setTitle(getString(R.string.user_info_act_title));
		citySpinner = (Spinner) findViewById(R.id.spnUserCity);
		nameInput = (EditText) findViewById(R.id.etUserName);
		phoneInput = (EditText) findViewById(R.id.etUserPhone);
		emailInput = (EditText) findViewById(R.id.etUserEmail);
		profileImage = (ImageView) findViewById(R.id.ivUserImg);
		editEmailButton = (ImageView) findViewById(R.id.ivEditEmail);
		emailInfoLayout = (LinearLayout) findViewById(R.id.llEmailInformation);

		profileImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickImage();
			}
		});

        // A user must already be logged in, since the lines below call methods on this value
        // without a null check.
        currentUser = ParseUser.getCurrentUser();

		// The dialog opened here is dismissed by loadCities on both success and failure.
		showProgress();

		loadCities();

		informationFilled = currentUser.getBoolean("information_filled");
		preferencesSet = currentUser.getBoolean("preferences_setted");
		emailVerified = currentUser.getBoolean("emailVerified");
		facebookLinked = ParseFacebookUtils.isLinked(currentUser);

		nameInput.setText(currentUser.getString("name"));
		phoneInput.setText(currentUser.getString("phone"));
		emailInput.setText(currentUser.getString("email"));

		emailEmpty = TextUtils.isEmpty(currentUser.getString("email"));

		// Facebook-linked accounts with no email get an editable field so they can add one;
		// saveUser writes it because of the same condition.
		if(facebookLinked && emailEmpty){
			emailInput.setEnabled(true);
			editEmailButton.setVisibility(View.GONE);
		}
		// An unverified email shows the info layout and sets emailEditing, so any save rewrites
		// the email and username and signs the user out.
		if(!emailVerified){
			emailInfoLayout.setVisibility(View.VISIBLE);
			emailEditing = true;
			emailInput.setEnabled(true);
			editEmailButton.setVisibility(View.GONE);
		}

		// The existing picture loads from its URL in the background and is kept as profilePicFile,
		// so a save without a new pick re-saves the same file.
		if (currentUser.getParseFile("profile_pic") != null) {
			new ImageLoadTask(profileImage, false).execute(currentUser.getParseFile("profile_pic").getUrl());
			profilePicFile = currentUser.getParseFile("profile_pic");
		} else {
			Bitmap profile_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_user_img);
			ByteArrayOutputStream profile_bitmapdata = new ByteArrayOutputStream();
			profile_bitmap.compress(Bitmap.CompressFormat.PNG, 100, profile_bitmapdata);
			byte[] default_profile_image = profile_bitmapdata.toByteArray();
			profilePicFile = new ParseFile("userimage.jpeg", default_profile_image);
		}

		// The email field becomes editable only after the user confirms the dialog with OK; Cancel
		// just dismisses it.
		editEmailButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener editEmailClick = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						emailEditing = true;
						emailInput.setEnabled(true);
						emailInput.requestFocus();
						emailInput.selectAll();
					}
				};
				Utils.showTwoButtonDialog(UserInformationActivity.this,
						getString(R.string.msg_edit_email),
						getString(R.string.app_name), getString(R.string.ok), getString(R.string.cancel),
						editEmailClick, Utils.dismissListener()).show();
			}
		});
	}

	/**
	 * Valida que todos los datos sean ingresados.
	 * Si la información esta completa guarda al usuario en parse.
	 */
	private void validateAndSave(){
		// A save happens directly when a picture is present; otherwise a confirmation dialog
		// decides whether saveUser runs.
		if (validateInput()) {
			if(profilePicFile == null){
				DialogInterface.OnClickListener saveUserClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveUser();
					}
				};
				Utils.showTwoButtonDialog(this, getString(R.string.msg_user_img_empty_error), getString(R.string.app_name),
						getString(R.string.ok), getString(R.string.cancel), saveUserClick, Utils.dismissListener()).show();
			}else{
				saveUser();
			}
		}
	}

	/**
	 * Guarda al usuario en parse.
	 */
	private void saveUser(){
		showProgress();
		progressDialog.setMessage(getString(R.string.saving));

		ParseUser user = ParseUser.getCurrentUser();
		user.put("name", nameInput.getText().toString());
		user.put("phone", phoneInput.getText().toString());
		// information_filled is marked true here, but the email-change branch below turns it back
		// to false.
		user.put("information_filled", true);

		// The username is replaced by the typed email, so a taken address fails the save with one
		// of the codes handled in the catch.
		if(emailEditing || (facebookLinked && emailEmpty)){
			user.put("email", emailInput.getText().toString());
			user.put("username", emailInput.getText().toString());
			user.put("information_filled", false);
		}


		// validateInput rejects the placeholder item (empty id), so the selected item here is a
		// real city carrying its ParseObject.
		ParseObject city = (ParseObject) ((SpinnerItem) citySpinner.getSelectedItem()).getValue();
		// The country pointer is usable because loadCities ran its query with include("country").
		ParseObject country = city.getParseObject(ParseColumns.CityFields.country.getJsonName());
		user.put("city", city);
		user.put(ParseColumns.UserFields.country.getJsonName(), country);

		try {
			// The file is saved first so the user record points to an uploaded file.
			if (profilePicFile != null) {
				profilePicFile.save();
				user.put("profile_pic", profilePicFile);
			}
			// A blocking save; any ParseException skips the navigation below and goes to the
			// catch, leaving the user on this screen to retry.
			user.save();
			// Saved: every path below leaves this screen.
			progressDialog.dismiss();

			HashMap<String, Object> params = new HashMap<>();
			params.put("userid", user.getObjectId());

            // The callback ignores the result and error and only refetches the current user. After
            // the logout below, getCurrentUser returns null, so nothing is fetched.
            ParseCloud.callFunctionInBackground("createUserThumb", params, new FunctionCallback<String>() {
                @Override
                public void done(String result, ParseException e) {
                    refreshUser(result,e);
                }

                // Fetch failures are caught and not reported.
                public void refreshUser(String result, ParseException e) {
                    try {
                        if (ParseUser.getCurrentUser() != null) {
							ParseUser.getCurrentUser().fetch();
                        }
                    } catch (ParseException e1) {

                    }
                }
            });

			// Logout happens at once; the dialog's OK clears the task and opens AutActivity so the
			// user signs in again with the new email.
			if((emailEditing || (facebookLinked && emailEmpty))){
				ParseUser.logOut();
				DialogInterface.OnClickListener logoutClick = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(UserInformationActivity.this, AutActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						finish();
					}
				};
				Utils.createDialog(this, getString(R.string.msg_email_editted), getString(R.string.app_name),
						getString(R.string.ok), logoutClick, true).show();
			}else{
                // Both flags hold the values from before this save: returning users with
                // preferences go to StartActivity with a cleared stack, and all others go to
                // ConsolePreferenceActivity.
                if(informationFilled && preferencesSet){
                    Intent i = new Intent().setClass(this, StartActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                }else{
                    startActivity(new Intent().setClass(this, ConsolePreferenceActivity.class));
                    finish();
                }
            }

		} catch (ParseException e) {
			e.printStackTrace();
            String errorMessage = getString(R.string.msg_gen_error);
            // Both happen here because the username is set to the email.
            if(e.getCode() == ParseException.EMAIL_TAKEN || e.getCode() == ParseException.USERNAME_TAKEN){
                errorMessage = getString(R.string.msg_email_already_registered);
            }
            Utils.createDialog(this, errorMessage, getString(R.string.app_name),
                    getString(R.string.ok), Utils.dismissListener(), true).show();
			// The error dialog stays open while the progress dialog is hidden, so the form can be
			// corrected and saved again.
			progressDialog.hide();
		}
	}

	/**
	 * Abre un intent para seleccionar imagenes.
	 */
	private void pickImage(){
		// Request code 3 is the value onActivityResult checks to handle the picked image.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent,getString(R.string.select_picture)), 3);
	}

	/**
	 * Valida que los datos hayan sido ingresados por el usuario.
	 * @return true si los datos están completos y el correo es válido
	 */
	private boolean validateInput(){
		// Checks run in order and at most one dialog appears: missing name or city first, then the
		// email format. Phone is never checked.
		boolean validated = true;
		if(TextUtils.isEmpty(nameInput.getText().toString())
				|| TextUtils.isEmpty(((SpinnerItem) citySpinner.getSelectedItem()).getId())){
			Utils.createDialog(this, getString(R.string.msg_information_complete), getString(R.string.app_name),
					getString(R.string.ok), Utils.dismissListener(), true).show();
			validated = false;
		}
		else if (!isEmailValid()){
			Utils.createDialog(this, getString(R.string.email_validation_msg), getString(R.string.app_name),
					getString(R.string.ok), Utils.dismissListener(), true).show();
			validated = false;
		}
		return validated;
	}

	/**
	 *  Valida que el correo electrónico sea un email.
	 * @return true si el texto ingresado tiene formato de email
	 */
	private boolean isEmailValid(){

		String email = emailInput.getText().toString();
		Pattern pattern = Patterns.EMAIL_ADDRESS;

		return pattern.matcher(email).matches();
	}

	/**
	 * Obtiene las ciudades disponibles desde parse y las carga en un 
	 * spinner.
	 */
	private void loadCities(){

		// The user's stored city, if any, is used to preselect the matching spinner entry.
		ParseObject city = currentUser.getParseObject("city");
		String preference = "";
		ParseQuery<ParseObject> query = new ParseQuery<>("city");
		query.include("country");
		query.orderByAscending("name");

		try {
			List<ParseObject> cities = query.find();
			List<SpinnerItem> spinnerItems = new ArrayList<SpinnerItem>();
			// The placeholder sits at position 0 with an empty id, which validateInput treats as
			// no city chosen.
			spinnerItems.add(new SpinnerItem(getString(R.string.select), "")); // agrega el item seleccionar
			for (ParseObject parseObject : cities) {
				// Each label reads "City - Country", using the country object fetched through the
				// include.
				String cityName = parseObject.getString("name")+" - "+parseObject.getParseObject("country").getString("name");
				spinnerItems.add(new SpinnerItem(cityName, parseObject.getObjectId(), parseObject));

				// Matching is by objectId; the matched label is kept because the position is later
				// found by label.
				if(city != null && parseObject.getObjectId().equals(city.getObjectId())){
					preference = cityName;
				}
			}

			ArrayAdapter adapter = new ArrayAdapter<>(this,
					R.layout.spinner_item, spinnerItems.toArray(new SpinnerItem[spinnerItems.size()]));

			citySpinner.setAdapter(adapter);

			if(city != null){
				citySpinner.setSelection(Utils.findSpinnerPosition(citySpinner, preference));
			}

			// Closes the dialog opened in onCreate.
			progressDialog.dismiss();

		} catch (ParseException e) {
			progressDialog.dismiss();
            Utils.createDialog(this, getString(R.string.msg_gen_error), getString(R.string.app_name),
                    getString(R.string.ok), Utils.dismissListener(), true).show();
		}
	}

	/**
	 * Creates a single dialog lazily and reuses it; it cannot be cancelled, so the user waits for
	 * the load or save to finish.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_user_information_menu, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent){
		// Only results from pickImage are handled; a cancelled pick or missing data leaves the
		// current picture unchanged.
		if (requestCode == 3){
			if (resultCode == RESULT_OK && returnedIntent != null){
				Uri uri = returnedIntent.getData();
				// The compressor's result arrives in onPostExecute, which forwards it as a path
				// string to onCompressionFinished.
				ImageCompressor photo_compressor = new ImageCompressor(this, uri) {

					@Override
					protected void onPostExecute(Object imagePath) {
						onCompressionFinished((String)imagePath);
					}

					@Override
					protected void onCompressionFinished(String imagePath) {
						// On a null path a toast is shown and the previous profilePicFile stays in
						// place.
						if(imagePath == null){
							Toast.makeText(UserInformationActivity.this, "Error", Toast.LENGTH_LONG).show();
							return;
						}
						else{
							// The compressed file is decoded and re-encoded as JPEG at quality 100
							// into a new ParseFile, which is uploaded only when the user saves.
							Bitmap profile_bitmap = BitmapFactory.decodeFile(imagePath);
							ByteArrayOutputStream profile_bitmapdata = new ByteArrayOutputStream();
							profile_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, profile_bitmapdata);
							byte[] profile_image = profile_bitmapdata.toByteArray();
							profilePicFile =  new ParseFile("userimage.jpeg", profile_image);

							profileImage.setImageBitmap(profile_bitmap);
						}
					}
				};
				photo_compressor.execute();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean supValue;

		// Only the save item is handled here; all other items fall back to the default handling.
		switch (item.getItemId()){
			case R.id.menu_item_save_user_info:
				validateAndSave();
				supValue = true;
				break;
			default:
				supValue = super.onOptionsItemSelected(item);
				break;
		}

		return supValue;
	}

}
