/*
 * Lets the owner of an existing offer post change its title, description, trade and sell flags,
 * price, requested items and pictures, then writes those changes back to Parse. onCreate reads the
 * user's account row and the picture limit, then fetches the post and fills the form. If the post
 * cannot be loaded, is inactive or belongs to another user, a dialog closes the activity.
 * requestItems and pictures are shared state: the tag search and chip taps add and remove request
 * items, while camera and gallery results and tile taps add and remove pictures, up to maxImages.
 * Saving runs validateForm, then maybe a confirmation, then saveEdits, which copies the form into
 * postObject; SaveOfferTask then uploads the pictures, saves the post and calls a cloud function
 * on a background thread.
 */
package com.dalvivex.post;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.dalvivex.R;
import com.dalvivex.StartActivity;
import com.dalvivex.data.keys.ParseColumns;
import com.dalvivex.util.ImageCompressor;
import com.dalvivex.util.dialog.Constants;
import com.dalvivex.util.dialog.Utils;
import com.dalvivex.util.link.StatusResult;
import com.parse.FindCallback;
import com.parse.ParseCloud;
import com.parse.GetCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.plumillonforge.android.chipview.Chip;
import com.plumillonforge.android.chipview.ChipView;
import com.plumillonforge.android.chipview.OnChipClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Apart from SaveOfferTask, which saves on a background thread, all work here runs in lifecycle,
 * click and Parse callbacks that share the fields below.
 */
public class EditPostOfferActivity extends AppCompatActivity {

    private ScrollView scrollView;
    private ChipView postTagChips;
    private ChipView requestChips;
    private ProgressBar offerTagsProgress;
    private ProgressBar requestTagsProgress;
    private AutoCompleteTextView tradeTagsInput;
    private ImageButton helpPostTagsButton;
    private ImageButton helpTradeTagsButton;
    private ImageButton takePictureButton;
    private ImageButton addPictureButton;
    private LinearLayout photosLayout;
    private EditText titleField;
    private EditText descriptionField;
    private Switch exchangeSwitch;
    private Switch sellSwitch;
    private EditText priceField;

    /**
     * The post being edited. It starts as a pointer built from offerId, is replaced by the fetched
     * object, then is filled by saveEdits and saved by SaveOfferTask.
     */
    private ParseObject postObject;
    /**
     * Object id of the post, read from the launching intent under Constants.postIdKey.
     */
    private String offerId;

    /**
     * Offered items loaded with the post; loadPost fills it once, and saveEdits never writes it
     * back.
     */
    private List<SuggestionItem> offerItems;
    /**
     * Requested items the post will store: loadPost seeds it, drop-down picks add to it, chip taps
     * remove from it, and saveEdits copies it into itemsRequest.
     */
    private List<SuggestionItem> requestItems;
    /**
     * Files shown as previews. showPictures replaces this list with the post's stored list, camera
     * and gallery results append new unsaved files, tile taps remove them, and SaveOfferTask saves
     * them in order.
     */
    private List<ParseFile> pictures;

    /**
     * Picture limit read from the Parse config key MAX_IMAGES_POST_OFFER in loadUserAccount;
     * isMaxImagesReached compares against it.
     */
    private int maxImages;
    /**
     * One dialog reused for loading and saving; showProgress creates it lazily, and each flow
     * changes its message.
     */
    private ProgressDialog progressDialog;
    /**
     * Path of the temp file handed to the camera; createImageFile sets it and the request code 4
     * result reads it.
     */
    private String currentPhotoPath;
    /**
     * The UserAccount row for the current user, set by loadUserAccount only when its query finds
     * one.
     */
    private ParseObject userAccount;
    /**
     * Background the title field had before any error marking; the first validateForm call saves
     * it and it restores every checked field.
     */
    private Drawable defaultFieldBackground;

