/*
 * Lets the user write a text status, optionally attach one link preview or one image and tag it
 * with catalog items, then saves it to Parse. Link, gallery and camera attachments each fill
 * attachmentResumeLayout and hide the attachment bar, and removing one clears its field and shows
 * the bar again. Tags come from a Parse query that runs as the user types and are kept in
 * selectedTags alongside the chips. Posting saves a PostState object first, and only after that
 * succeeds does it save a Post that points at it, so the progress dialog spans both saves.
 */
package com.dalvivex.post;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dalvivex.DefaultApplication;
import com.dalvivex.R;
import com.dalvivex.StartActivity;
import com.dalvivex.data.keys.ParseColumns;
import com.dalvivex.util.ImageCompressor;
import com.dalvivex.util.dialog.Utils;
import com.dalvivex.util.link.LinkPreviewTask;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.plumillonforge.android.chipview.Chip;
import com.plumillonforge.android.chipview.ChipView;
import com.plumillonforge.android.chipview.OnChipClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Activity that composes a status and saves it as a PostState plus a Post in the background.
 */
public class PostStateActivity extends AppCompatActivity {

    private EditText stateEditText;
    private LinearLayout attachmentStatusBar, attachmentResumeLayout;
    private ImageButton addLinkButton, addImageButton, takePictureButton;
    /**
     * Holds the attached link only after it passes URL validation. The preview's delete button
     * clears it, and it is saved as urlAttached when non-null.
     */
    private String linkUrl;
    /**
     * Holds the encoded image from either the camera or the gallery path. It is reset to null when
     * the preview is tapped and is only sent when savePostState puts it on the state.
     */
    private ParseFile imageFile;
    private ProgressDialog progressDialog;
    /**
     * Fetched lazily from the application the first time a link preview has an image.
     */
    private ImageLoader imageLoader;
    private ChipView tagsChipView;
    private AutoCompleteTextView tagsAutoComplete;
    private ProgressBar tagsProgressBar;
    /**
     * Tags in the order they were picked, kept in step with the chips: added on suggestion click,
     * removed on chip click.
     */
    private List<SuggestionItem> selectedTags;
    /**
     * Absolute path of the camera's target file, written by createImageFile and read when request
     * code 4 returns.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_state);

        setTitle(getString(R.string.state));
        getSupportActionBar().setIcon(R.drawable.ic_state_white);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        stateEditText = (EditText) findViewById(R.id.etState);
        attachmentStatusBar = (LinearLayout) findViewById(R.id.llAttachmentStatusBar);
        attachmentResumeLayout = (LinearLayout) findViewById(R.id.llAttachmentResume);

        addLinkButton = (ImageButton) findViewById(R.id.ibPostStateAddLink);
        // Opens a dialog for typing a link and, on a valid URL, builds a preview card in the
        // attachment area.
        addLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater layoutInflater = getLayoutInflater();
                View customDialogView = layoutInflater.inflate(R.layout.edittext_url_layout, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(PostStateActivity.this);
                builder.setView(customDialogView);
                // The button is declared here only so it exists; its real listener is set after
                // show(), because the builder's listener would close the dialog even on a rejected
                // URL.
                builder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // do nothing
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.enter_link));
                // Buttons can only be fetched from the dialog after show(), so this must come
                // before getButton.
                final AlertDialog dialog = builder.show();

                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Replacing the button's own click listener keeps the dialog open on an invalid
                // URL, since only dismiss() below closes it.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final EditText editText = (EditText) dialog.findViewById(R.id.etURL);
                        String typedUrl = editText.getText().toString();
                        // matches() requires the whole input to be a URL, not just to contain one.
                        // Only an accepted URL becomes linkUrl, so a refused one is never saved.
                        if (Patterns.WEB_URL.matcher(typedUrl).matches()) {
                            linkUrl = typedUrl;
                            dialog.dismiss();
                            // The task fetches page details for the link and calls onPreview with
                            // them. The card below is only built once that callback arrives.
                            LinkPreviewTask linkPreviewTask = new LinkPreviewTask(linkUrl);
                            linkPreviewTask.setPreviewCallback(new LinkPreviewTask.PreviewCallback() {
                                @Override
                                public void onPreview(LinkPreviewTask.PagePreview pagePreview) {
                                    // Clears whatever attachment view is shown, so only this
                                    // preview card remains.
                                    attachmentResumeLayout.removeAllViews();
                                    // inflate the view for link resume
                                    View resumeLayout = getLayoutInflater().inflate(R.layout.resume_link_layout, null);
                                    attachmentResumeLayout.addView(resumeLayout);
                                    NetworkImageView resumeImage = (NetworkImageView) resumeLayout.findViewById(R.id.imvLinkResumePic);
                                    TextView resumeTitle = (TextView) resumeLayout.findViewById(R.id.tvLinkResumeTitle);
                                    TextView resumeURL = (TextView) resumeLayout.findViewById(R.id.tvLinkResumeURL);
                                    ImageButton deleteButton = (ImageButton) resumeLayout.findViewById(R.id.ibDeleteResumeLink);

                                    // A null or empty image URL leaves the image view as the
                                    // layout defines it, and only the title and URL are filled in.
                                    if (pagePreview.getImageUrl() != null && !pagePreview.getImageUrl().isEmpty()) {
                                        if (imageLoader == null)
                                            imageLoader = DefaultApplication.getInstance().getImageLoader();
                                        resumeImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        resumeImage.setImageUrl(pagePreview.getImageUrl(), imageLoader);
                                    }
                                    resumeTitle.setText(pagePreview.getTitle());
                                    resumeURL.setText(linkUrl);
                                    deleteButton.setVisibility(View.VISIBLE);
                                    // Deleting the card clears both the view and linkUrl, so a
                                    // removed link is not saved.
                                    deleteButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            attachmentResumeLayout.removeAllViews();
                                            linkUrl = null;
                                            showAttachmentBar();
                                        }
                                    });
                                    hideAttachmentBar();
                                }
                            });
                            linkPreviewTask.execute();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_bad_url), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        addImageButton = (ImageButton) findViewById(R.id.ibPostStateAddImage);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), 3);
            }
        });

        takePictureButton = (ImageButton) findViewById(R.id.ibPostStateTakePicture);
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the camera only if some activity handles the capture intent, and passes
                // it a file to write the full-size photo to.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        // Also sets imagePath, which the request-code-4 branch of onActivityResult
                        // reads.
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // If the file could not be created, photoFile stays null and no camera is
                    // started.
                    if (photoFile != null) {
                        // The file is shared through a FileProvider content Uri under this
                        // authority, which must match a provider declared for the app.
                        Uri photoURI = FileProvider.getUriForFile(PostStateActivity.this, "com.dalvivex.post.PostOfferActivity", photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, 4);
                    }
                }
            }
        });

        initViews();
    }

    private void initViews() {
        // Sets up the tag picker: a chip strip for chosen tags and an autocomplete field that
        // queries Parse for suggestions.
        selectedTags = new ArrayList<>();
        tagsChipView = (ChipView) findViewById(R.id.chipTagsPost);
        tagsAutoComplete = (AutoCompleteTextView) findViewById(R.id.atvTagsPost);
        tagsProgressBar = (ProgressBar) findViewById(R.id.pbLoadingOptionsPostTags);
        tagsChipView.setChipBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
        tagsChipView.setChipPadding((int) getResources().getDimension(R.dimen.chip_padding));
        tagsChipView.setChipLayoutRes(R.layout.chip_close);
        // Tapping a chip removes both the chip and its tag from selectedTags.
        tagsChipView.setOnChipClickListener(new OnChipClickListener() {
            @Override
            public void onChipClick(Chip chip) {
                // The chip's data is the same SuggestionItem added in onItemClick, so remove()
                // finds that entry.
                SuggestionItem tag = (SuggestionItem) ((ChipData) chip).getData();
                selectedTags.remove(tag);
                tagsChipView.remove(chip);
                updateTagsVisibility();
            }
        });
        tagsAutoComplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length check also stops the setText("") in onItemClick from starting a
                // query, because an empty field has length 0.
                if (!tagsAutoComplete.isPerformingCompletion()) {
                    // The user is updating the text (or pasting text into the field), so perform filtering.
                    if (tagsAutoComplete.getText().toString().length() < 3)
                        return;
                    tagsProgressBar.setVisibility(View.VISIBLE);
                    // Example: typing "mar" matches active Items whose name contains "mar" in any
                    // case, newest releaseDate first. Pattern.quote keeps characters such as "."
                    // or "+" literal. The console and its platform are included so savePostState
                    // can read them without extra fetches.
                    ParseQuery parseQuery = new ParseQuery("Item");
                    parseQuery.include("console");
                    parseQuery.include("console.platform");
                    parseQuery.whereMatches("name", Pattern.quote(tagsAutoComplete.getText().toString().trim().toLowerCase()), "i");
                    parseQuery.whereEqualTo("active", true);
                    parseQuery.orderByDescending("releaseDate");

                    parseQuery.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> list, ParseException e) {
                            // Hidden in both outcomes. On an error the old suggestions, if any,
                            // stay in place.
                            tagsProgressBar.setVisibility(View.INVISIBLE);
                            if (e == null) {
                                List<SuggestionItem> options = new ArrayList<>();
                                for (ParseObject object : list) {
                                    SuggestionItem item = new SuggestionItem();
                                    // Suggestion label is the item name followed by its console
                                    // name in parentheses, e.g. "Name (Console)".
                                    item.setText(object.getString("name") + " (" + object.getParseObject("console").getString("name") + ")");
                                    item.setParseObject(object);
                                    options.add(item);
                                }
                                showTagSuggestions(options);
                            }
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Picking a suggestion clears the field, records the tag and adds its chip.
        tagsAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tagsAutoComplete.setText("");
                SuggestionItem tag = (SuggestionItem) parent.getItemAtPosition(position);
                selectedTags.add(tag);
                // Dropping the adapter stops the focus listener below from showing stale
                // suggestions again.
                tagsAutoComplete.setAdapter(null);
                tagsChipView.add(new ChipData(tag.getText(), position, tag));
                onTagAdded();
            }
        });
        tagsAutoComplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Shows the suggestion list again on refocus, but only when a non-empty adapter is
                // still set.
                if (hasFocus && tagsAutoComplete.getAdapter() != null && !tagsAutoComplete.getAdapter().isEmpty()) {
                    tagsAutoComplete.showDropDown();
                }
            }
        });
    }

    /**
     * Replaces the adapter on every query result and opens the list at once.
     */
    private void showTagSuggestions(List<SuggestionItem> items) {
        AutoCompleteAdapter adapter = new AutoCompleteAdapter(this,
                R.layout.activity_post_state, R.id.tvOptionAutoComplete, items);
        tagsAutoComplete.setAdapter(adapter);
        tagsAutoComplete.showDropDown();
    }

