/*
 * Shows one offer post fetched from Parse by id, with its pictures, price, location, offered and
 * requested items, and a threaded comment list where a signed-in user can comment, reply, and
 * attach either one of their own active posts or a picture. onCreate takes the post id from a link
 * or an intent extra, loads ads when the user is not marked ready, then calls loadPost. The
 * loadPost callback fills `post`, binds the views, updates the menu and loads the comments, so
 * `post` stays null until that answer arrives. The compose controls, the image-result handling and
 * SaveCommentTask share the fields comment, replyTarget, selectedPost, attachedImage and
 * imagePath: the first three set them, and onSaveResult clears them after a save. The owner of an
 * active post gets end and edit menu items; ending marks the offer and its linked Post rows
 * inactive and restarts the screen.
 */
package com.dalvivex.post;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.dalvivex.DefaultApplication;
import com.dalvivex.R;
import com.dalvivex.StartActivity;
import com.dalvivex.chat.ChatActivity;
import com.dalvivex.data.keys.ParseColumns;
import com.dalvivex.post.offer.Offer;
import com.dalvivex.user.UserProfileActivity;
import com.dalvivex.util.ImageCompressor;
import com.dalvivex.util.activity.GalleryImagesActivity;
import com.dalvivex.util.dialog.Constants;
import com.dalvivex.util.dialog.Utils;
import com.dalvivex.util.filter.AdPlacement;
import com.dalvivex.util.link.ImageLoadTask;
import com.dalvivex.util.link.StatusResult;
import com.jake.quiltview.QuiltView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.plumillonforge.android.chipview.ChipView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity for showing a single Post.
 */
public class PostOfferDetailActivity extends AppCompatActivity {

    /**
     * Created lazily by showProgress and reused for loading the post and for saving a comment, so
     * whatever message was last set stays on it.
     */
    private ProgressDialog progressDialog;
    private ScrollView scrollView;
    private TextView titleText;
    private QuiltView imagesQuilt;
    private TextView userText;
    private TextView priceText;
    private TextView cityText;
    private LinearLayout itemsOffersLayout;
    private LinearLayout itemsRequestLayout;
    private TextView descriptionText;
    private ImageView userPicView;
    private TextView dateText;
    private LinearLayout adContainer;
    private LinearLayout commentContainer;
    private LinearLayout commentsLayout;
    private LinearLayout commentBox;
    private EditText commentInput;
    private ImageButton sendButton;
    private ImageButton addCommentButton;
    private ImageButton takePictureButton;
    private ImageButton addImageButton;
    private LinearLayout endView;

    /**
     * Id of the shown offer; it drives the lookup in loadPost and is reused by the edit and report
     * menu actions.
     */
    private String postId;
    /**
     * Null until the loadPost query succeeds; the profile click and scroll listeners read it
     * without a null check, so they rely on the post having loaded first.
     */
    private Offer post;
    /**
     * Built on the UI thread by submitComment, finished and saved by SaveCommentTask, then
     * appended to the parent's replies list when it is a reply.
     */
    private ParseObject comment;
    /**
     * Picture for the next comment, created from the compressed file in onActivityResult; it is
     * uploaded only inside SaveCommentTask, before the comment itself.
     */
    private ParseFile attachedImage;
    /**
     * Own post chosen in the select dialog; when non-null, SaveCommentTask stores it in the
     * comment's postAttached field.
     */
    private Offer selectedPost;
    /**
     * Absolute path of the temporary file handed to the camera; onActivityResult reads it for
     * request code 4 because the camera result intent carries no image.
     */
    private String imagePath;

    private LinearLayout attachLayout;
    private RelativeLayout replyLayout;
    /**
     * Comment being replied to; while it is non-null, submitComment marks the new comment as a
     * reply pointing at it.
     */
    private ParseObject replyTarget;
    /**
     * Row highlighted in the select dialog; it is later moved out of the dialog into attachLayout,
     * so it must be removed from its old parent first.
     */
    private View selectedView;

    /**
     * Null until onCreateOptionsMenu runs. updateMenuItems needs both this and `post`, and the two
     * can arrive in either order, so it is called from both places.
     */
    private Menu optionsMenu;
    /**
     * Set only for a link opened with a signed-in user; onBackPressed then goes to StartActivity
     * instead of leaving the app.
     */
    private boolean fromDeepLink = false;

    private ImageView selectDescIcon;

