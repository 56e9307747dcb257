/*
 * Lets a signed-in user compose and publish an offer: items they own, items they want in trade, an
 * optional sale price and up to a configured number of photos. onCreate wires the views and calls
 * loadTagLimits. That method reads the account's item allowance from Parse config, subtracts the
 * items already listed in the user's active offers and drives the remaining-tags counter, which
 * addTag and removeTag then keep in step as chips come and go. Publishing runs confirmPost, then
 * validateForm, then doPost, then SavePostTask, which saves the photos and the offer off the main
 * thread and runs cloud functions. On success showPostCreatedDialog offers the post link and up to
 * five related posts, with state shared through fields such as selectedTags, photos,
 * selectedTagCount, maxTags and postOffer.
 */
package com.dalvivex.post;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dalvivex.R;
import com.dalvivex.StartActivity;
import com.dalvivex.data.keys.ParseColumns;
import com.dalvivex.data.keys.ParseColumns.ParseClassNames;
import com.dalvivex.data.keys.ParseColumns.PostFields;
import com.dalvivex.data.keys.ParseColumns.PostOfferFields;
import com.dalvivex.data.keys.ParseColumns.UserAccountFields;
import com.dalvivex.data.keys.ParseColumns.UserFields;
import com.dalvivex.post.offer.Offer;
import com.dalvivex.user.ListUserPostsActivity;
import com.dalvivex.util.ImageCompressor;
import com.dalvivex.util.activity.LinkExplorerActivity;
import com.dalvivex.util.dialog.Constants;
import com.dalvivex.util.dialog.Utils;
import com.dalvivex.util.link.StatusResult;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Holds both the form state and the upload task; SavePostTask reads photos and postOffer and
 * writes progressMessage from its worker thread, while everything else is touched from UI
 * callbacks.
 */
public class PostOfferActivity extends AppCompatActivity {
    /**
     * Absolute path of the temporary file the camera writes into; createImageFile sets it before
     * the capture intent starts, and onActivityResult reads it for request code 4.
     */
    String currentPhotoPath;
    private View actionBarView;
    private TextSwitcher tagsCounter;
    private RelativeLayout tagsLayout;
    private EditText titleInput, descriptionInput, priceInput;
    private Switch tradeSwitch, sellSwitch;
    private ScrollView scrollView;
    private Animation tagsInAnimIncrease, tagsOutAnimDecrease, tagsInAnimDecrease,
            tagsOutAnimIncrease;
    private ProgressDialog progressDialog;
    /**
     * Number of tags the user may still use across all offers, before this form's own selections
     * are counted. loadTagLimits first resets it to Constants.LIMIT, then replaces it with the
     * account-category allowance minus the items in other active offers. The counter always shows
     * maxTags minus selectedTagCount.
     */
    private Integer maxTags;

    /**
     * Chosen suggestions for offered items and requested trade items. Each entry holds the Parse
     * Item its chip stands for and is also the data object of that ChipData, so a chip click can
     * remove the same entry by equality.
     */
    private List<SuggestionItem> selectedTags, selectedTradeTags;
    private AutoCompleteTextView tagsInput, tradeTagsInput;
    private ChipView tagsChipView, tradeTagsChipView;
    private ImageButton helpTagButton, helpTradeTagsButton, takePictureButton, addPictureButton;
    private Button postItemsButton;
    private LinearLayout photosLayout;

    private ProgressBar tradeTagsLoading, tagsLoading;

    private ParseObject userAccount;
    /**
     * Number of offered-item chips currently selected; only addTag and removeTag change it, and
     * trade tags never count against the limit.
     */
    private int selectedTagCount;
    /**
     * Photos waiting to be uploaded, in the order they were added; SavePostTask saves them one by
     * one before the offer itself.
     */
    private List<ParseFile> photos;
    private Drawable defaultBackground;