    /**
     * Binds the views and reads the post id before loadUserAccount and loadPost, because loadPost
     * builds its pointer from offerId. The listeners are attached after the fetch starts; the
     * fetched data reaches the views later, in the fetch callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_post_offer);
        setTitle(getString(R.string.edit_post_offer));

        // The lists exist before loading starts, since loadPost and the listeners add to them.
        offerItems = new ArrayList<>();
        requestItems = new ArrayList<>();
        pictures = new ArrayList<>();
        scrollView = (ScrollView) findViewById(R.id.activity_post_item);
        postTagChips = (ChipView) findViewById(R.id.chipTagsItem);
        requestChips = (ChipView) findViewById(R.id.chipTagsTrade);
        offerTagsProgress = (ProgressBar) findViewById(R.id.pbLoadingOptionsPostTags);
        requestTagsProgress = (ProgressBar) findViewById(R.id.pbLoadingOptionsTradeTags);
        tradeTagsInput = (AutoCompleteTextView) findViewById(R.id.atvTradeTags);
        helpPostTagsButton = (ImageButton) findViewById(R.id.ibHelpTagPost);
        helpTradeTagsButton = (ImageButton) findViewById(R.id.ibHelpTradeTags);
        takePictureButton = (ImageButton) findViewById(R.id.ibTakePicture);
        addPictureButton = (ImageButton) findViewById(R.id.ibAddPicture);
        photosLayout = (LinearLayout) findViewById(R.id.llPostPhotos);
        titleField = (EditText) findViewById(R.id.etTitlePostItem);
        descriptionField = (EditText) findViewById(R.id.etDescPostItem);
        exchangeSwitch = (Switch) findViewById(R.id.swExchangeTrade);
        sellSwitch = (Switch) findViewById(R.id.swExchangeSell);
        priceField = (EditText) findViewById(R.id.etPriceItem);

        Intent intent = getIntent();
        offerId = intent.getStringExtra(Constants.postIdKey);


        // loadUserAccount runs its query synchronously, so maxImages is set before the post fetch
        // begins.
        loadUserAccount();
        loadPost();

        // Pick up the user country price coin to show in hint
        ParseUser user = ParseUser.getCurrentUser();
        ParseObject country = user.getParseObject(ParseColumns.UserFields.country.getJsonName());

        // fetchIfNeededInBackground contacts the server only when the country pointer holds no
        // data yet; on failure the hint from the layout stays.
        country.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null){
                    String isoCode = object.getString(ParseColumns.CurrencyFields.ISO.getJsonName());
                    String coin = object.getString(ParseColumns.CurrencyFields.coin.getJsonName());

                    // The hint is the ISO code followed by the coin in parentheses; for example,
                    // ISO "ABC" and coin "x" give "ABC (x)".
                    priceField.setHint(isoCode.concat(" (").concat(coin).concat(")"));

                }
            }
        });


        // Only postTagChips is styled here; requestChips is set up in setupTagListeners.
        styleChips();
        setupTagListeners();
        setupPhotoButtons();

    }

    /**
     * Finds the current user's UserAccount row and reads the picture limit. Any exception,
     * including one thrown by find, ends in a dialog whose OK finishes the activity, and the
     * finally block dismisses the progress dialog on every path. If no row matches, nothing is set
     * and no dialog appears, so maxImages stays 0.
     */
    private void loadUserAccount(){
        try{
            // Also creates the shared progress dialog on first use, so the finally block always
            // has an instance to dismiss.
            showProgress();
            ParseQuery<ParseObject> query = new ParseQuery<>(ParseColumns.ParseClassNames.UserAccount.getJsonName());
            query.whereEqualTo(ParseColumns.UserAccountFields.user.getJsonName(), ParseUser.getCurrentUser());
            // find blocks until the server answers, and only the first match is used.
            List<ParseObject> list = query.find();

            if (list != null && !list.isEmpty()){
                userAccount = list.get(0);
                ParseConfig parseConfig = ParseConfig.get();

                if (parseConfig != null){
                    maxImages = parseConfig.getInt("MAX_IMAGES_POST_OFFER");
                }else{
                    // Routes a missing config into the catch block so it shows the same error
                    // dialog.
                    throw new Exception("");
                }
            }
        }catch (Exception ex){
            DialogInterface.OnClickListener returnListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };

            Utils.createDialog(EditPostOfferActivity.this, getString(R.string.msg_error_config), getString(R.string.post), getString(R.string.ok), returnListener, false).show();
        }finally {
            progressDialog.dismiss();
        }
    }

    /**
     * Loads the post by id and fills the form. showLoadError, which finishes the activity, is used
     * when the fetch fails, the post is not active, or its user is not the current user. The
     * progress dialog is dismissed on the success path, and by showLoadError.
     */
    private void loadPost(){
        // Shows the dialog again after loadUserAccount dismissed it, with its message switched to
        // loading.
        showProgress();
        progressDialog.setMessage(getString(R.string.loading));
        // A pointer with only the id set; fetchInBackground fills it from the server.
        postObject = ParseObject.create(ParseColumns.ParseClassNames.PostOffer.getJsonName());
        postObject.setObjectId(offerId);
        postObject.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e != null){
                    showLoadError();
                }else{
                    // Keeps the fetched object, so later reads and saveEdits work on server data.
                    postObject = object;
                    if (!postObject.getBoolean(ParseColumns.PostOfferFields.active.getJsonName())){
                        showLoadError();
                    }else{
                        ParseUser currentUser = ParseUser.getCurrentUser();
                        ParseUser postUser = postObject.getParseUser(ParseColumns.PostOfferFields.user.getJsonName());

                        // Only the post's owner may edit; the two users are compared by object id.
                        if (!currentUser.getObjectId().equals(postUser.getObjectId())){
                            showLoadError();
                        }else{
                            titleField.setText(postObject.getString(ParseColumns.PostOfferFields.title.getJsonName()));
                            descriptionField.setText(postObject.getString(ParseColumns.PostOfferFields.description.getJsonName()));
                            exchangeSwitch.setChecked(postObject.getBoolean(ParseColumns.PostOfferFields.interchangeable.getJsonName()));
                            sellSwitch.setChecked(postObject.getBoolean(ParseColumns.PostOfferFields.salable.getJsonName()));
                            // getInt returns 0 when the price is absent, so a post with no price
                            // shows "0" in the field.
                            priceField.setText(postObject.getInt(ParseColumns.PostOfferFields.price.getJsonName()) + "");


                            // The post holds item pointers, so their ids are gathered to fetch
                            // full Item rows with their console included; the chip labels need
                            // both names.
                            List<String> ids = new ArrayList<>();
                            List<ParseObject> items = postObject.getList(ParseColumns.PostOfferFields.itemsOffer.getJsonName());

                            for (ParseObject item : items){
                                ids.add(item.getObjectId());
                            }

                            ParseQuery<ParseObject> queryOfferItems = new ParseQuery<ParseObject>(ParseColumns.ParseClassNames.Item.getJsonName());
                            queryOfferItems.include(ParseColumns.ConsoleFilterFields.console.getJsonName());
                            queryOfferItems.whereContainedIn("objectId", ids);

                            ids = new ArrayList<>();
                            items = postObject.getList(ParseColumns.PostOfferFields.itemsRequest.getJsonName());

                            for (ParseObject item : items){
                                ids.add(item.getObjectId());
                            }

                            ParseQuery<ParseObject> queryRequestItems = new ParseQuery<ParseObject>(ParseColumns.ParseClassNames.Item.getJsonName());
                            queryRequestItems.include(ParseColumns.ConsoleFilterFields.console.getJsonName());
                            queryRequestItems.whereContainedIn("objectId", ids);

                            // Both find calls block inside the fetch callback until they return,
                            // and a ParseException from either one ends in showLoadError.
                            try{
                                List<ParseObject> offerList = queryOfferItems.find();

                                if (offerList != null && !offerList.isEmpty()){
                                    for (ParseObject offerItem : offerList){
                                        SuggestionItem suggestionItem = new SuggestionItem();
                                        suggestionItem.setParseObject(offerItem);
                                        // The label is the item name followed by its console name
                                        // in parentheses, such as "Chess (Board)". The include on
                                        // the query is what makes the console's name readable
                                        // here.
                                        suggestionItem.setText( offerItem.getString("name") + " (" + offerItem.getParseObject("console").getString("name") + ")");
                                        offerItems.add(suggestionItem);

                                        // Offer chips carry their SuggestionItem as data, but
                                        // postTagChips has no click listener, so these chips
                                        // cannot be removed on this screen.
                                        ChipData chip = new ChipData(suggestionItem.getText(), 0, suggestionItem);
                                        postTagChips.add(chip);
                                    }
                                }

                                List<ParseObject> requestList = queryRequestItems.find();

                                if (requestList != null && !requestList.isEmpty()){
                                    for (ParseObject requestItem : requestList){
                                        SuggestionItem suggestionItem = new SuggestionItem();
                                        suggestionItem.setParseObject(requestItem);
                                        suggestionItem.setText( requestItem.getString("name") + " (" + requestItem.getParseObject("console").getString("name") + ")");
                                        requestItems.add(suggestionItem);

                                        // Request chips carry their item so the chip click
                                        // listener can drop the matching entry from requestItems.
                                        ChipData chip = new ChipData(suggestionItem.getText(), 0, suggestionItem);
                                        requestChips.add(chip);
                                    }
                                }

                                // Pictures are drawn only after both item lists have loaded, and
                                // only then does the dialog close.
                                showPictures();
                                progressDialog.dismiss();
                            }catch (ParseException ex){
                                showLoadError();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Replaces pictures with the post's stored files and adds a removable preview tile for each
     * one; taps on a tile and new photos then change that list.
     */
    private void showPictures(){
        pictures = postObject.getList(ParseColumns.PostOfferFields.pictures.getJsonName());

        for (final ParseFile file : pictures){
            // Inflated against photosLayout for its layout params but attached by addView, so
            // tiles are appended in list order.
            final RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.picture_with_remove_button, photosLayout, false);
            photosLayout.addView(layout);

            // The preview size and right margin come from dimens, so every tile gets the same box.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.max_width_post_img_preview), (int) getResources().getDimension(R.dimen.max_height_post_img_preview));
            layoutParams.setMargins(0,0,(int)getResources().getDimension(R.dimen.margin_right_img_post_offer), 0);

            final ImageView photoToShow = (ImageView) layout.findViewById(R.id.ivPicture);
            photoToShow.setLayoutParams(layoutParams);
            photoToShow.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The tag ties the preview to its file.
            photoToShow.setTag(file);

            // A tap anywhere on the tile removes the file from pictures and the tile from the row;
            // v is the tile itself.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pictures.remove(file);
                    photosLayout.removeView(v);
                }
            });

            // These files come from the saved post, so Picasso loads each one by its URL.
            Picasso.with(EditPostOfferActivity.this).load(file.getUrl()).into(photoToShow);
        }
    }

    /**
     * Handles every load failure: it dismisses the shared dialog, then shows a dialog whose OK
     * finishes the activity, so no one edits a post that did not load.
     */
    private void showLoadError(){
        progressDialog.dismiss();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

        Utils.createDialog(EditPostOfferActivity.this, getString(R.string.msg_gen_error), getString(R.string.app_name), getString(R.string.ok), listener, false).show();
    }

    /**
     * Only the offer chips get the accent color and padding here.
     */
    private void styleChips(){
        postTagChips.setChipBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
        postTagChips.setChipPadding(20);
    }

    /**
     * Wires up the help button, the removable request chips and the search box that adds request
     * items.
     */
    private void setupTagListeners(){
        helpTradeTagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The second button opens a chooser for apps that handle ACTION_SEND with
                        // the email MIME type, prefilled with a support address and a subject.
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("message/rfc822");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"ask@support.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "New item");
                        startActivity(Intent.createChooser(intent, "Send Email"));
                    }
                };

                // The first button only dismisses; the second runs the email listener above.
                Utils.showTwoButtonDialog(EditPostOfferActivity.this, getString(R.string.msg_help_trade_tags),  getString(R.string.title_help_trade_tags), getString(R.string.ok), getString(R.string.ask_item), Utils.dismissListener(), listener).show();
            }
        });

        requestChips.setChipPadding(20);
        // Request chips use the chip_close layout because a tap removes them.
        requestChips.setChipLayoutRes(R.layout.chip_close);
        requestChips.setOnChipClickListener(new OnChipClickListener() {
            @Override
            public void onChipClick(Chip chip) {
                // Each request chip was built with its SuggestionItem as data, so the cast
                // recovers the item to remove; List.remove drops the first entry that is equal to
                // it.
                SuggestionItem item = (SuggestionItem) ((ChipData) chip).getData();
                requestItems.remove(item);
                requestChips.remove(chip);
            }
        });

        tradeTagsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // isPerformingCompletion is true while a chosen suggestion is being written into
                // the box; skipping that case keeps a pick from starting a new search.
                if (!tradeTagsInput.isPerformingCompletion()){
                    // Searching starts at three characters: "ab" does nothing, while "abc"
                    // queries. Every later keystroke starts another query.
                    if (tradeTagsInput.getText().toString().length() >= 3){
                        requestTagsProgress.setVisibility(View.VISIBLE);

                        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Item");
                        query.include("console");
                        // The trimmed, lowercased text is quoted and matched case-insensitively,
                        // so characters with regex meaning match literally.
                        query.whereMatches("name", Pattern.quote(tradeTagsInput.getText().toString().trim().toLowerCase()), "i");
                        // Inactive items never show up as suggestions.
                        query.whereEqualTo("active", true);
                        // The newest releases appear first in the drop-down.
                        query.orderByDescending("releaseDate");
                        query.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> objects, ParseException e) {
                                // The spinner is hidden even on error; an error simply shows no
                                // suggestions.
                                requestTagsProgress.setVisibility(View.INVISIBLE);
                                if (e == null) {
                                    List<SuggestionItem> list = new ArrayList<SuggestionItem>();

                                    for(ParseObject object : objects){
                                        SuggestionItem suggestion = new SuggestionItem();
                                        // Uses the same label format as the chips, so a chip added
                                        // on click matches the loaded ones.
                                        suggestion.setText(object.getString("name") + " (" + object.getParseObject("console").getString("name") + ")");
                                        suggestion.setParseObject(object);
                                        list.add(suggestion);
                                    }

                                    showSuggestions(list);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tradeTagsInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing the box leaves length 0, below the three-character threshold, so no
                // search runs.
                tradeTagsInput.setText("");
                SuggestionItem item = (SuggestionItem) parent.getItemAtPosition(position);
                // Nothing checks whether the item is already listed, so picking the same item
                // twice adds it twice, with two chips.
                requestItems.add(item);
                // Removing the adapter stops the focus listener from reopening the old drop-down.
                tradeTagsInput.setAdapter(null);

                // If the item is clicked add it as chip too.
                ChipData newChip = new ChipData(item.getText(), position, item);
                requestChips.add(newChip);
            }
        });

        tradeTagsInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Coming back to the box reopens the last suggestions if any remain.
                if (hasFocus) {
                    if (tradeTagsInput.getAdapter() != null && !tradeTagsInput.getAdapter().isEmpty()) {
                        tradeTagsInput.showDropDown();
                    }
                }
            }
        });
    }

    /**
     * Builds a new adapter for each result list and opens the drop-down at once, so suggestions
     * appear without more typing.
     */
    private void showSuggestions(List<SuggestionItem> items){
        requestTagsProgress.setVisibility(View.INVISIBLE);

        AutoCompleteAdapter adapter = new AutoCompleteAdapter(this, R.layout.activity_post_item, R.id.tvOptionAutoComplete, items);
        tradeTagsInput.setAdapter(adapter);
        tradeTagsInput.showDropDown();
    }

    /**
     * Both buttons check the limit first and show a dialog instead when it is reached. Request
     * codes 4 (camera) and 3 (gallery) are matched in onActivityResult.
     */
    private void setupPhotoButtons(){
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMaxImagesReached()){
                    DialogInterface.OnClickListener listener = Utils.dismissListener();
                    Utils.createDialog(EditPostOfferActivity.this,getString(R.string.msg_max_post_imgs_reached),getString(R.string.app_name), getString(R.string.ok), listener, false).show();
                }else{
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                        } catch (IOException ex) {
                            // Error occurred while creating the File
                            ex.printStackTrace();
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {

                            // FileProvider turns the file into a content URI under this authority,
                            // which must match a provider the app declares; through EXTRA_OUTPUT
                            // the camera writes its full-size image to that URI.
                            Uri photoURI = FileProvider.getUriForFile(EditPostOfferActivity.this,
                                    "com.dalvivex.post.PostOfferActivity",
                                    photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            // Request code 4 tells onActivityResult to read the image from
                            // currentPhotoPath.
                            startActivityForResult(takePictureIntent, 4);
                        }
                    }
                }
            }
        });

        addPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMaxImagesReached()){
                    DialogInterface.OnClickListener listener = Utils.dismissListener();
                    Utils.createDialog(EditPostOfferActivity.this,getString(R.string.msg_max_post_imgs_reached),getString(R.string.app_name), getString(R.string.ok), listener, false).show();
                }else{
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // The chooser lists apps that offer images; request code 3 brings the chosen
                    // URI back in data.
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), 3);
                }
            }
        });
    }

    /**
     * True when the count reaches or passes maxImages. The count includes pictures loaded from
     * the post and new ones from the camera or gallery. maxImages stays 0 when no account row was
     * found.
     */
    private boolean isMaxImagesReached(){
        // A null list counts as under the limit. With maxImages 5, taps are blocked once five
        // pictures are listed; with maxImages 0, every tap is blocked, even with no pictures.
        boolean isLimitReached;
        if (pictures == null){
            isLimitReached = false;
        }else{
            isLimitReached = pictures.size() >= maxImages;
        }

        return isLimitReached;
    }

    /**
     * Creates an empty .jpg in the app's external pictures directory for the camera to fill. The
     * name prefix is JPEG_ plus a yyyyMMdd_HHmmss timestamp, and createTempFile adds a unique part
     * before the suffix, so two photos taken in the same second still get separate files.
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

        // Remember the path so the camera result can be read from it
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Both branches compress the new image, turn it into an unsaved ParseFile and add a removable
     * preview. The picture limit was checked when the button was tapped, not here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4 && resultCode == RESULT_OK) {
            // The compressor reads the photo from the path that createImageFile stored. Its result
            // is used as the path of the compressed image, and null means failure.
            ImageCompressor compressor = new ImageCompressor(EditPostOfferActivity.this, currentPhotoPath) {
                @Override
                protected void onPostExecute(String s) {
                    onCompressionFinished(s);
                }

                @Override
                protected void onCompressionFinished(String result) {
                    if (result == null){
                        Toast.makeText(EditPostOfferActivity.this, "Error", Toast.LENGTH_LONG).show();
                    }else{
                        // The compressed file is decoded and re-encoded as JPEG bytes at quality
                        // 100 for upload.
                        Bitmap bitmap = BitmapFactory.decodeFile(result);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray = stream.toByteArray();

                        // This file lives only in memory until SaveOfferTask saves it, and every
                        // new picture has the name postimage.jpeg.
                        final ParseFile file = new ParseFile("postimage.jpeg", byteArray);

                        //Add file to pictures.
                        pictures.add(file);

                        final RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.picture_with_remove_button, photosLayout, false);
                        photosLayout.addView(layout);

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.max_width_post_img_preview), (int) getResources().getDimension(R.dimen.max_height_post_img_preview));
                        layoutParams.setMargins(0,0,(int)getResources().getDimension(R.dimen.margin_right_img_post_offer), 0);

                        final ImageView photoToShow = (ImageView) layout.findViewById(R.id.ivPicture);
                        // The preview shows the decoded bitmap directly, because the file has no
                        // URL yet.
                        photoToShow.setImageBitmap(bitmap);

                        photoToShow.setLayoutParams(layoutParams);
                        photoToShow.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        photoToShow.setTag(file);

                        // Same tap-to-remove rule as for loaded pictures.
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pictures.remove(file);
                                photosLayout.removeView(v);
                            }
                        });
                    }
                }
            };

            compressor.execute();
        }

        // The gallery branch is handled the same way, except the compressor reads from the content
        // URI the picker returned; a null data intent is ignored.
        if (requestCode == 3 && resultCode == RESULT_OK && data != null) {
            ImageCompressor compressor = new ImageCompressor(EditPostOfferActivity.this, data.getData()) {
                @Override
                protected void onPostExecute(String s) {
                    onCompressionFinished(s);
                }

                @Override
                protected void onCompressionFinished(String result) {
                    if (result == null){
                        Toast.makeText(EditPostOfferActivity.this, "Error", Toast.LENGTH_LONG).show();
                    }else{
                        Bitmap bitmap = BitmapFactory.decodeFile(result);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray = stream.toByteArray();

                        final ParseFile file = new ParseFile("postimage.jpeg", byteArray);

                        //Add file to pictures.
                        pictures.add(file);

                        final RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.picture_with_remove_button, photosLayout, false);
                        photosLayout.addView(layout);

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.max_width_post_img_preview), (int) getResources().getDimension(R.dimen.max_height_post_img_preview));
                        layoutParams.setMargins(0,0,(int)getResources().getDimension(R.dimen.margin_right_img_post_offer), 0);

                        final ImageView photoToShow = (ImageView) layout.findViewById(R.id.ivPicture);
                        photoToShow.setImageBitmap(bitmap);

                        photoToShow.setLayoutParams(layoutParams);
                        photoToShow.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        photoToShow.setTag(file);

                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pictures.remove(file);
                                photosLayout.removeView(v);
                            }
                        });
                    }
                }
            };

            compressor.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_edit_post_offer_menu, menu);
        return true;
    }

    /**
     * Every menu tap is also passed to the superclass; only the save item runs validateAndSave.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.menu_item_save_post_offer_edition:
                validateAndSave();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs validateForm, then picks at most one warning. Cases go from most to least specific:
     * trade on with no request items and no pictures, then trade on with no request items, then no
     * pictures. For example, trade on with one request item and no pictures falls to the third
     * case. Each warning's continue button calls saveEdits and its cancel button dismisses; if
     * nothing is missing, saveEdits runs directly.
     */
    private void validateAndSave(){
        if (validateForm()){
            // This case has to come first because it is both of the next two conditions at once;
            // otherwise the no-trade-tags warning would hide the missing pictures.
            if (exchangeSwitch.isChecked() && requestItems.isEmpty() && pictures.isEmpty()){
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveEdits();
                    }
                };
                Utils.showTwoButtonDialog(this,getString(R.string.msg_post_with_no_images_nor_trade_tags), getString(R.string.post), getString(R.string.continue_text), getString(R.string.cancel),listener, Utils.dismissListener());
            }else if (exchangeSwitch.isChecked() && requestItems.isEmpty()){
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveEdits();
                    }
                };
                Utils.showTwoButtonDialog(this,getString(R.string.msg_post_with_no_trade_tags), getString(R.string.post), getString(R.string.continue_text), getString(R.string.cancel),listener, Utils.dismissListener());
            }else if (pictures.isEmpty()){
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveEdits();
                    }
                };
                Utils.showTwoButtonDialog(this,getString(R.string.msg_post_with_no_images), getString(R.string.post), getString(R.string.continue_text), getString(R.string.cancel),listener, Utils.dismissListener());
            }else{
                saveEdits();
            }
        }
    }

    /**
     * Copies the form into postObject, then shows the saving dialog and starts SaveOfferTask,
     * which stores the pictures and the post. Offered items are not written, so the stored offer
     * list stays as fetched.
     */
    private void saveEdits(){
        postObject.put(ParseColumns.PostOfferFields.title.getJsonName(), titleField.getText().toString().trim());
        postObject.put(ParseColumns.PostOfferFields.description.getJsonName(), descriptionField.getText().toString().trim());
        postObject.put(ParseColumns.PostOfferFields.salable.getJsonName(), sellSwitch.isChecked());
        postObject.put(ParseColumns.PostOfferFields.interchangeable.getJsonName(), exchangeSwitch.isChecked());

        // The request list is rebuilt from requestItems, so removed chips drop out and new picks
        // are included.
        List<ParseObject> itemsToTrade = new ArrayList<ParseObject>();
        for (SuggestionItem item : requestItems){
            itemsToTrade.add(item.getParseObject());
        }

        postObject.put(ParseColumns.PostOfferFields.itemsRequest.getJsonName(), itemsToTrade);

        if (sellSwitch.isChecked()){
            // validateForm has made sure the field is not empty when selling; the text is parsed
            // as a whole number, so "150" stores 150.
            postObject.put(ParseColumns.PostOfferFields.price.getJsonName(), Long.parseLong(priceField.getText().toString()));
        }else{
            // A post no longer for sale loses its price instead of keeping the old one.
            postObject.remove(ParseColumns.PostOfferFields.price.getJsonName());
        }

        showProgress();
        progressDialog.setMessage(getString(R.string.saving));
        new SaveOfferTask().execute();
    }

    /**
     * Marks each failing field with the error background and restores it once valid, so a repeated
     * save clears old marks. Every check runs, so all bad fields are marked at once, then one
     * summary dialog appears and false is returned.
     */
    private boolean validateForm(){
        boolean valid = true;

        // Captured once, before any field is marked, so the restored background is the original.
        if (defaultFieldBackground == null){
            defaultFieldBackground = titleField.getBackground();
        }

        // TextUtils.isEmpty only catches zero length, so a title of spaces passes here and is then
        // trimmed to empty by saveEdits.
        if (TextUtils.isEmpty(titleField.getText())){
            titleField.setBackgroundResource(R.drawable.background_rounded_field_error);
            valid = false;
        }else{
            // View.setBackground needs API 16; on older versions a corrected field keeps its error
            // background.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                titleField.setBackground(defaultFieldBackground);
            }
        }

        if (TextUtils.isEmpty(descriptionField.getText())){
            descriptionField.setBackgroundResource(R.drawable.background_rounded_field_error);
            valid = false;
        }else{
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                descriptionField.setBackground(defaultFieldBackground);
            }
        }

        // At least one of exchange or sell must be on. The error marks the row holding the
        // switches, and a transparent color clears it.
        if (!exchangeSwitch.isChecked()  && !sellSwitch.isChecked()){
            ((View) exchangeSwitch.getParent()).setBackgroundResource(R.drawable.background_rounded_field_error);
            valid = false;
        }else{
            ((View) exchangeSwitch.getParent()).setBackgroundColor(Color.TRANSPARENT);
        }

        // A price is required only when selling; a trade-only post may leave the field empty.
        if (sellSwitch.isChecked() && TextUtils.isEmpty(priceField.getText())){
            priceField.setBackgroundResource(R.drawable.background_rounded_field_error);
            valid = false;
        }else{
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                priceField.setBackground(defaultFieldBackground);
            }
        }

        if (!valid){
            DialogInterface.OnClickListener listener = Utils.dismissListener();
            Utils.createDialog(this, getString(R.string.msg_error_post_form), getString(R.string.title_error_post_form),getString(R.string.ok), listener, false).show();
        }

        return valid;
    }

    /**
     * Creates the dialog only once, so every caller shares it and later setMessage calls change
     * the text shown. The user cannot cancel it; each flow dismisses it itself.
     */
    private void showProgress(){
        if (progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.posting));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }

        progressDialog.show();
    }

    /**
     * Saves the pictures, the post and the thumbs off the UI thread, then reports the result back
     * on it.
     */
    private class SaveOfferTask extends AsyncTask<Void, Boolean, StatusResult>{

        @Override
        protected StatusResult doInBackground(Void... params) {
            return saveAll(params);
        }

        @Override
        protected void onPostExecute(StatusResult statusResult) {
            showResult(statusResult);
        }

        /**
         * Starts from success and switches to failure at the first error. Files are saved one at a
         * time in list order, and the first failing file ends the task before the post is touched.
         * Only after every file saves does the post get the saved list and get saved, and then the
         * cloud function is called with its id.
         */
        protected StatusResult saveAll(Void... params){
            StatusResult result = new StatusResult(Constants.ONE, getString(R.string.post_edited_ok));
            List<ParseFile> filesSaved = new ArrayList<ParseFile>();

            //Save the files first.
            for (ParseFile file : pictures){
                try {
                    file.save();
                    filesSaved.add(file);
                } catch (ParseException e) {
                    result.setStatus(Constants.NONE);
                    result.setMessage(getString(R.string.post_save_images_error));
                    return result;
                }
            }

            //If all are saved
            try {
                // filesSaved holds the same files as pictures, in the same order, so tiles removed
                // by tapping are also dropped from the post.
                postObject.put(ParseColumns.PostOfferFields.pictures.getJsonName(), filesSaved);
                postObject.save();
                // The thumbs the detail shows are made again from the saved pictures.
                HashMap<String, Object> cloudParams = new HashMap<String, Object>();
                cloudParams.put("postofferid", postObject.getObjectId());
                // Runs synchronously like the saves, and its return value is ignored.
                ParseCloud.callFunction("createPostThumbs", cloudParams);
            } catch (ParseException e) {
                // Reached if either the post save or the cloud call fails; a cloud failure after a
                // successful save still reports the save error.
                result.setStatus(Constants.NONE);
                result.setMessage(getString(R.string.post_saved_error));
            }

            return result;
        }

        /**
         * Runs after the task finishes. On success, a dialog's OK restarts at StartActivity; on
         * failure, the form stays so the user can try again.
         */
        protected void showResult(StatusResult result){
            progressDialog.dismiss();
            if (result.getStatus() == Constants.ONE){
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent startIntent = new Intent(EditPostOfferActivity.this, StartActivity.class);
                        // CLEAR_TASK together with NEW_TASK empties the task's back stack, so this
                        // activity does not remain beneath StartActivity.
                        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(startIntent);
                    }
                };

                Utils.createDialog(EditPostOfferActivity.this, result.getMessage(), getString(R.string.post), getString(R.string.ok), listener, false).show();
            }else{
                DialogInterface.OnClickListener listener = Utils.dismissListener();
                Utils.createDialog(EditPostOfferActivity.this, result.getMessage(), getString(R.string.post), getString(R.string.ok), listener, true).show();
            }
        }
    }
}