    private void updateTagsVisibility() {
    }

    private void onTagAdded() {
    }

    /**
     * Creates the dialog once and reuses it, so savePostState and both save callbacks all act on
     * the same instance.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    /**
     * Handles the two image sources: code 4 is the camera writing to imagePath, and code 3 is a
     * gallery Uri in data. Both compress in the background and then build the same removable
     * preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4 && resultCode == RESULT_OK) {
            // The compressor's result is handled as a file path, with null meaning failure.
            // onPostExecute forwards it to onCompressionFinished on the UI thread.
            new ImageCompressor(this, imagePath) {
                @Override
                protected void onPostExecute(Object result) {
                    onCompressionFinished((String) result);
                }

                @Override
                protected void onCompressionFinished(String result) {
                    if (result == null) {
                        Toast.makeText(PostStateActivity.this, "Error", Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Decodes the compressed file and re-encodes it as JPEG at quality 100
                        // into memory. The bytes become the ParseFile sent with the state.
                        Bitmap bmp = BitmapFactory.decodeFile(result);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] image = baos.toByteArray();
                        imageFile = new ParseFile("postStateImage.jpeg", image);
                        // load the attachment layout
                        RelativeLayout imageAttachmentLayout = (RelativeLayout) getLayoutInflater()
                                .inflate(R.layout.picture_with_remove_button, attachmentResumeLayout, false);
                        attachmentResumeLayout.addView(imageAttachmentLayout);
                        // Fixed preview size from dimension resources. CENTER_CROP fills that box
                        // without distortion by cutting off edges.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                (int) getResources().getDimension(R.dimen.max_width_post_img_preview),
                                (int) getResources().getDimension(R.dimen.max_height_post_img_preview));
                        ImageView imageView = (ImageView) imageAttachmentLayout.findViewById(R.id.ivPicture);
                        imageView.setImageBitmap(bmp);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setLayoutParams(layoutParams);
                        // Tapping anywhere on the preview drops the image and brings the
                        // attachment bar back.
                        imageAttachmentLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageFile = null;
                                attachmentResumeLayout.removeAllViews();
                                showAttachmentBar();
                            }
                        });
                        // INVISIBLE, not GONE, so the bar keeps its space and the layout does not
                        // shift.
                        hideAttachmentBar();
                    }
                }
            }.execute();
        }
        // The gallery branch requires data, since the picked image's Uri comes from it. The rest
        // mirrors the camera branch, but with a different file name.
        if (requestCode == 3 && resultCode == RESULT_OK && data != null) {
            Uri selectedImageUri = data.getData();
            new ImageCompressor(this, selectedImageUri) {
                @Override
                protected void onPostExecute(Object result) {
                    onCompressionFinished((String) result);
                }

                @Override
                protected void onCompressionFinished(String result) {
                    if (result == null) {
                        Toast.makeText(PostStateActivity.this, "Error", Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Bitmap bmp = BitmapFactory.decodeFile(result);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] image = baos.toByteArray();
                        imageFile = new ParseFile("commentImage.jpeg", image);
                        // load the attachment layout
                        RelativeLayout imageAttachmentLayout = (RelativeLayout) getLayoutInflater()
                                .inflate(R.layout.picture_with_remove_button, attachmentResumeLayout, false);
                        attachmentResumeLayout.addView(imageAttachmentLayout);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                (int) getResources().getDimension(R.dimen.max_width_post_img_preview),
                                (int) getResources().getDimension(R.dimen.max_height_post_img_preview));
                        ImageView imageView = (ImageView) imageAttachmentLayout.findViewById(R.id.ivPicture);
                        imageView.setImageBitmap(bmp);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setLayoutParams(layoutParams);
                        imageAttachmentLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageFile = null;
                                attachmentResumeLayout.removeAllViews();
                                showAttachmentBar();
                            }
                        });
                        hideAttachmentBar();
                    }
                }
            }.execute();
        }
    }

    private void hideAttachmentBar() {
        attachmentStatusBar.setVisibility(View.INVISIBLE);
    }

    private void showAttachmentBar() {
        attachmentStatusBar.setVisibility(View.VISIBLE);
    }

    /**
     * Makes a uniquely named temp JPEG in the app's external Pictures directory. createTempFile
     * inserts extra characters between prefix and suffix, so two calls in the same second still
     * get different files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save the file path
        imagePath = image.getAbsolutePath();
        return image;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.post_state, menu);
        return true;
    }

    /**
     * The post item validates the text, confirms first when no tag was picked, then saves. Home
     * acts as back. Every item still reaches super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_item_post_state) {
            if (validateContent()) {
                // Posting without tags is allowed, but only after the user presses OK in this
                // confirmation.
                if (selectedTags == null || selectedTags.isEmpty()) {
                    DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            savePostState();
                        }
                    };
                    Utils.showTwoButtonDialog(this, getString(R.string.msg_post_state_tags_empty), getString(R.string.app_name)
                            , getString(R.string.ok), getString(R.string.cancel), okClickListener, Utils.dismissListener()).show();
                } else {
                    savePostState();
                }
            }
        }
        if (id == android.R.id.home) {
            onBackPressed();

        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a dialog and returns false when the text is empty. Text of only spaces passes, since
     * isEmpty checks length only.
     */
    private boolean validateContent() {
        boolean valid = true;
        if (TextUtils.isEmpty(stateEditText.getText().toString())) {
            Utils.createDialog(this, getString(R.string.msg_post_state_content), getString(R.string.app_name)
                    , getString(R.string.ok), Utils.dismissListener(), true).show();
            valid = false;
        }

        return valid;
    }