    private LinearLayout attachOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_offer_detail);
        setTitle(Utils.capitalizeWords(getString(R.string.post_details)));

        //find views
        scrollView = findViewById(R.id.svPostDetail);
        titleText = findViewById(R.id.tvPostOfferTitle);
        imagesQuilt = findViewById(R.id.quiltPostOfferImages);
        userText = findViewById(R.id.tvPostOfferUser);
        priceText = findViewById(R.id.tvPostOfferPrice);
        cityText = findViewById(R.id.tvPostOfferCity);
        itemsOffersLayout = findViewById(R.id.llPostItemsOffers);
        itemsRequestLayout = findViewById(R.id.llPostItemsRequest);
        selectDescIcon = findViewById(R.id.ivPostOfferSelectDesc);
        descriptionText = findViewById(R.id.tvPostOfferDescription);
        dateText = findViewById(R.id.tvPostOfferDate);
        userPicView = findViewById(R.id.imvPostOfferUserPic);
        adContainer = findViewById(R.id.llPostOfferDetailAd);
        commentContainer = findViewById(R.id.rlCommentPost);
        commentsLayout = findViewById(R.id.llPostComments);
        commentBox = findViewById(R.id.rlCommentPost);
        commentInput = findViewById(R.id.etCommentPost);
        sendButton = findViewById(R.id.ivSendComment);
        addCommentButton = findViewById(R.id.ibAddPostComment);
        takePictureButton = findViewById(R.id.ibAddTakePictureComment);
        addImageButton = findViewById(R.id.ibAddImageComment);
        attachLayout = findViewById(R.id.llAtachComment);
        replyLayout = findViewById(R.id.rlCommentReply);
        attachOptions = findViewById(R.id.llAttachOptions);
        // Sizes the spacer at the end of the scroll content to the comment box's measured height
        // on every layout pass, so the last content can scroll clear of the box.
        commentContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                endView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, commentContainer.getMeasuredHeight()));
            }
        });
        endView = findViewById(R.id.llEndView);

        //set listeners
        selectDescIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.createDialog(PostOfferDetailActivity.this, getString(R.string.msg_text_selectable), getString(R.string.title_text_selectable), getString(R.string.ok), Utils.dismissListener(), true).show();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitComment();
            }
        });
        // A VIEW action means the screen was opened from a link; any other start is expected to
        // carry the post id as an extra.
        Intent intent = getIntent();
        /*check for deep link*/
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (ParseUser.getCurrentUser() != null) {
                fromDeepLink = true;
            }
            DefaultApplication application = (DefaultApplication) getApplication();
            try {
                // isBusinessAccount may throw; the exception is only printed, so the ready flag
                // keeps whatever value it had before.
                application.setUserReady(Utils.isBusinessAccount(ParseUser.getCurrentUser()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Uri data = intent.getData();
            // The pid query parameter is preferred; without it the last path segment is used, so a
            // link whose path ends in /abc123 yields the id abc123.
            postId = data.getQueryParameter("pid");
            if (postId == null) {
                postId = data.getLastPathSegment();
            }

        } else {
            postId = getIntent().getStringExtra(Constants.postIdKey);
        }

        // Ads are loaded only when the application says the user is not ready; in that case both
        // an interstitial and a banner are requested.
        if (!((DefaultApplication) getApplication()).isUserReady()) {
            final InterstitialAd interstitialAd = new InterstitialAd(this, AdPlacement.POST_DETAILS_SCREEN.getAdId());
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    //not used
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    //not used
                }

                @Override
                public void onError(Ad ad, AdError error) {
                    //not used
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // The interstitial is shown as soon as it loads; its other callbacks, errors
                    // included, do nothing.
                    interstitialAd.show();
                }

                @Override
                public void onAdClicked(Ad ad) {
                    //not used
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    //not used
                }
            });
            interstitialAd.loadAd();

            // The banner is added to its container before loading so it has a parent to draw in
            // when the ad arrives.
            AdView bannerAd = new AdView(this, AdPlacement.POST_DETAILS_BANNER.getAdId(), AdPlacement.POST_DETAILS_BANNER.getAdSize());
            adContainer.addView(bannerAd);
            bannerAd.loadAd();
        }
        // loadPost returns at once and works in the background; the listeners set up next must not
        // assume `post` is already filled.
        loadPost();
        setupListeners();
    }

    private void setupListeners() {
        // Profile links, the scroll-driven comment box and the attachment buttons exist only for a
        // signed-in user; guests get the box removed and a login message.
        if (ParseUser.getCurrentUser() != null) {
            View.OnClickListener userOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent targetIntent = new Intent(PostOfferDetailActivity.this, UserProfileActivity.class);
                    // Opens the profile of the post's author, read from `post` at click time.
                    targetIntent.putExtra("usr_id", post.getUser().getObjectId());
                    startActivity(targetIntent);
                }
            };
            userText.setOnClickListener(userOnClickListener);
            userPicView.setOnClickListener(userOnClickListener );

            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // On an ended post the box is neither shown nor hidden here, so it keeps the
                    // GONE state set by updateMenuItems.
                    if (post.getActive()) {
                        // The box slides in once the comment list's top has scrolled past the
                        // viewport top or the content is scrolled to its end, and slides out
                        // otherwise.
                        if (isViewScrolledIn(commentsLayout) || isAtBottom()) {
                            //comments on view
                            showCommentBox();
                        } else {
                            hideCommentBox();
                        }
                    }
                }
            });
            setupAttachButtons();
        } else {
            commentBox.setVisibility(View.GONE);
            // An indefinite snackbar with an empty action stays on screen until dismissed, telling
            // the guest to sign in.
            Snackbar.make(endView, getString(R.string.msg_login_for_actions), Snackbar.LENGTH_INDEFINITE)
                    .setAction("", null).show();
        }
    }

    private boolean isAtBottom() {
        // A view is at bottom if the sum of its Y-scroll position and its height is exactly the height of the view
        View bottomView = scrollView.getChildAt(scrollView.getChildCount() - 1);
        // Example: content bottom 2400, viewport height 800 and scroll offset 1600 give 2400 -
        // 2400 = 0, so true; scrolling up 1 pixel gives 1 and false.
        return (bottomView.getBottom() - (scrollView.getHeight() + scrollView.getScrollY())) == 0;
    }

    private void submitComment() {
        // Whitespace-only text is rejected with a dialog, and nothing is built or saved.
        if (hasCommentText()) {
            // The send button stays disabled until onSaveResult enables it again, so one comment
            // cannot be sent twice while it saves.
            sendButton.setEnabled(false);
            // Only the text, author, date and reply link are set here; SaveCommentTask adds the
            // attached post and picture before saving.
            comment = new ParseObject("PostOfferComment");
            comment.put("postOffer", post);
            comment.put("user", ParseUser.getCurrentUser());
            comment.put("date", new Date());
            comment.put("content", commentInput.getText().toString().trim());
            comment.put("isUpdate", false);
            // The reply flag is stored so loadComments can filter replies out of the top level;
            // they are shown under their parent instead.
            boolean isReply = replyTarget != null;
            comment.put("isReply", isReply);
            if (isReply) {
                comment.put("postOfferCommentReply", replyTarget);
            }
            showProgress();
            // The message is set after showProgress because showProgress only sets its loading
            // text when it first creates the dialog.
            progressDialog.setMessage(getString(R.string.saving));
            new SaveCommentTask().execute();
        } else {
            Utils.createDialog(this, getString(R.string.msg_error_comment), getString(R.string.app_name)
                    , getString(R.string.ok), Utils.dismissListener(), true).show();
        }
    }

    private void setupAttachButtons() {
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //set intent to open camera
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The capture intent is started only if an app can handle it; otherwise the tap
                // does nothing.
                if (captureIntent.resolveActivity(getPackageManager()) != null) {
                    //create temp file
                    File imageFile = null;
                    try {
                        // A failure to create the file leaves imageFile null, and the camera is
                        // then not opened.
                        imageFile = createImageFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (imageFile != null) {
                        // The camera writes into this content Uri from FileProvider; the authority
                        // string must match the provider declared for the app.
                        Uri imageUri = FileProvider.getUriForFile(PostOfferDetailActivity.this, "com.dalvivex.post.PostOfferActivity", imageFile);
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        // Request code 4 is the camera branch in onActivityResult, which then
                        // reads imagePath.
                        startActivityForResult(captureIntent, 4);
                    }
                }
            }
        });

        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a chooser for images; the result comes back with request code 3.
                PostOfferDetailActivity.this.pickImageFromGallery();
            }
        });

        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lets the user pick one of their own active posts to attach to the next comment.
                showPostSelectDialog();
            }
        });
    }

    private void showPostSelectDialog() {
        LayoutInflater inflater = LayoutInflater.from(PostOfferDetailActivity.this);
        View selectDialog = inflater.inflate(R.layout.dialog_select_post, (ViewGroup) findViewById(R.id.rlDialogSelectPostRoot));
        AlertDialog.Builder builder = new AlertDialog.Builder(PostOfferDetailActivity.this);
        builder.setView(selectDialog);
        // This empty listener only creates the positive button; the real handler is set on the
        // button after show, which stops the dialog from closing when no post is selected.
        builder.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Cancelling drops the current selection so a later save does not attach it.
                selectedPost = null;
                selectedView = null;
            }
        });
        final AlertDialog dialog = builder.show();
        // getButton returns a button only once the dialog is shown, which is why builder.show()
        // comes first.
        Button plusButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedPost == null) {
                    Toast.makeText(PostOfferDetailActivity.this, getString(R.string.msg_select_post), Toast.LENGTH_LONG).show();
                } else {
                    //remove view from vLayout and add to attached layout
                    ((ViewGroup) selectedView.getParent()).removeView(selectedView);
                    selectedView.setBackgroundColor(Color.TRANSPARENT);
                    //inflate layout with remove button
                    View postAttachCommentLayoutView = getLayoutInflater().inflate(R.layout.post_attach_comment_layout,attachLayout);
                    LinearLayout postAttached = postAttachCommentLayoutView.findViewById(R.id.llPostAttached);
                    ImageButton removeAttachedPostButton = postAttachCommentLayoutView.findViewById(R.id.ibDeletePostAttached);
                    postAttached.addView(selectedView);
                    attachLayout.setVisibility(View.VISIBLE);
                    // Hiding the attach options while a post is attached keeps the user from
                    // starting another attachment until this one is removed.
                    attachOptions.setVisibility(View.INVISIBLE);


                    // Removing the attachment clears both selection fields and empties the area,
                    // so the next comment is saved without a post.
                    removeAttachedPostButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectedPost = null;
                            selectedView = null;
                            attachLayout.setVisibility(View.INVISIBLE);
                            attachLayout.removeAllViews();
                            attachOptions.setVisibility(View.VISIBLE);
                        }
                    });
                    dialog.dismiss();
                }
            }
        });
        // The list container is looked up on the dialog, not on the activity, because it lives in
        // the inflated dialog view.
        final LinearLayout layout = dialog.findViewById(R.id.llDialogPosts);

        //query for active posts
        ParseQuery<Offer> query = new ParseQuery<>(Offer.class);
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.whereEqualTo("active", true);
        query.orderByDescending("post_date");
        query.findInBackground(new FindCallback<Offer>() {
            @Override
            public void done(List<Offer> objects, ParseException e) {
                if (e != null) {
                    Utils.createDialog(PostOfferDetailActivity.this, getString(R.string.msg_gen_error), getString(R.string.app_name)
                            , getString(R.string.ok), Utils.dismissListener(), true).show();
                } else {
                    // Clears the list before filling it in the callback.
                    layout.removeAllViews();
                    // With no active posts the list shows a button that opens the new-post screen
                    // instead.
                    if (objects == null || objects.isEmpty()) {
                        //show a button to make a post
                        LinearLayout noPostsLayout = (LinearLayout) PostOfferDetailActivity.this.getLayoutInflater().inflate(R.layout.no_active_posts_make_post_layout, layout);
                        Button btnPost = noPostsLayout.findViewById(R.id.btnNoPostMakePostLayPost);
                        btnPost.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent().setClass(PostOfferDetailActivity.this, PostOfferActivity.class);
                                startActivity(intent);
                            }
                        });

                    } else {
                        // Each row is inserted at index 0, which reverses the query order, so the
                        // oldest post ends up at the top of the list.
                        for (Offer object : objects) {
                            View v = PostOfferDetailActivity.this.getLayoutInflater().inflate(R.layout.post_resume_layout, (ViewGroup) PostOfferDetailActivity.this.findViewById(R.id.rlDialogSelectPostRoot));
                            layout.addView(v, 0);
                            RelativeLayout rlPostResume = v.findViewById(R.id.rlPostResumeWrapper);
                            TextView tvTitle = v.findViewById(R.id.tvPostResumeTitle);
                            TextView tvDate = v.findViewById(R.id.tvPostResumeDate);
                            tvTitle.setText(object.getTitle());
                            tvDate.setText(Utils.formatDateTime(object.getPostDate()));
                            rlPostResume.setClickable(true);
                            // The row carries its offer as a tag, so the click handler can read
                            // the chosen post from the clicked view.
                            rlPostResume.setTag(object);
                            rlPostResume.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    selectedPost = (Offer) view.getTag();
                                    // Only one row is highlighted at a time: the previous one is
                                    // reset to transparent before the new one gets the accent
                                    // color.
                                    if (selectedView != null) {
                                        selectedView.setBackgroundColor(Color.TRANSPARENT);
                                    }
                                    selectedView = view;
                                    view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    private void pickImageFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 3 is the gallery branch in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), 3);
    }

    private void hideCommentBox() {
        // Slides the box down by its own height over 100 ms; its visibility does not change, so it
        // stays laid out.
        commentBox.animate().translationY(commentBox.getHeight()).setDuration(100);
    }

    private void showCommentBox() {
        // Visibility is set first because the box may be GONE, for example after a reply is
        // cancelled or before it is first shown.
        commentBox.setVisibility(View.VISIBLE);
        commentBox.animate().translationY(0).setDuration(100);
    }

    private void loadComments() {

        // Loads only top-level comments for this post, oldest first, with user, attachment and
        // replies included. A failed query shows the error and leaves the list as it was.
        ParseQuery<ParseObject> query = new ParseQuery<>("PostOfferComment");
        query.include("user");
        query.include("postAttached");
        query.include("replies");

        // Replies are excluded here because addCommentView loads and nests them under their parent
        // comment.
        query.whereEqualTo("postOffer", post);
        query.whereEqualTo("isReply", false);

        query.orderByAscending("date");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    Utils.createDialog(PostOfferDetailActivity.this, getString(R.string.msg_gen_error), getString(R.string.app_name)
                            , getString(R.string.ok), Utils.dismissListener(), true).show();
                    return;
                }
                // On success the whole list is rebuilt from these results.
                showComments(objects);
            }
        });
    }

    private void showComments(List<ParseObject> commentsList) {
        // The list is cleared first, so reloading after a save does not duplicate comments.
        commentsLayout.removeAllViews();
        // An empty or null result shows a single text line saying there are no comments.
        if (commentsList == null || commentsList.isEmpty()) {
            //no comments
            TextView noComments = Utils.createMediumTextView(this);
            commentsLayout.addView(noComments);
            noComments.setText(getString(R.string.no_comments));
        } else {
            // addCommentView inserts at index 0, so the ascending date order ends up reversed:
            // comments dated 1, 2 and 3 are shown as 3, 2, 1.
            for (ParseObject comment : commentsList) {
                addCommentView(comment, commentsLayout);
            }
        }
    }

    /**
     * Renders one comment into the given layout and calls itself for each of its replies, which go
     * into the new row's replies area.
     */
    private void addCommentView(final ParseObject commentObject, final LinearLayout layout) {
        // Inflating without attaching gives the row layout params from the parent, which the reply
        // branch below changes.
        LinearLayout commentLayout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.post_comment_layout, layout, false);
        layout.addView(commentLayout, 0);

        View.OnClickListener userOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent targetIntent = new Intent(PostOfferDetailActivity.this, UserProfileActivity.class);
                // Opens the profile of this comment's author, not the post's author.
                targetIntent.putExtra("usr_id", commentObject.getParseObject("user").getObjectId());
                startActivity(targetIntent);
            }
        };
        //find and set views
        TextView userText = commentLayout.findViewById(R.id.tvCommentUser);
        userText.setText(commentObject.getParseObject("user").getString("name"));
        userText.setOnClickListener(userOnClickListener);

        TextView dateText = commentLayout.findViewById(R.id.tvCommentDate);
        dateText.setText(Utils.formatDateTime(commentObject.getDate("date")));

        TextView contentText = commentLayout.findViewById(R.id.tvCommentContent);
        contentText.setText(commentObject.getString("content"));

        ImageView userPic = commentLayout.findViewById(R.id.ivCommentUserPic);
        // An author without a thumbnail keeps the default picture.
        final ParseFile userThumb = commentObject.getParseObject("user").getParseFile("profile_pic_thumb");
        new ImageLoadTask(userPic, false, userOnClickListener).execute(userThumb != null ? userThumb.getUrl() : null);

        LinearLayout attachedCommentLayout = commentLayout.findViewById(R.id.llCommentAttachment);
        LinearLayout repliesLayout = commentLayout.findViewById(R.id.llCommentReplies);
        LinearLayout options = commentLayout.findViewById(R.id.llCommentOptions);
        // Top-level comments show the options row; replies keep it hidden and lose the row's
        // margins.
        if (!commentObject.getBoolean("isReply")) {
            //comment, not reply
            options.setVisibility(View.VISIBLE);
        } else {
            // The cast relies on the row having been added to a LinearLayout just above.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) commentLayout.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            commentLayout.setLayoutParams(params);
        }

        //show attached post if any
        if (commentObject.getParseObject("postAttached") != null) {
            final Offer postAttached = (Offer) commentObject.getParseObject("postAttached");
            // Inflating into attachedCommentLayout attaches the card and returns that layout, so
            // the finds below search inside it.
            View v = getLayoutInflater().inflate(R.layout.post_comment_attachment_layout, attachedCommentLayout);
            RelativeLayout rlPostResume = v.findViewById(R.id.rlPostResumeWrapper);
            TextView tvTitle = v.findViewById(R.id.tvPostResumeTitle);
            TextView tvDate = v.findViewById(R.id.tvPostResumeDate);
            ImageView imvPic = v.findViewById(R.id.imvPostResumePic);
            tvTitle.setText(postAttached.getTitle());
            tvDate.setText(Utils.formatDateTime(postAttached.getPostDate()));

            rlPostResume.setClickable(true);
            rlPostResume.setTag(postAttached);
            rlPostResume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PostOfferDetailActivity.this, PostOfferDetailActivity.class);
                    intent.putExtra(Constants.postIdKey, postAttached.getObjectId());
                    PostOfferDetailActivity.this.startActivity(intent);
                }
            });
            imvPic.setVisibility(View.VISIBLE);

            //chat user on comment
            ParseUser user = commentObject.getParseUser("user");
            ImageButton chatButton = v.findViewById(R.id.ibChatUserOnComment);
            // The chat button is hidden for guests and on the viewer's own comments; otherwise it
            // opens a chat with the comment's author.
            if (ParseUser.getCurrentUser() == null || user.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                chatButton.setVisibility(View.INVISIBLE);
            } else {
                // The author travels as the button's tag, and the click handler reads it back from
                // the clicked view.
                chatButton.setTag(user);
                chatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ParseUser user = (ParseUser) view.getTag();
                        Intent startChatIntent = new Intent().setClass(PostOfferDetailActivity.this, ChatActivity.class);
                        startChatIntent.putExtra("usr_id", user.getObjectId());
                        startChatIntent.putExtra("user_name", user.getString("name"));
                        // The chat screen gets the comment author's thumbnail URL, or null when
                        // the author has none.
                        startChatIntent.putExtra("user_img_url", userThumb != null ? userThumb.getUrl() : null);
                        startActivity(startChatIntent);
                    }
                });
            }
        }

        //show comment image if any
        if (commentObject.getParseFile("imageAttached") != null) {
            final ParseFile imageAttached = commentObject.getParseFile("imageAttached");
            // Raw pixel values: a left padding of 152 and a 300 by 300 thumbnail, not scaled to
            // screen density.
            attachedCommentLayout.setPadding(152, 0, 0, 0);
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setLayoutParams(new RelativeLayout.LayoutParams(300, 300));
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PostOfferDetailActivity.this, GalleryImagesActivity.class);
                    String[] stringArray = new String[1];
                    stringArray[0] = imageAttached.getUrl();
                    // The gallery screen takes an array of URLs; a comment has at most one
                    // picture, so the array has one entry.
                    intent.putExtra("arr_imgs", stringArray);
                    startActivity(intent);
                }
            });
            attachedCommentLayout.addView(image);
            new ImageLoadTask(image, false).execute(imageAttached.getUrl());
        }

        // Only the reply ids are taken from the included list, and a second query fetches those
        // replies with their user and attached post, which this method reads for each reply.
        List<ParseObject> replies = commentObject.getList("replies");
        if (replies != null && !replies.isEmpty()) {
            List<String> replyIds = new ArrayList<>();
            for (ParseObject replyObject : replies) {
                replyIds.add(replyObject.getObjectId());
            }
            ParseQuery<ParseObject> repliesQuery = new ParseQuery<>("PostOfferComment");
            repliesQuery.include("user");
            repliesQuery.include("postAttached");

            // Matches all collected ids in a single query, so every reply row is fetched in one
            // round trip.
            repliesQuery.whereContainedIn("objectId", replyIds);

            repliesQuery.orderByAscending("date");

            repliesQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    // A failed reply query is ignored and leaves the replies area empty.
                    if (e == null) {
                        for (ParseObject reply : objects) {
                            // Each reply is inserted at index 0 of the replies area, so ascending
                            // dates appear newest first, as at the top level.
                            addCommentView(reply, repliesLayout);
                        }
                    }
                }
            });
        }
        //reply option
        TextView replyButton = options.findViewById(R.id.tvReplyComment);
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startReply(commentObject);
            }
        });
    }

    private void startReply(ParseObject targetComment) {
        // The next submitComment call will save the comment as a reply to this one.
        replyTarget = targetComment;
        replyLayout.setVisibility(View.VISIBLE);
        // The leading space separates the name from the label text that sits before it in the
        // reply bar.
        String name = " ".concat(targetComment.getParseObject("user").getString("name"));
        TextView replyTo = replyLayout.findViewById(R.id.tvCommentReply);
        replyTo.setText(name);
        ImageButton cancelReplyButton = replyLayout.findViewById(R.id.ibDeletePostResponse);
        // Cancelling clears the reply target, hides the bar and the box, and closes the keyboard.
        cancelReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replyTarget = null;
                replyLayout.setVisibility(View.GONE);
                hideCommentBox();
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
            }
        });
        // The box is shown and focused before the keyboard is requested, so the input is on screen
        // when the keyboard opens.
        showCommentBox();
        commentInput.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Empty and whitespace-only input are rejected here, as the text is stored trimmed.
     */
    private boolean hasCommentText() {
        return commentInput.getText().toString().trim().length() > 0;
    }

    /**
     * The progress dialog is dismissed on every answer; an id that matches no post shows the
     * error, like a failed query. Binding happens before loadComments, which
     * filters by post. The view count is increased on the client and saved in the background with
     * no callback.
     */
    private void loadPost() {
        ParseQuery<Offer> query = new ParseQuery<>(Offer.class);
        query.include("user");
        query.include(ParseColumns.PostOfferFields.city.getJsonName());
        query.include(ParseColumns.PostOfferFields.country.getJsonName());
        // Filters by objectId, so at most one offer comes back; the included pointers give
        // bindPostData the user, city and country.
        query.whereEqualTo("objectId", postId);
        showProgress();
        query.findInBackground(new FindCallback<Offer>() {
            @Override
            public void done(List<Offer> objects, ParseException e) {
                // With no error the result list is expected to be non-null, so an empty list is
                // treated like an error.
                if (e != null || objects.isEmpty()) {
                    progressDialog.dismiss();
                    Utils.createDialog(PostOfferDetailActivity.this, getString(R.string.msg_gen_error), getString(R.string.app_name)
                            , getString(R.string.ok), Utils.dismissListener(), true).show();
                } else {
                    post = objects.get(0);
                    bindPostData();
                    // The options menu may not exist yet; in that case onCreateOptionsMenu applies
                    // the same update when it runs.
                    updateMenuItems();
                    loadComments();
                    progressDialog.dismiss();
                    //increase post's time viewed by 1
                    post.setTimesViewed(post.getTimesViewed() + 1);
                    post.saveInBackground();
                }
            }
        });
    }

    private void updateMenuItems() {
        if (optionsMenu != null && post != null) {
            // An ended post loses the comment box and the end item and shows an indefinite
            // snackbar; the edit item keeps the hidden state set in onCreateOptionsMenu.
            if (!post.getActive()) {
                commentBox.setVisibility(View.GONE);
                optionsMenu.findItem(R.id.menu_item_end_post).setVisible(false);
                //post has ended info message at the end
                Snackbar.make(endView, getString(R.string.msg_post_ended), Snackbar.LENGTH_INDEFINITE)
                        .setAction("", null).show();
            } else if (ParseUser.getCurrentUser() != null && post.getUser().getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                optionsMenu.findItem(R.id.menu_item_end_post).setVisible(true);
                optionsMenu.findItem(R.id.menu_item_edit_post).setVisible(true);
            }
        }
    }

    private void bindPostData() {
        userText.setText(post.getUser().getString("name"));
        // Makes the name respond to taps; the click listener itself is set in setupListeners for
        // signed-in users.
        userText.setClickable(true);

        dateText.setText(Utils.formatDateTime(post.getPostDate()));

        titleText.setText(post.getTitle());

        String priceString = getString(R.string.not_selling);
        // A price of zero or less shows the not-selling text; a positive price is built as ISO
        // code, a space, the coin symbol, then the formatted number.
        if (post.getPrice() > 0l) {
            priceString = Utils.formatNumber(post.getPrice());
            // Currency data is read from the post's country object, which loadPost includes.
            String isoCurrency = post.getCountry().getString(ParseColumns.CurrencyFields.ISO.getJsonName());
            String coinSymbol = post.getCountry().getString(ParseColumns.CurrencyFields.coinSymbol.getJsonName());
            priceString = isoCurrency.concat(" ").concat(coinSymbol).concat(priceString);
        }

        priceText.setText(priceString);

        // Shows city name, a dash, and the country's name field.
        cityText.setText(post.getCity().getString(ParseColumns.CityFields.name.getJsonName()).concat(" - ")
                .concat(post.getCountry().getString(ParseColumns.CurrencyFields.name.getJsonName())));
        descriptionText.setText(post.getDescription());

        // Without an author thumbnail the picture view keeps its default image.
        if (post.getUser().getParseFile("profile_pic_thumb") != null) {
            new ImageLoadTask(userPicView, false).execute(post.getUser().getParseFile("profile_pic_thumb").getUrl());
        }

        //bind images
        ArrayList<ImageView> arrImages = new ArrayList<>();
        // The quilt is filled only when the post has thumbnails, but the images added come from
        // the full pictures list.
        if (post.getThumbs() != null && !post.getThumbs().isEmpty()) {
            List<ParseFile> postImages = post.getPictures();
            for (ParseFile img : postImages) {
                ImageView image = new ImageView(this);
                image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The file is kept as a tag on the view that shows it.
                image.setTag(img);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // openImageGallery saves the bitmap already drawn in this view, so it does
                        // not download the picture again.
                        openImageGallery(view);
                    }
                });

                // Inserting at index 0 reverses the picture order before the quilt receives the
                // list.
                arrImages.add(0, image);
                new ImageLoadTask(image, false).execute(img.getUrl());
            }
            // The image views are handed to the quilt before their downloads finish; each
            // ImageLoadTask fills its view later.
            imagesQuilt.addPatchImages(arrImages);
        }

        //show items offers
        final ChipView chipView = new ChipView(this);
        itemsOffersLayout.addView(chipView);
        chipView.setChipBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
        chipView.setChipPadding(20);
        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        chipView.setLayoutParams(chipParams);

        ParseQuery<ParseObject> query;
        // One background query per offered item; chips are added as answers arrive, so their order
        // follows response time rather than the list order.
        for (ParseObject item : post.getItemsOffer()) {
            query = new ParseQuery<>("Item");
            query.include("console");
            query.whereEqualTo("objectId", item.getObjectId());
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    // An item that failed to load or is gone gets no chip.
                    if (e != null || objects.isEmpty()) {
                        return;
                    }
                    ParseObject item = objects.get(0);
                    String itemName = item.getString("name") + " ("
                            + item.getParseObject("console").getString("name") + ")";
                    // Chip text is the item name with the console name in brackets, capitalized by
                    // Utils.capitalizeWords.
                    chipView.add(new ChipData(Utils.capitalizeWords(itemName), 0));
                }
            });
        }

        //show items request
        if (post.isInterchangeable() && post.getItemsRequest().size() <= 0) {
            TextView item = new TextView(this);
            item.setText(getString(R.string.open_to_offers));
            itemsRequestLayout.addView(item);
        } else {
            if (post.getItemsRequest().size() <= 0) {
                TextView item = new TextView(this);
                item.setText(getString(R.string.not_trading));
                itemsRequestLayout.addView(item);
            } else {
                final ChipView chipView2 = new ChipView(this);
                itemsRequestLayout.addView(chipView2);
                chipView2.setChipPadding(20);
                LinearLayout.LayoutParams chipParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                chipView2.setLayoutParams(chipParams2);

                // Same per-item lookup as for offered items, filling the second chip view.
                for (ParseObject item : post.getItemsRequest()) {
                    query = new ParseQuery<>("Item");
                    query.include("console");
                    query.whereEqualTo("objectId", item.getObjectId());
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {
                            if (e != null || objects.isEmpty()) {
                                return;
                            }
                            ParseObject item = objects.get(0);
                            String itemName = item.getString("name") + " ("
                                    + item.getParseObject("console").getString("name") + ")";
                            chipView2.add(new ChipData(Utils.capitalizeWords(itemName), 0));
                        }
                    });
                }
            }
        }
    }

    private void openImageGallery(View view) {
        // The image is taken from the view and saved through Utils.saveImage, and the gallery gets
        // the returned Uri as a string; a null Uri opens nothing.
        Uri bmpUri = Utils.saveImage(this, (ImageView) view);
        if (bmpUri != null) {
            Intent gotoImgGallery = new Intent(this, GalleryImagesActivity.class);
            String[] stringArray = new String[1];
            stringArray[0] = bmpUri.toString();
            gotoImgGallery.putExtra("arr_imgs", stringArray);
            startActivity(gotoImgGallery);
        }
    }

    private void showProgress() {
        // Built once, indeterminate and not cancelable, so the user cannot dismiss it while a load
        // or save is running.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private boolean isViewScrolledIn(View view) {
        Rect scrollBounds = new Rect();
        // The drawing rect of a scroll view is offset by its scroll, so its top equals the current
        // vertical scroll position.
        scrollView.getDrawingRect(scrollBounds);

        // Example: a view at Y 1200 gives a threshold of 1280; scrolled to 1300 this returns true,
        // scrolled to 1280 it returns false.
        float top = view.getY() + 80; //adjust for comment box

        return scrollBounds.top > top;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera result: the picture was written to imagePath, and data is not read in this
        // branch.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            // The compressor is subclassed inline so its finished path flows into
            // onCompressionFinished from onPostExecute.
            ImageCompressor compressor = new ImageCompressor(PostOfferDetailActivity.this, imagePath) {
                @Override
                protected void onPostExecute(String compressed) {
                    onCompressionFinished(compressed);
                }

                @Override
                protected void onCompressionFinished(String compressedFilePath) {
                    // A null path means compression failed; a toast is shown and nothing is
                    // attached.
                    if (compressedFilePath == null) {
                        //show error toast
                        Toast.makeText(PostOfferDetailActivity.this, "Error", Toast.LENGTH_LONG).show();
                    } else {
                        Bitmap bm = BitmapFactory.decodeFile(compressedFilePath);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The compressed file is decoded and encoded again as JPEG at quality 100
                        // to get the bytes for the ParseFile.
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        // The file is only created in memory here; SaveCommentTask uploads it when
                        // the comment is sent.
                        attachedImage = new ParseFile("commentImage.jpeg", byteArray);

                        // The preview is inflated without attaching and then added, so
                        // attachLayout keeps any views it already holds.
                        RelativeLayout imageLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.picture_with_remove_button, attachLayout, false);
                        attachLayout.addView(imageLayout);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                (int) getResources().getDimension(R.dimen.max_width_post_img_preview), (int) getResources().getDimension(R.dimen.max_height_post_img_preview));
                        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.ivPicture);
                        imageView.setImageBitmap(bm);
                        imageView.setLayoutParams(params);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // Tapping the preview drops the picture and brings back the attach
                        // options.
                        imageLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                attachedImage = null;
                                attachLayout.removeView(view);
                                attachLayout.setVisibility(View.INVISIBLE);
                                attachOptions.setVisibility(View.VISIBLE);
                            }
                        });
                        attachLayout.setVisibility(View.VISIBLE);
                        attachOptions.setVisibility(View.INVISIBLE);
                    }
                }
            };
            compressor.execute();
        }
        // Gallery result: the picked image's Uri comes in data, and a null data leaves everything
        // unchanged.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri selectedImage = data.getData();
                // Same compress, encode and preview sequence as the camera branch, but built from
                // the picked Uri instead of a file path.
                ImageCompressor compressor = new ImageCompressor(PostOfferDetailActivity.this, selectedImage) {
                    @Override
                    protected void onPostExecute(String compressed) {
                        onCompressionFinished(compressed);
                    }

                    @Override
                    protected void onCompressionFinished(String compressedFilePath) {
                        if (compressedFilePath == null) {
                            //show error toast
                            Toast.makeText(PostOfferDetailActivity.this, "Error", Toast.LENGTH_LONG).show();
                        } else {
                            Bitmap bm = BitmapFactory.decodeFile(compressedFilePath);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            attachedImage = new ParseFile("commentImage.jpeg", byteArray);

                            RelativeLayout imageLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.picture_with_remove_button, attachLayout, false);
                            attachLayout.addView(imageLayout);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    (int) getResources().getDimension(R.dimen.max_width_post_img_preview), (int) getResources().getDimension(R.dimen.max_height_post_img_preview));
                            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.ivPicture);
                            imageView.setImageBitmap(bm);
                            imageView.setLayoutParams(params);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    attachedImage = null;
                                    attachLayout.removeView(view);
                                    attachLayout.setVisibility(View.INVISIBLE);
                                    attachOptions.setVisibility(View.VISIBLE);
                                }
                            });
                            attachLayout.setVisibility(View.VISIBLE);
                            attachOptions.setVisibility(View.INVISIBLE);
                        }
                    }
                };
                compressor.execute();
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Files go to the app's own external pictures directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path for the camera result
        imagePath = image.getAbsolutePath();
        return image;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.post_offer_detail, menu);
        optionsMenu = menu;
        // Owner actions start hidden, and updateMenuItems reveals them once the post is known.
        optionsMenu.findItem(R.id.menu_item_end_post).setVisible(false);
        optionsMenu.findItem(R.id.menu_item_edit_post).setVisible(false);
        updateMenuItems();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_item_end_post) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // post.save() runs synchronously inside the dialog callback; a ParseException
                    // there lands in the outer catch and shows the save error.
                    try {
                        post.setActive(false);
                        post.save();

                        //disable Post
                        ParseQuery<ParseObject> postQuery = new ParseQuery<>(ParseColumns.ParseClassNames.Post.getJsonName());
                        postQuery.whereEqualTo(ParseColumns.PostFields.postOffer.getJsonName(), post);

                        postQuery.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> list, ParseException e) {
                                if (e != null) {
                                    Utils.createDialog(PostOfferDetailActivity.this, getString(R.string.msg_gen_error_saving), getString(R.string.end_post)
                                            , getString(R.string.ok), Utils.dismissListener(), true).show();
                                } else {
                                    try {
                                        for (ParseObject part : list) {
                                            part.put(ParseColumns.PostFields.active.getJsonName(), false);
                                            // Each row is saved synchronously; the first failure
                                            // stops the loop and shows the error, so rows after it
                                            // stay active.
                                            part.save();
                                        }
                                        // Restarting with the same intent reloads the post, so the
                                        // screen comes back showing its ended state.
                                        Intent intent = getIntent();
                                        finish();
                                        startActivity(intent);
                                    } catch (ParseException e1) {
                                        Utils.createDialog(PostOfferDetailActivity.this, getString(R.string.msg_gen_error_saving), getString(R.string.end_post)
                                                , getString(R.string.ok), Utils.dismissListener(), true).show();
                                    }
                                }
                            }
                        });
                    } catch (ParseException e) {
                        Utils.createDialog(PostOfferDetailActivity.this, getString(R.string.msg_gen_error_saving), getString(R.string.end_post)
                                , getString(R.string.ok), Utils.dismissListener(), true).show();
                    }
                }
            };
            AlertDialog dialog = Utils.showTwoButtonDialog(this, getString(R.string.msg_end_post), getString(R.string.end_post)
                    , getString(R.string.ok), getString(R.string.cancel), listener, Utils.dismissListener());
            dialog.show();
        }
        if (id == R.id.menu_item_share_post) {
            // Shares a text link built by Utils.postUrl from the post's object id.
            String postUrl = Utils.postUrl(post.getObjectId());
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT, postUrl);
            startActivity(Intent.createChooser(shareIntent, "Share via"));
        }
        if (id == R.id.menu_item_edit_post) {
            Intent editIntent = new Intent(PostOfferDetailActivity.this, EditPostOfferActivity.class);
            editIntent.putExtra(Constants.postIdKey, postId);
            startActivity(editIntent);
            // This screen is finished, so leaving the editor does not return to this view of the
            // post.
            finish();
        }
        if (id == R.id.menu_item_denounce_post) {
            // Opens a mail chooser addressed to the report inbox, with the post id in the subject.
            Intent sendMail = new Intent(Intent.ACTION_SEND);
            sendMail.setType("message/rfc822");
            sendMail.putExtra(Intent.EXTRA_EMAIL, new String[]{"denounce@marketplace.example"});
            sendMail.putExtra(Intent.EXTRA_SUBJECT, "Reportar publicaci\u00f3n referencia ".concat(postId));
            startActivity(Intent.createChooser(sendMail, "Send Email"));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When this is the only activity in its task, or it was opened from a link by a signed-in
        // user, back opens StartActivity instead of leaving.
        if (isTaskRoot() || fromDeepLink) {
            startActivity(new Intent(this, StartActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Saves the comment off the main thread and reports the outcome to onSaveResult on the main
     * thread.
     */
    private class SaveCommentTask extends AsyncTask<Void, Void, StatusResult> {
        @Override
        protected StatusResult doInBackground(Void... params) {
            return saveComment(params);
        }

        @Override
        protected void onPostExecute(StatusResult result) {
            onSaveResult(result);
        }

        private StatusResult saveComment(Void... params) {
            // The result starts as success and is switched to failure with the error text if a
            // save throws.
            StatusResult result = new StatusResult(Constants.ONE, getString(R.string.comment_saved_ok));
            if (selectedPost != null) {
                comment.put("postAttached", selectedPost);
            }
            if (attachedImage != null) {
                try {
                    // The picture is uploaded before the comment so the comment can point at a
                    // stored file; if the upload fails, the comment is not saved at all.
                    attachedImage.save();
                    comment.put("imageAttached", attachedImage);
                } catch (ParseException e) {
                    result.setStatus(Constants.NONE);
                    result.setMessage(getString(R.string.comment_save_error));
                    return result;
                }
            }

            try {
                comment.save();
            } catch (ParseException e) {
                result.setStatus(Constants.NONE);
                result.setMessage(getString(R.string.comment_save_error));
                return result;
            }
            progressDialog.dismiss();
            return result;
        }

        private void onSaveResult(StatusResult result) {
            //if successful, update replied to if any
            if(replyTarget != null && result.getStatus().equals(Constants.ONE)) {
                // Example: a parent with two replies gets a three-item list, and a parent whose
                // list is null gets a new one-item list.
                List<ParseObject> replies =  replyTarget.getList("replies");
                if(replies == null) {
                    replies = new ArrayList<>();
                }
                replies.add(comment);
                replyTarget.put("replies", replies);
                replyTarget.put("isUpdate", true);
                try {
                    replyTarget.save();
                    // The reply target is cleared only after the parent saves; on failure it
                    // stays, and the reply bar stays visible.
                    replyTarget = null;
                    replyLayout.setVisibility(View.GONE);
                } catch (ParseException e) {
                    // The reply is not linked to its comment, so it would not be shown.
                    result.setMessage(getString(R.string.comment_save_error));
                }

            }
            progressDialog.dismiss();
            Utils.createDialog(PostOfferDetailActivity.this, result.getMessage(), getString(R.string.app_name)
                    , getString(R.string.ok), Utils.dismissListener(), false).show();
            // Attachments and input are reset on success and on failure alike, so a failed comment
            // has to be typed again.
            selectedPost = null;
            attachedImage = null;
            attachLayout.removeAllViews();
            attachLayout.setVisibility(View.INVISIBLE);
            attachOptions.setVisibility(View.VISIBLE);
            commentInput.setText("");
            sendButton.setEnabled(true);
            // The list is reloaded from the server so the new comment, or the parent with its new
            // reply, shows up.
            loadComments();
        }
    }
}