    /**
     * Photo cap read from the config key MAX_IMAGES_POST_OFFER in loadTagLimits; it stays 0 until
     * that read succeeds.
     */
    private int maxImages;
    /**
     * Built by doPost, saved by SavePostTask and read by showPostCreatedDialog for its object id,
     * so it is null before the first post attempt.
     */
    private Offer postOffer;
    /**
     * Written on the SavePostTask worker thread just before each publishProgress call, then read
     * on the UI thread in updateProgress.
     */
    private String progressMessage;
    /**
     * TextSwitcher calls this factory for the two TextViews it alternates between when animating
     * the tag counter, so both get the same white medium style.
     */
    private ViewSwitcher.ViewFactory viewFactory = new ViewSwitcher.ViewFactory() {
        @Override
        public View makeView() {
            // create new textView and set the properties like color, size etc
            TextView textView = new TextView(PostOfferActivity.this);
            textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            textView.setTextAppearance(PostOfferActivity.this,
                    android.R.style.TextAppearance_Medium);
            textView.setTextColor(Color.WHITE);
            return textView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_item);
        this.setTitle(getString(R.string.post_item_btn));

        // The action bar shows only the custom layout, which holds the tag counter and the post
        // button; the views below are looked up inside that custom view, not in the activity
        // layout.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.action_bar_post_offer_layout);
        actionBarView = getSupportActionBar().getCustomView();
        tagsLayout = (RelativeLayout) actionBarView.findViewById(R.id.rlPostOfferTags);
        tagsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, maxTags 5 and selectedTagCount 2 give a message saying 3 tags are
                // available.
                Integer availableTags = maxTags - selectedTagCount;
                String message = getString(R.string.msg_tags_available, availableTags);
                Dialog dialog = Utils.createDialog(PostOfferActivity.this, message,
                        getString(R.string.app_name), getString(R.string.ok), Utils.dismissListener(),
                        false);
                dialog.show();
            }
        });
        tagsCounter = (TextSwitcher) actionBarView.findViewById(R.id.tvTags);
        tagsCounter.setFactory(viewFactory);
        postItemsButton = (Button) actionBarView.findViewById(R.id.btnPostItems);
        postItemsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                confirmPost();
            }
        });

        // removeTag installs the Decrease pair and addTag the Increase pair, each just before
        // changing the counter text, so the digit slides in the matching direction.
        tagsInAnimDecrease = Utils.slideInFromRight();
        tagsOutAnimDecrease = Utils.slideOutToLeft();
        tagsInAnimIncrease = Utils.slideInFromLeft();
        tagsOutAnimIncrease = Utils.slideOutToRight();

        ParseUser currentUser = ParseUser.getCurrentUser();
        // Users who have not yet seen the posting tutorial get it launched on top of this screen;
        // the form below is still set up as usual.
        boolean postOfferTutorialSeen = currentUser
                .getBoolean(UserFields.postOfferTutorialSeen.getJsonName());
        if (!postOfferTutorialSeen) {
            Intent intent = new Intent(PostOfferActivity.this, PostOfferSlideActivity.class);
            startActivity(intent);
        }

        selectedTags = new ArrayList<SuggestionItem>();
        selectedTradeTags = new ArrayList<SuggestionItem>();
        photos = new ArrayList<ParseFile>();
        scrollView = (ScrollView) findViewById(R.id.activity_post_item);
        tagsChipView = (ChipView) findViewById(R.id.chipTagsItem);
        tradeTagsChipView = (ChipView) findViewById(R.id.chipTagsTrade);
        tagsLoading = (ProgressBar) findViewById(R.id.pbLoadingOptionsPostTags);
        tradeTagsLoading = (ProgressBar) findViewById(R.id.pbLoadingOptionsTradeTags);
        tagsInput = (AutoCompleteTextView) findViewById(R.id.atvTagsPost);
        tradeTagsInput = (AutoCompleteTextView) findViewById(R.id.atvTradeTags);
        helpTagButton = (ImageButton) findViewById(R.id.ibHelpTagPost);
        helpTradeTagsButton = (ImageButton) findViewById(R.id.ibHelpTradeTags);
        takePictureButton = (ImageButton) findViewById(R.id.ibTakePicture);
        addPictureButton = (ImageButton) findViewById(R.id.ibAddPicture);
        photosLayout = (LinearLayout) findViewById(R.id.llPostPhotos);
        titleInput = (EditText) findViewById(R.id.etTitlePostItem);
        descriptionInput = (EditText) findViewById(R.id.etDescPostItem);
        tradeSwitch = (Switch) findViewById(R.id.swExchangeTrade);
        sellSwitch = (Switch) findViewById(R.id.swExchangeSell);
        priceInput = (EditText) findViewById(R.id.etPriceItem);

        // The country pointer may not be fetched yet, so it is fetched in the background. On
        // success the price hint becomes the ISO code followed by the coin in parentheses; on
        // error the hint stays as laid out.
        ParseUser.getCurrentUser().getParseObject(UserFields.country.getJsonName())
                .fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if (e == null) {
                            String iso = object.getString(ParseColumns.CurrencyFields.ISO
                                    .getJsonName());
                            String coin = object.getString(ParseColumns.CurrencyFields.coin
                                    .getJsonName());
                            priceInput.setHint(iso.concat(" (").concat(coin).concat(")"));
                        }
                    }
                });

        // loadTagLimits must run after tagsCounter and tagsInput are looked up, because it writes
        // to both; it runs again in onResume.
        loadTagLimits();
        setupTagsInput();
        setupTradeTagsInput();
        setupPhotoButtons();

    }

    /**
     * Shown after a successful save. It needs postOffer to hold the saved object id, because the
     * link text, the copy action and the share action all build the post URL from it.
     */
    private void showPostCreatedDialog() {
        View sampleLayout = LayoutInflater.from(this).inflate(R.layout.dialog_post_created, null);
        AlertDialog postCreatedDialog = Utils.createDialog(this, null, null, null, null, true);
        postCreatedDialog.setView(sampleLayout);
        DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the task leaves StartActivity as the only screen, so back does not
                // return to this finished form.
                Intent startIntent = new Intent(PostOfferActivity.this, StartActivity.class);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(startIntent);
            }
        };

        TextView postUrl = (TextView) sampleLayout.findViewById(R.id.etPostCreatedLink);
        postUrl.setText(Utils.postUrl(postOffer.getObjectId()));
        ImageView copyButton = (ImageView) sampleLayout.findViewById(R.id.ivCopyPostLink);
        copyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getString(R.string.app_name),
                        Utils.postUrl(postOffer.getObjectId()));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(PostOfferActivity.this, getString(R.string.msg_link_copied),
                        Toast.LENGTH_LONG).show();
            }
        });
        ImageView shareButton = (ImageView) sampleLayout.findViewById(R.id.ivSharePost);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String text = Utils.postUrl(postOffer.getObjectId());
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));

            }
        });

        final LinearLayout suggestionsLayout = (LinearLayout) sampleLayout
                .findViewById(R.id.llPostSuggestions);
        postCreatedDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.close),
                closeListener);

        // A pointer-only object used as a query filter; setting just its object id is enough for
        // whereEqualTo on a pointer field.
        ParseObject postCategory = new ParseObject(ParseClassNames.PostCategory.getJsonName());
        postCategory.setObjectId("cdX1CGy08t");

        final ParseUser currentUser = ParseUser.getCurrentUser();

        // Offered and requested items are merged, so a post matches if its itemsRelated shares any
        // item with either list. getItemsRequest may be null, and then only the offered items are
        // used.
        List<ParseObject> items = new ArrayList<ParseObject>(postOffer.getItemsOffer());
        if (postOffer.getItemsRequest() != null) {
            items.addAll(postOffer.getItemsRequest());
        }
        // Finds at most five active posts by other users in the given category. include fetches
        // each post's postOffer, so its title, date and items can be read in the callback without
        // further queries.
        ParseQuery<ParseObject> postSuggestionsQuery = ParseQuery
                .getQuery(ParseClassNames.Post.getJsonName());
        postSuggestionsQuery.whereContainedIn(PostFields.itemsRelated.getJsonName(), items);
        postSuggestionsQuery.whereNotEqualTo(PostFields.user.getJsonName(), currentUser);
        postSuggestionsQuery.whereEqualTo(PostFields.category.getJsonName(), postCategory);
        postSuggestionsQuery.whereEqualTo(PostFields.active.getJsonName(), true);
        postSuggestionsQuery.include(PostFields.postOffer.getJsonName());
        postSuggestionsQuery.setLimit(5);
        postSuggestionsQuery.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> posts, ParseException e) {
                // The layout is cleared before filling, so either the rows or the not-found
                // message appear alone.
                suggestionsLayout.removeAllViews();
                if (e == null && posts != null && !posts.isEmpty()) {
                    for (ParseObject post : posts) {
                        final ParseObject parseObject = post.getParseObject(PostFields.postOffer
                                .getJsonName());
                        View postResume = getLayoutInflater()
                                .inflate(R.layout.post_resume_layout, null);
                        TextView title = (TextView) postResume.findViewById(R.id.tvPostResumeTitle);
                        title.setText(parseObject.getString(PostOfferFields.title.getJsonName()));
                        TextView date = (TextView) postResume.findViewById(R.id.tvPostResumeDate);
                        date.setText(Utils.formatDate(parseObject
                                .getDate(PostOfferFields.postDate.getJsonName())));
                        TextView numberItems = (TextView) postResume
                                .findViewById(R.id.tvPostResumeState);
                        // The count is the size of that offer's itemsOffer list; for example, an
                        // offer with 3 items yields a row showing 3.
                        numberItems.setText(getString(R.string.number_items_in_post, parseObject
                                .getList(PostOfferFields.itemsOffer.getJsonName()).size()));
                        numberItems.setVisibility(View.VISIBLE);

                        postResume.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent startIntent = new Intent(PostOfferActivity.this,
                                        PostOfferDetailActivity.class);
                                // The detail screen receives the id of the included postOffer, not
                                // the id of the matched Post.
                                startIntent.putExtra(Constants.postIdKey, parseObject.getObjectId());
                                startActivity(startIntent);

                            }
                        });

                        suggestionsLayout.addView(postResume);
                    }
                } else {
                    // Both query errors and empty results end here, so a failed query shows the
                    // same not-found message as having no matches.
                    TextView noSuggestionsText = Utils.createMediumTextView(PostOfferActivity.this);
                    noSuggestionsText.setText(getString(R.string.msg_post_suggestions_not_found));
                    suggestionsLayout.addView(noSuggestionsText);
                }
            }
        });
        postCreatedDialog.show();
    }

    /**
     * Recomputes maxTags and maxImages from the server, then updates the counter and the tag
     * input. The queries use blocking find and ParseConfig.get calls, so the method returns only
     * once they finish, with the progress dialog shown meanwhile. Any exception, such as a missing
     * account category or config key, shows an error dialog whose OK finishes the activity.
     * finally dismisses the progress dialog on every path.
     */
    private void loadTagLimits() {
        try {
            // The base value is reset first, so a repeated call does not subtract the other offers
            // twice.
            this.maxTags = Constants.LIMIT;
            showProgressDialog();
            ParseQuery<ParseObject> accountQuery = new ParseQuery<ParseObject>(
                    ParseClassNames.UserAccount.getJsonName());
            accountQuery.whereEqualTo(UserAccountFields.user.getJsonName(),
                    ParseUser.getCurrentUser());
            List<ParseObject> accounts = accountQuery.find();
            // With no UserAccount row nothing more is loaded: maxTags stays at Constants.LIMIT and
            // maxImages keeps its previous value.
            if (accounts != null && !accounts.isEmpty()) {
                this.userAccount = accounts.get(0);
                ParseConfig config = ParseConfig.get();

                // A null config is turned into an exception so it takes the same error-dialog path
                // as a failed query.
                if (config == null) {
                    throw new Exception("");
                }

                // The tag limit depends on the category of the user's account
                String accountId = userAccount
                        .getParseObject(UserAccountFields.accountCategory.getJsonName())
                        .getObjectId();
                // The first element of MAX_POST_OFFER_ITEMS is an object keyed by account-category
                // id. For example, if it maps the user's category to 10, maxTags becomes 10 before
                // other offers are subtracted.
                JSONArray postOfferJson = config.getJSONArray("MAX_POST_OFFER_ITEMS");
                maxImages = config.getInt("MAX_IMAGES_POST_OFFER");

                maxTags = postOfferJson.getJSONObject(0).getInt(accountId);
                tagsCounter.setText(String.valueOf(maxTags - selectedTagCount));
                // A reload may free room that an earlier full count took away.
                tagsInput.setEnabled(maxTags > selectedTagCount);

                // Load offered tags
                ParseQuery<ParseObject> offerOfferQuery = new ParseQuery<ParseObject>(
                        ParseClassNames.PostOffer.getJsonName());
                // Only itemsOffer is fetched, since the loop below needs nothing but each list's
                // length.
                offerOfferQuery.selectKeys(Arrays.asList(PostOfferFields.itemsOffer.getJsonName()));
                offerOfferQuery.whereEqualTo(PostOfferFields.user.getJsonName(),
                        ParseUser.getCurrentUser());
                offerOfferQuery.whereEqualTo(PostOfferFields.active.getJsonName(), true);
                int numOfferItems = 0;
                List<ParseObject> offers = offerOfferQuery.find();
                if (offers != null && !offers.isEmpty()) {
                    for (ParseObject offer : offers) {
                        // Worked example: an allowance of 10 and two active offers with 3 and 4
                        // items give numOfferItems 7 and maxTags 3. With 2 tags already selected
                        // here, the counter shows 1 and the input stays enabled.
                        numOfferItems = numOfferItems
                                + offer.getList(PostOfferFields.itemsOffer.getJsonName())
                                .size();
                    }

                    maxTags = maxTags - numOfferItems;
                    Integer availableTags = maxTags - selectedTagCount;
                    tagsCounter.setText(availableTags.toString());
                    tagsInput.setEnabled(availableTags > 0);
                    // When other offers already use the whole allowance, this dialog's OK finishes
                    // the screen and its other button opens the user's post list. With no active
                    // offers at all this block is skipped, and the counter keeps the value set
                    // above.
                    if (maxTags <= 0) {
                        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PostOfferActivity.this.finish();
                            }
                        };
                        DialogInterface.OnClickListener goToPostsListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(PostOfferActivity.this,
                                        ListUserPostsActivity.class);
                                startActivity(intent);
                            }

                        };

                        Dialog dialog = Utils.showTwoButtonDialog(this,
                                getString(R.string.msg_no_tags_free), getString(R.string.post),
                                getString(R.string.ok), getString(R.string.go_my_posts),
                                cancelListener, goToPostsListener);
                        dialog.show();
                    }
                }
            }
        } catch (Exception e) {
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PostOfferActivity.this.finish();
                }
            };

            Dialog dialog = Utils.createDialog(this, getString(R.string.msg_error_config),
                    getString(R.string.post), getString(R.string.ok), cancelListener, false);
            dialog.show();
        } finally {
            progressDialog.dismiss();
        }
    }

    /**
     * Both buttons check the photo cap first. The camera uses request code 4 and the gallery code
     * 3, and onActivityResult tells the two results apart by these codes.
     */
    private void setupPhotoButtons() {
        this.takePictureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isMaxPhotosReached()) {
                    Dialog dialog = Utils.createDialog(PostOfferActivity.this,
                            getString(R.string.msg_max_post_imgs_reached),
                            getString(R.string.app_name), getString(R.string.ok),
                            Utils.dismissListener(), false);
                    dialog.show();
                } else {

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the
                    // intent

                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        // If the file cannot be created, the error is only printed and no camera
                        // is launched, so the tap has no visible effect.
                        try {
                            photoFile = createImageFile();
                        } catch (IOException ex) {
                            // Error occurred while creating the File
                            ex.printStackTrace();
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The authority string must match a FileProvider declared for the app,
                            // otherwise getUriForFile throws IllegalArgumentException. The content
                            // URI lets the camera app write into the file created above.
                            Uri photoURI = FileProvider.getUriForFile(PostOfferActivity.this,
                                    "com.dalvivex.post.PostOfferActivity", photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            startActivityForResult(takePictureIntent, 4);
                        }
                    }
                }
            }
        });

        this.addPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (isMaxPhotosReached()) {
                    Dialog dialog = Utils.createDialog(PostOfferActivity.this,
                            getString(R.string.msg_max_post_imgs_reached),
                            getString(R.string.app_name), getString(R.string.ok),
                            Utils.dismissListener(), false);
                    dialog.show();
                } else {

                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(
                            Intent.createChooser(intent, getString(R.string.select_picture)),
                            3);
                }

            }
        });
    }

    /**
     * True only when the list size equals maxImages exactly; with maxImages 4 and four photos,
     * both buttons show the limit dialog instead of opening a picker.
     */
    private boolean isMaxPhotosReached() {
        return photos != null && photos.size() == this.maxImages;
    }

    /**
     * Wires the trade-tag field the same way as setupTagsInput, except that trade tags are not
     * counted against maxTags, so adding or removing one never updates the counter.
     */
    private void setupTradeTagsInput() {
        this.helpTradeTagsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The second button dismisses the help dialog, then opens an email chooser with a
                // preset recipient and subject.
                DialogInterface.OnClickListener askAdminListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "ask@swapshop.example" });
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "New item");
                        startActivity(Intent.createChooser(emailIntent, "Send Email"));
                    }
                };

                Utils.showTwoButtonDialog(PostOfferActivity.this, getString(R.string.msg_help_trade_tags),
                        getString(R.string.title_help_trade_tags), getString(R.string.ok),
                        getString(R.string.ask_item), Utils.dismissListener(), askAdminListener)
                        .show();

            }
        });

        this.tradeTagsChipView.setChipPadding((int) getResources().getDimension(
                R.dimen.chip_padding));
        this.tradeTagsChipView.setChipLayoutRes(R.layout.chip_close);

        this.tradeTagsChipView.setOnChipClickListener(new OnChipClickListener() {
            @Override
            public void onChipClick(Chip chip) {
                // The chip carries its SuggestionItem as data; removing that item by equality from
                // selectedTradeTags keeps the list and the chips in step.
                ChipData tagSelected = (ChipData) chip;
                SuggestionItem selectedItem = (SuggestionItem) tagSelected.getData();
                selectedTradeTags.remove(selectedItem);
                tradeTagsChipView.remove(chip);
            }
        });

        tradeTagsInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // isPerformingCompletion is true while the field is being filled from a dropdown
                // choice, so picking a suggestion starts no new search. Text shorter than three
                // characters is also skipped: "ma" does nothing, "mar" searches.
                if (!tradeTagsInput.isPerformingCompletion()
                        && tradeTagsInput.getText().toString().length() >= 3) {
                    tradeTagsLoading.setVisibility(View.VISIBLE);

                    // Items are matched by name, case-insensitively. Pattern.quote makes the typed
                    // text literal, so dots or brackets match themselves. Newest releases come
                    // first.
                    final ParseQuery<ParseObject> query = ParseQuery.getQuery("Item");
                    query.include("console");
                    String userInput = tradeTagsInput.getText().toString().trim().toLowerCase();
                    query.whereMatches("name", Pattern.quote(userInput), "i");
                    query.whereEqualTo("active", true);
                    query.orderByDescending("releaseDate");
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> resultItems, ParseException e) {
                            tradeTagsLoading.setVisibility(View.INVISIBLE);
                            if (e == null) {
                                List<SuggestionItem> items = new ArrayList<SuggestionItem>();
                                for (ParseObject item : resultItems) {
                                    SuggestionItem suggestionItem = new SuggestionItem();
                                    // Each label is the item name followed by its console name in
                                    // parentheses; console was included in the query, so it is
                                    // already available here.
                                    suggestionItem.setText(item.getString("name") + " ("
                                            + item.getParseObject("console").getString("name") + ")");
                                    suggestionItem.setParseObject(item);
                                    items.add(suggestionItem);
                                }
                                showTradeTagSuggestions(items);
                            }
                        }
                    });
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tradeTagsInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // The field is cleared and the adapter dropped after a choice, so the next focus
                // does not reopen the old list. Clearing the text fires onTextChanged, but at
                // length 0 no search runs.
                tradeTagsInput.setText("");
                SuggestionItem selectedItem = (SuggestionItem) l.getItemAtPosition(position);
                selectedTradeTags.add(selectedItem);
                tradeTagsInput.setAdapter(null);
                ChipData selectedTag = new ChipData(selectedItem.getText(), position, selectedItem);
                tradeTagsChipView.add(selectedTag);
            }
        });

        tradeTagsInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus reopens the dropdown only while a non-empty result set is still attached.
                if (hasFocus && tradeTagsInput.getAdapter() != null
                        && !tradeTagsInput.getAdapter().isEmpty()) {
                    tradeTagsInput.showDropDown();
                }
            }
        });
    }

    /**
     * Follows the same pattern as the trade tags, plus counter updates through addTag and
     * removeTag; offered-item chips use the accent color.
     */
    private void setupTagsInput() {

        this.tagsChipView.setChipBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                R.color.colorAccent));
        this.tagsChipView.setChipPadding((int) getResources().getDimension(R.dimen.chip_padding));
        this.tagsChipView.setChipLayoutRes(R.layout.chip_close);

        this.tagsChipView.setOnChipClickListener(new OnChipClickListener() {
            @Override
            public void onChipClick(Chip chip) {
                ChipData tagSelected = (ChipData) chip;
                SuggestionItem selectedItem = (SuggestionItem) tagSelected.getData();
                selectedTags.remove(selectedItem);
                tagsChipView.remove(chip);
                // removeTag runs after the list removal, so selectedTagCount keeps matching the
                // size of selectedTags.
                removeTag();
            }
        });

        this.helpTagButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DialogInterface.OnClickListener askAdminListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "ask@swapshop.example" });
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "New item");
                        startActivity(Intent.createChooser(emailIntent, "Send Email"));
                    }
                };

                Utils.showTwoButtonDialog(PostOfferActivity.this, getString(R.string.msg_help_post_tags),
                        getString(R.string.title_help_post_tags), getString(R.string.ok),
                        getString(R.string.ask_item), Utils.dismissListener(), askAdminListener)
                        .show();

            }
        });

        tagsInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!tagsInput.isPerformingCompletion()
                        && tagsInput.getText().toString().length() >= 3) {
                    tagsLoading.setVisibility(View.VISIBLE);

                    final ParseQuery<ParseObject> query = ParseQuery.getQuery("Item");
                    query.include("console");
                    // console.platform is included because doPost reads each offered item's
                    // console and that console's platform; trade tags skip it, since doPost takes
                    // only the item itself for them.
                    query.include("console.platform");
                    String userInput = tagsInput.getText().toString().trim().toLowerCase();
                    query.whereMatches("name", Pattern.quote(userInput), "i");
                    query.whereEqualTo("active", true);
                    query.orderByDescending("releaseDate");
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> resultItems, ParseException e) {
                            tagsLoading.setVisibility(View.INVISIBLE);
                            if (e == null) {
                                List<SuggestionItem> items = new ArrayList<SuggestionItem>();
                                for (ParseObject item : resultItems) {
                                    SuggestionItem suggestionItem = new SuggestionItem();
                                    suggestionItem.setText(item.getString("name") + " ("
                                            + item.getParseObject("console").getString("name") + ")");
                                    suggestionItem.setParseObject(item);
                                    items.add(suggestionItem);
                                }
                                showTagSuggestions(items);
                            }
                        }
                    });
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used for now
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not used for now
            }
        });

        tagsInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                tagsInput.setText("");
                SuggestionItem selectedItem = (SuggestionItem) l.getItemAtPosition(position);
                selectedTags.add(selectedItem);
                tagsInput.setAdapter(null);
                tagsChipView.add(new ChipData(selectedItem.getText(), position, selectedItem));
                // addTag may disable the field once the allowance is used up.
                addTag();
            }
        });

        tagsInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && tagsInput.getAdapter() != null && !tagsInput.getAdapter().isEmpty()) {
                    tagsInput.showDropDown();
                }
            }
        });
    }

    /**
     * Called after a chip is removed. It lowers the count and re-enables the field whatever the
     * limit; for example, maxTags 3 and count 3 become count 2 with the counter at 1.
     */
    private void removeTag() {
        selectedTagCount--;
        tagsInput.setEnabled(true);
        Integer availableTags = maxTags - selectedTagCount;
        tagsCounter.setInAnimation(tagsInAnimDecrease);
        tagsCounter.setOutAnimation(tagsOutAnimDecrease);
        tagsCounter.setText(availableTags.toString());
    }

    /**
     * Called after a chip is added. With maxTags 3, the third tag makes the count 3 and the
     * counter 0, then disables the field and shows a Snackbar. Because the test is equality, only
     * the step that reaches maxTags exactly disables it.
     */
    private void addTag() {
        selectedTagCount++;
        Integer availableTags = maxTags - selectedTagCount;
        tagsCounter.setInAnimation(tagsInAnimIncrease);
        tagsCounter.setOutAnimation(tagsOutAnimIncrease);
        tagsCounter.setText(availableTags.toString());

        if (selectedTagCount == maxTags) {
            tagsInput.setEnabled(false);
            Snackbar.make(scrollView, getString(R.string.msg_post_item_full), Snackbar.LENGTH_LONG)
                    .setAction("", null).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.post_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The help item opens the in-app browser on a fixed page, with ads turned off through an
        // extra; returning super's result keeps the default handling for other items.
        if (id == R.id.menu_item_post_help) {
            Intent intent = new Intent(this, LinkExplorerActivity.class);
            intent.putExtra("url", "http://swapshop.example/web/post_offer_info");
            intent.putExtra("extra_show_ads", false);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Once the form is valid, a missing photo or missing trade tags while trading is on asks for
     * confirmation first. The checks are ordered so the combined case wins: trading with neither
     * trade tags nor photos shows one dialog, not two. Continue on any of these dialogs calls
     * doPost; cancel only dismisses.
     */
    private void confirmPost() {
        if (validateForm()) {
            if (tradeSwitch.isChecked() && selectedTradeTags.isEmpty() && photos.isEmpty()) {
                DialogInterface.OnClickListener postConfirmListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doPost();
                    }
                };
                Utils.showTwoButtonDialog(this, getString(R.string.msg_post_with_no_images_nor_trade_tags),
                        getString(R.string.post), getString(R.string.continue_text),
                        getString(R.string.cancel), postConfirmListener, Utils.dismissListener())
                        .show();
            } else if (tradeSwitch.isChecked() && selectedTradeTags.isEmpty()) {
                DialogInterface.OnClickListener postConfirmListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doPost();
                    }
                };
                Utils.showTwoButtonDialog(this, getString(R.string.msg_post_with_no_trade_tags),
                        getString(R.string.post), getString(R.string.continue_text),
                        getString(R.string.cancel), postConfirmListener, Utils.dismissListener())
                        .show();
            } else if (photos.isEmpty()) {
                DialogInterface.OnClickListener postConfirmListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doPost();
                    }
                };
                Utils.showTwoButtonDialog(this, getString(R.string.msg_post_with_no_images),
                        getString(R.string.post), getString(R.string.continue_text),
                        getString(R.string.cancel), postConfirmListener, Utils.dismissListener())
                        .show();
            } else {
                doPost();
            }
        }
    }

    /**
     * loadTagLimits runs again right before saving, so the limit reflects offers posted elsewhere
     * since the form opened. If more tags are now selected than allowed, for example maxTags 2
     * with 3 selected, saving stops and a dialog offers the post list.
     */
    private void doPost() {
        loadTagLimits();
        if (maxTags < selectedTagCount) {
            DialogInterface.OnClickListener goToPostsListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(PostOfferActivity.this, ListUserPostsActivity.class);
                    startActivity(intent);
                }

            };

            Dialog dialog = Utils.showTwoButtonDialog(this,
                    getString(R.string.msg_not_enough_tags), getString(R.string.post),
                    getString(R.string.go_my_posts), getString(R.string.ok), goToPostsListener,
                    Utils.dismissListener());
            dialog.show();

        } else {
            showProgressDialog();
            // A fresh Offer is created on every attempt, so a retry after a failed save does not
            // reuse the earlier object.
            postOffer = ParseObject.create(Offer.class);

            postOffer.setUser(ParseUser.getCurrentUser());
            ParseObject city = ParseUser.getCurrentUser().getParseObject(UserFields.city.getJsonName());
            ParseObject country = ParseUser.getCurrentUser().getParseObject(UserFields.country.getJsonName());

            postOffer.setCity(city);
            postOffer.setCountry(country);
            postOffer.setActive(true);

            postOffer.setTitle(titleInput.getText().toString());
            postOffer.setDescription(descriptionInput.getText().toString());

            List<ParseObject> tagItems = new ArrayList<ParseObject>();
            List<ParseObject> tagConsoles = new ArrayList<ParseObject>();
            List<ParseObject> tagPlatforms = new ArrayList<ParseObject>();

            // Consoles and platforms are built in the same order as the items, so index i in each
            // list comes from the same tag; repeated consoles or platforms are kept, one per item.
            for (SuggestionItem selectedTag : selectedTags) {
                ParseObject parseObject = selectedTag.getParseObject();
                tagItems.add(parseObject);
                tagConsoles.add(parseObject.getParseObject("console"));
                tagPlatforms.add(parseObject.getParseObject("console").getParseObject("platform"));
            }

            postOffer.setItemsOffer(tagItems);
            postOffer.setConsoles(tagConsoles);
            postOffer.setPlatforms(tagPlatforms);

            postOffer.setInterchangeable(tradeSwitch.isChecked());
            postOffer.setSalable(sellSwitch.isChecked());
            List<ParseObject> tagTradeItems = new ArrayList<ParseObject>();
            for (SuggestionItem selectedTradeTag : selectedTradeTags) {
                tagTradeItems.add(selectedTradeTag.getParseObject());
            }

            postOffer.setItemsRequest(tagTradeItems);

            // The price is parsed only when selling; in that case validateForm has already
            // required a non-empty price.
            if (sellSwitch.isChecked()) {
                postOffer.setPrice(Long.parseLong(priceInput.getText().toString()));
            }

            // Saving runs on an AsyncTask because it makes blocking Parse calls; showResult
            // dismisses the progress dialog shown above.
            new SavePostTask().execute();
        }

    }

    /**
     * Checks every field instead of stopping at the first error, giving each failing one the error
     * background and restoring the rest. If anything failed it shows one error dialog, and it
     * returns whether all checks passed.
     */
    private boolean validateForm() {
        boolean publicationPatternCorrect = true;

        // The title field's original background is cached on the first call and later used to
        // restore every field once the error drawable has replaced it.
        if (defaultBackground == null) {
            defaultBackground = titleInput.getBackground();
        }
        if (TextUtils.isEmpty(titleInput.getText())) {
            titleInput.setBackgroundResource(R.drawable.background_rounded_field_error);
            publicationPatternCorrect = false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            titleInput.setBackground(defaultBackground);

        }
        if (TextUtils.isEmpty(descriptionInput.getText())) {
            descriptionInput.setBackgroundResource(R.drawable.background_rounded_field_error);
            publicationPatternCorrect = false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            descriptionInput.setBackground(defaultBackground);

        }
        if (this.selectedTags.isEmpty()) {
            tagsInput.setBackgroundResource(R.drawable.background_rounded_field_error);
            publicationPatternCorrect = false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tagsInput.setBackground(defaultBackground);

        }

        // At least one of trade or sell must be on; the error background goes on the switches'
        // shared parent.
        if (!tradeSwitch.isChecked() && !sellSwitch.isChecked()) {
            ((View) tradeSwitch.getParent())
                    .setBackgroundResource(R.drawable.background_rounded_field_error);
            publicationPatternCorrect = false;
        } else {
            ((View) tradeSwitch.getParent()).setBackgroundColor(Color.TRANSPARENT);
        }

        // A price is required only when selling; trading alone needs none.
        if (sellSwitch.isChecked() && TextUtils.isEmpty(priceInput.getText())) {
            priceInput.setBackgroundResource(R.drawable.background_rounded_field_error);
            publicationPatternCorrect = false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            priceInput.setBackground(defaultBackground);
        }
        if (!publicationPatternCorrect) {
            Dialog dialog = Utils.createDialog(PostOfferActivity.this,
                    getString(R.string.msg_error_post_form),
                    getString(R.string.title_error_post_form), getString(R.string.ok),
                    Utils.dismissListener(), false);
            dialog.show();
        }
        return publicationPatternCorrect;
    }

    /**
     * Each completed search replaces the adapter with its own results and opens the dropdown;
     * choosing an item clears the adapter again.
     */
    private void showTagSuggestions(List<SuggestionItem> items) {
        AutoCompleteAdapter adapter = new AutoCompleteAdapter(this, R.layout.activity_post_item,
                R.id.tvOptionAutoComplete, items);
        tagsInput.setAdapter(adapter);
        tagsInput.showDropDown();
    }

    private void showTradeTagSuggestions(List<SuggestionItem> items) {
        tradeTagsLoading.setVisibility(View.INVISIBLE);
        AutoCompleteAdapter adapter = new AutoCompleteAdapter(this, R.layout.activity_post_item,
                R.id.tvOptionAutoComplete, items);
        tradeTagsInput.setAdapter(adapter);
        tradeTagsInput.showDropDown();
    }

    /**
     * Request code 4 is a camera capture into currentPhotoPath; 3 is a gallery pick whose URI
     * comes in data. Both compress the image through ImageCompressor. On success each adds a
     * ParseFile to photos and a preview that removes both on tap. A null compressed path only
     * shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4 && resultCode == RESULT_OK) {
            ImageCompressor imageCompressor = new ImageCompressor(this, currentPhotoPath) {

                @Override
                protected void onPostExecute(String result) {
                    // onPostExecute is overridden to pass the AsyncTask result to
                    // onCompressionFinished, which therefore runs on the UI thread and can touch
                    // views.
                    onCompressionFinished(result);
                }

                @Override
                protected void onCompressionFinished(String compressedFile) {
                    if (compressedFile == null) {
                        Toast.makeText(PostOfferActivity.this, "Error", Toast.LENGTH_LONG).show();
                    } else {
                        // The compressed file is decoded and re-encoded as JPEG at quality 100 to
                        // get the bytes for the ParseFile; the same bitmap serves as the preview.
                        Bitmap thumbnail = BitmapFactory.decodeFile(compressedFile);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray = stream.toByteArray();

                        // Create the ParseFile
                        final ParseFile parseFile = new ParseFile("postimage.jpeg",
                                byteArray);

                        // The file is only held in memory here; SavePostTask uploads it later.
                        photos.add(parseFile);

                        RelativeLayout photoWithRemoveView = (RelativeLayout) getLayoutInflater().inflate(
                                R.layout.picture_with_remove_button, photosLayout, false);

                        photosLayout.addView(photoWithRemoveView);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                (int) (getResources().getDimension(R.dimen.max_width_post_img_preview)),
                                (int) (getResources().getDimension(R.dimen.max_height_post_img_preview)));
                        layoutParams.setMargins(
                                0,
                                0,
                                (int) getResources().getDimension(
                                        R.dimen.margin_right_img_post_offer), 0);
                        ImageView particularPhoto = (ImageView) photoWithRemoveView
                                .findViewById(R.id.ivPicture);
                        particularPhoto.setImageBitmap(thumbnail);

                        particularPhoto.setLayoutParams(layoutParams);
                        particularPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // The ParseFile is also stored as the view's tag; the removal below uses
                        // the captured parseFile, so photos and previews stay paired.
                        particularPhoto.setTag(parseFile);

                        // Tapping a preview removes the photo from the post
                        photoWithRemoveView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                photos.remove(parseFile);
                                photosLayout.removeView(v);
                            }
                        });
                    }
                }
            };

            imageCompressor.execute();
        }

        if (requestCode == 3 && resultCode == RESULT_OK) {
            // A gallery result with no data is ignored, so no photo is added.
            if (data != null) {
                final Uri uri = data.getData();
                ImageCompressor imageCompressor = new ImageCompressor(this, uri) {

                    @Override
                    protected void onPostExecute(String result) {
                        onCompressionFinished(result);
                    }

                    @Override
                    protected void onCompressionFinished(String compressedFile) {
                        if (compressedFile == null) {
                            Toast.makeText(PostOfferActivity.this, "Error", Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Bitmap thumbnail = BitmapFactory.decodeFile(compressedFile);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] byteArray = stream.toByteArray();

                            // Create the ParseFile
                            final ParseFile parseFile = new ParseFile("postimage.jpeg",
                                    byteArray);

                            photos.add(parseFile);

                            RelativeLayout photoWithRemoveView = (RelativeLayout) getLayoutInflater().inflate(
                                    R.layout.picture_with_remove_button, photosLayout, false);

                            photosLayout.addView(photoWithRemoveView);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    (int) (getResources().getDimension(R.dimen.max_width_post_img_preview)),
                                    (int) (getResources().getDimension(R.dimen.max_height_post_img_preview)));
                            layoutParams.setMargins(
                                    0,
                                    0,
                                    (int) getResources().getDimension(
                                            R.dimen.margin_right_img_post_offer), 0);
                            ImageView particularPhoto = (ImageView) photoWithRemoveView
                                    .findViewById(R.id.ivPicture);
                            particularPhoto.setImageBitmap(thumbnail);

                            particularPhoto.setLayoutParams(layoutParams);
                            particularPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            particularPhoto.setTag(parseFile);

                            // Tapping a preview removes the photo from the post
                            photoWithRemoveView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    photos.remove(parseFile);
                                    photosLayout.removeView(v);
                                }
                            });
                        }
                    }
                };
                imageCompressor.execute();

            }
        }
    }

    /**
     * Creates an empty, uniquely named .jpg under the app's external Pictures folder.
     * createTempFile adds a random part after the prefix, so two captures within the same second
     * still get different files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
                );

        // Remember the path to read the camera result from
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly: a dialog asks first, its OK finishes the activity and cancel
        // only dismisses it.
        DialogInterface.OnClickListener closePostListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PostOfferActivity.this.finish();
            }
        };

        Dialog dialog = Utils.showTwoButtonDialog(this, getString(R.string.msg_post_not_saved),
                getString(R.string.post), getString(R.string.cancel), getString(R.string.ok),
                Utils.dismissListener(), closePostListener);
        dialog.show();

    }

    /**
     * The dialog is created once and reused across loadTagLimits and SavePostTask; SavePostTask
     * replaces its message with each step's text.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.posting));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();

    }

    /**
     * Uploads the offer in doInBackground and reports the result on the UI thread. Progress text
     * travels through the progressMessage field, because publishProgress is called without values.
     */
    private class SavePostTask extends AsyncTask<Void, Void, StatusResult> {

        @Override
        protected void onPostExecute(StatusResult result) {
            showResult(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }

        /**
         * Applies the latest progressMessage; the passed values are unused.
         */
        protected void updateProgress(Void... values) {

            progressDialog.setMessage(progressMessage);
        }

        /**
         * Saves the photos one at a time, then the offer with those photos and the current date,
         * then runs the cloud functions. The first photo that fails returns an error at once, and
         * later photos are not tried. With 3 photos the dialog reads 1 of 3, 2 of 3, then 3 of 3.
         */
        protected StatusResult savePost(Void... params) {
            StatusResult statusResult = new StatusResult(Constants.ONE,
                    getString(R.string.post_saved_ok));
            // Save the photos
            List<ParseFile> savedFiles = new ArrayList<ParseFile>();
            int numPhotos = photos.size();
            int counter = 0;

            for (ParseFile photoFile : photos) {
                counter++;
                progressMessage = getString(R.string.msg_img_saving, counter, numPhotos);
                publishProgress();

                try {
                    photoFile.save();
                    savedFiles.add(photoFile);
                } catch (ParseException e1) {
                    statusResult.setStatus(Constants.NONE);
                    statusResult.setMessage(getString(R.string.post_save_images_error));
                    return statusResult;
                }

            }

            try {
                // Bind photos with post
                postOffer.setPictures(savedFiles);

                // The post date is taken at save time, not when the form was opened.
                postOffer.setPostDate(new Date());
                postOffer.save();
            } catch (ParseException e2) {
                statusResult.setStatus(Constants.NONE);
                statusResult.setMessage(getString(R.string.post_saved_error));
                return statusResult;
            }

            HashMap<String, Object> cloudParams = new HashMap<String, Object>();
            // The cloud functions receive the new offer's id, which exists only after save()
            // succeeds above.
            cloudParams.put("postofferid", postOffer.getObjectId());

            try {
                progressMessage = getString(R.string.msg_processing_images);
                publishProgress();
                // Synchronous call to process the images
                ParseCloud.callFunction("createPostThumbs", cloudParams);
                ParseCloud.callFunction("createPostForPostOffer", cloudParams);

                progressMessage = getString(R.string.msg_notifying_users_related);
                publishProgress();

                // The notify functions run in the background and are not awaited, so their outcome
                // never changes the returned status.
                ParseCloud.callFunctionInBackground("notifyOfferUsersRelated", cloudParams);
                progressMessage = getString(R.string.msg_notifying_alerts);
                publishProgress();
                ParseCloud.callFunctionInBackground("notifyOfferAlertsRelated", cloudParams);
            } catch (ParseException e) {
                statusResult.setStatus(Constants.NONE);
                statusResult.setMessage(getString(R.string.post_saved_error));
            }

            return statusResult;

        }

        protected void showResult(StatusResult result) {
            progressDialog.dismiss();
            // Constants.ONE means success and opens the post-created dialog; any other status
            // shows the message stored by savePost.
            if (result.getStatus() == Constants.ONE) {
                PostOfferActivity.this.showPostCreatedDialog();

            } else {
                Dialog dialog = Utils.createDialog(PostOfferActivity.this, result.getMessage(),
                        getString(R.string.post), getString(R.string.ok),
                        Utils.dismissListener(), true);
                dialog.show();
            }
        }

        @Override
        protected StatusResult doInBackground(Void... params) {
            return savePost(params);
        }
    }

    /**
     * Reloads the limits each time the screen returns, for example from the tutorial or the user's
     * post list, so the counter reflects offers closed meanwhile. On first start this runs right
     * after the call in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadTagLimits();
    }
}