    /**
     * First step of posting: saves the PostState, and on success hands it to createPost. The
     * progress dialog stays up until createPost finishes.
     */
    private void savePostState() {
        showProgressDialog();
        progressDialog.setMessage(getString(R.string.saving));
        final ParseObject postState = new ParseObject(ParseColumns.ParseClassNames.PostState.getJsonName());
        postState.put(ParseColumns.PostNewFields.content.getJsonName(), stateEditText.getText().toString());
        postState.put(ParseColumns.PostNewFields.user.getJsonName(), ParseUser.getCurrentUser());
        // Each tag adds its item's console and that console's platform, in tag order. Two tags on
        // one console therefore put that console in the list twice.
        if (selectedTags != null && !selectedTags.isEmpty()) {
            List<ParseObject> consoles = new ArrayList<>();
            List<ParseObject> platforms = new ArrayList<>();
            for (SuggestionItem suggestionItem : selectedTags) {
                ParseObject item = suggestionItem.getParseObject();
                ParseObject console = item.getParseObject("console");
                consoles.add(console);
                ParseObject platform = console.getParseObject("platform");
                platforms.add(platform);
            }
            postState.put(ParseColumns.PostNewFields.consoles.getJsonName(), consoles);
            postState.put(ParseColumns.PostNewFields.platforms.getJsonName(), platforms);
        }
        if (imageFile != null) {
            postState.put(ParseColumns.PostNewFields.imageAttached.getJsonName(), imageFile);
        }
        if (linkUrl != null) {
            postState.put(ParseColumns.PostNewFields.urlAttached.getJsonName(), linkUrl);
        }
        // On failure the dialog is closed here. On success it stays open, because createPost still
        // has to save.
        postState.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    progressDialog.dismiss();
                    Utils.createDialog(PostStateActivity.this, getString(R.string.msg_gen_error), getString(R.string.app_name),
                            getString(R.string.ok), Utils.dismissListener(), true).show();
                } else {
                    createPost(postState);
                }
            }
        });
    }

    /**
     * Second step of posting: saves a Post that links to the saved state and repeats its text and
     * tags, then offers a return to StartActivity.
     */
    private void createPost(final ParseObject state) {
        // The user's city pointer as currently held by the Parse user object.
        final ParseObject userCity = ParseUser.getCurrentUser().getParseObject(ParseColumns.UserFields.city.getJsonName());
        final ParseObject postCategory = new ParseObject(ParseColumns.ParseClassNames.PostCategory.getJsonName());
        // Setting only an object id makes this a pointer to an existing category, and nothing is
        // fetched.
        postCategory.setObjectId("XbUOtGumis");
        final ParseObject post = new ParseObject(ParseColumns.ParseClassNames.Post.getJsonName());
        // The status text doubles as the post title.
        post.put(ParseColumns.PostFields.title.getJsonName(), stateEditText.getText().toString());
        post.put(ParseColumns.PostFields.category.getJsonName(), postCategory);
        post.put(ParseColumns.PostFields.city.getJsonName(), userCity);
        post.put(ParseColumns.PostFields.user.getJsonName(), ParseUser.getCurrentUser());
        post.put(ParseColumns.PostFields.postDate.getJsonName(), new Date());
        post.put(ParseColumns.PostFields.postState.getJsonName(), state);
        post.put(ParseColumns.PostFields.active.getJsonName(), true);
        // These literal keys must be the same names savePostState used for consoles and platforms
        // on the state, which has them only when items were picked (put refuses null).
        if (state.has("consoles")) {
            post.put(ParseColumns.PostFields.consoles.getJsonName(), state.getList("consoles"));
            post.put(ParseColumns.PostFields.platforms.getJsonName(), state.getList("platforms"));
        }
        post.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Dismissed in both branches, ending the dialog that savePostState opened.
                progressDialog.dismiss();
                if (e != null) {
                    Utils.createDialog(PostStateActivity.this, getString(R.string.msg_gen_error), getString(R.string.app_name),
                            getString(R.string.ok), Utils.dismissListener(), true).show();
                } else {
                    DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(PostStateActivity.this, StartActivity.class);
                            // NEW_TASK with CLEAR_TASK removes this activity and the rest of the
                            // back stack, so StartActivity becomes the only screen.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                        }
                    };
                    Utils.createDialog(PostStateActivity.this, getString(R.string.msg_post_state_created), getString(R.string.app_name),
                            getString(R.string.ok), okClickListener, true).show();
                }
            }
        });
    }
}
