/*
 * Shows another user's public profile: the header with name, city, country and photo, follower and
 * following counts, active offered and requested items, and follow and chat actions. onCreate
 * reads the user id from the intent and loads that user with Parse. Only after the city's country
 * is fetched are the header filled and the count, offer and request loads started; the follow
 * check starts right after the user arrives. The user field and the shared progress dialog tie
 * these callbacks together. Following or unfollowing saves or deletes a UserFollow row, then
 * restarts the activity with its own intent so every section reloads.
 */
package com.dalvivex.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.dalvivex.DefaultApplication;
import com.dalvivex.R;
import com.dalvivex.StartActivity;
import com.dalvivex.autentication.UserInformationActivity;
import com.dalvivex.chat.ChatActivity;
import com.dalvivex.data.keys.ParseColumns;
import com.dalvivex.post.ChipData;
import com.dalvivex.post.PostOfferDetailActivity;
import com.dalvivex.util.dialog.Constants;
import com.dalvivex.util.dialog.Utils;
import com.dalvivex.util.filter.AdPlacement;
import com.dalvivex.util.link.ImageLoadTask;
import com.dalvivex.util.activity.GalleryImagesActivity;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.plumillonforge.android.chipview.ChipView;
import com.plumillonforge.android.chipview.Chip;
import com.plumillonforge.android.chipview.OnChipClickListener;

import java.util.Arrays;
import java.util.List;

/**
 * The activity keeps no state across restarts of its own; after a follow change it relaunches
 * itself with the same intent rather than patching the views in place.
 */
public class UserProfileActivity extends AppCompatActivity{

    /**
     * One dialog, made on first use by showProgressDialog, shared by the initial load, followUser
     * and unfollowUser; each path dismisses it in its callback.
     */
    private ProgressDialog progressDialog;
    /**
     * Null until the user query returns a match. The follow counts, offers, requests, menu
     * visibility, chat and follow actions all read it, so they only work after that first callback
     * has run.
     */
    private ParseUser user;
    /**
     * Kept so the photo click handler can check that the image has finished loading before opening
     * the gallery.
     */
    private ImageLoadTask imageLoadTask;
    /**
     * Raw id from the "usr_id" extra. It is used for the query and the report subject, so it is
     * set even when the user lookup fails.
     */
    private String userId;
    /**
     * Stored when the options menu is inflated; the edit item's visibility is set there from the
     * loaded user.
     */
    private Menu menu;

    private TextView nameView;
    private TextView cityView;
    private ImageView profileImageView;

    private LinearLayout userPostsWrapper;
    private LinearLayout postsLayout;
    private ProgressBar postsProgress;
    private LinearLayout offersLayout;
    private ProgressBar offersProgress;
    private LinearLayout requestsLayout;
    private ProgressBar requestsProgress;

    /**
     * These wrappers get their click listeners only in loadFollowCounts, so tapping them before
     * the profile loads does nothing.
     */
    private RelativeLayout followersWrapper,followingWrapper;

    private TextView followingCountView;
    private TextView followersCountView;

    private LinearLayout buttonsLayout;
    private Button followButton;
    private Button chatButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        setTitle(getString(R.string.profile));
        // Every later query depends on this id; a missing extra makes the objectId filter match
        // nothing, and the error dialog below is shown.
        userId = getIntent().getStringExtra("usr_id");

        this.nameView = (TextView)this.findViewById(R.id.tvProfileName);
        this.cityView = (TextView)this.findViewById(R.id.tvProfileCity);
        this.profileImageView = (ImageView)this.findViewById(R.id.ivProfileImg);

        this.followingWrapper = (RelativeLayout)this.findViewById(R.id.rlProfileFollowingWrapper);
        this.followersWrapper = (RelativeLayout)this.findViewById(R.id.rlProfileFollowersWrapper);
        this.followersCountView = (TextView)this.findViewById(R.id.tvProfileFollowers);
        this.followingCountView = (TextView)this.findViewById(R.id.tvProfileFollowing);

        this.userPostsWrapper = (LinearLayout)this.findViewById(R.id.llUserProfilePosts);
        this.postsLayout = (LinearLayout)this.findViewById(R.id.llProfilePosts);
        this.postsProgress = (ProgressBar)this.findViewById(R.id.pbLoadingProfilePost);

        this.adLayout = (LinearLayout) this.findViewById(R.id.llUserProfileAd);
        // The banner is created and loaded only when the application reports isUserReady() as
        // false; otherwise the ad layout stays empty.
        if (!((DefaultApplication)getApplication()).isUserReady()) {
            AdView adView = new AdView(this, AdPlacement.USER_PROFILE_BANNER.getAdId() , AdPlacement.USER_PROFILE_BANNER.getAdSize());
            this.adLayout.addView(adView);
            adView.loadAd();
        }


        this.offersLayout = (LinearLayout)this.findViewById(R.id.llProfileOffers);
        this.offersProgress = (ProgressBar)this.findViewById(R.id.pbProfileOffers);

        this.requestsLayout = (LinearLayout)this.findViewById(R.id.llProfileRequest);
        this.requestsProgress = (ProgressBar)this.findViewById(R.id.pbProfileRequest);

        // Buttons are wired before the follow state is known; until checkFollowStatus runs,
        // isFollowing is false and a tap calls followUser.
        setupActionButtons();

        // The dialog is not cancelable and is dismissed in the country fetch callback once the
        // header is filled, or as soon as a load fails.
        showProgressDialog();
        // The query matches on objectId, so it returns at most one user. include("country") loads
        // the user's own country column, while the city's country pointer is fetched separately in
        // the nested callback.
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("objectId", this.userId);
        userQuery.include("city");
        userQuery.include("country");
        userQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {

                // An id that matches no user, e.g. a deleted account, is shown like a failed query.
                if(e != null || objects.isEmpty()){
                    //The user couldn't be retrieved
                    progressDialog.dismiss();
                    Utils.createDialog(UserProfileActivity.this,
                            getString(R.string.msg_gen_error),
                            getString(R.string.app_name),
                            getString(R.string.ok),
                            Utils.dismissListener(),
                            true).show();

                }else{
                    // Only the first result is used; an objectId matches at most one row.
                    final ParseUser usr = objects.get(0);
                    // The field is set before the country fetch and before checkFollowStatus,
                    // which is started right after that fetch without waiting for it and reads
                    // this.user at once.
                    user = usr;
                    //Fetch the country of the user's city before populating the profile page
                    usr.getParseObject("city").getParseObject("country").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (e != null) {
                                progressDialog.dismiss();
                                Utils.createDialog(UserProfileActivity.this, getString(R.string.msg_gen_error),
                                        getString(R.string.app_name), getString(R.string.ok), Utils.dismissListener(), true).show();
                                return;
                            }
                            // The user's name becomes both the screen title and the header text;
                            // the location reads "city - country", for example "Lima - Peru".
                            setTitle(usr.getString("name"));
                            nameView.setText(usr.getString("name"));
                            String city = usr.getParseObject("city").getString("name");
                            String country = object.getString("name");
                            cityView.setText(city + " - " + country);

                            //Load profile picture
                            imageLoadTask = new ImageLoadTask(profileImageView,false);
                            // The full-size profile_pic URL is loaded here, while openChat passes
                            // the separate profile_pic_thumb file.
                            imageLoadTask.execute(usr.getParseFile("profile_pic").getUrl());

                            progressDialog.dismiss();

                            // These three loads start together and finish in any order; each fills
                            // only its own section, so none depends on another.
                            loadFollowCounts();
                            loadOffers();
                            loadRequests();

                        }
                    });
                    //Verify the user follow status
                    checkFollowStatus();

                }
            }
        });

        this.profileImageView.setClickable(true);
        this.profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the image task exists or while it is still running are ignored, so
                // the gallery only opens for a picture that has finished loading.
                if(imageLoadTask != null && imageLoadTask.getStatus() == AsyncTask.Status.FINISHED){
                    Intent intent = new Intent(UserProfileActivity.this,GalleryImagesActivity.class);
                    // The gallery gets a one-element array holding just the profile picture URL.
                    intent.putExtra("arr_imgs",new String[]{user.getParseFile("profile_pic").getUrl()});
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Binds the follow and chat buttons. Their handlers read isFollowing and user at tap time, not
     * at setup time.
     */
    private void setupActionButtons(){
        this.buttonsLayout = (LinearLayout)findViewById(R.id.llUserButtonsActions);
        this.followButton = (Button)this.findViewById(R.id.btnFollow);
        this.chatButton = (Button)this.findViewById(R.id.btnChatUser);
        this.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isFollowing is set only by checkFollowStatus; a true value means a UserFollow
                // row from the current user to this one was found.
                if(isFollowing){
                    unfollowUser();
                }else{
                    followUser();
                }
            }
        });

        this.chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat();

            }
        });
    }

    /**
     * Loads the number of followers and users followed by this user
     */
    private void loadFollowCounts(){
        // Both list screens receive the profile's name and id; the user field is already set
        // because this runs from the country callback.
        this.followersWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserProfileActivity.this,ListUserFollowersActivity.class);
                intent.putExtra("user_name" , user.getString(ParseColumns.UserFields.name.getJsonName()));
                intent.putExtra("usr_id",user.getObjectId());
                startActivity(intent);
            }
        });

        this.followingWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserProfileActivity.this,ListUserFollowingActivity.class);
                intent.putExtra("user_name" , user.getString(ParseColumns.UserFields.name.getJsonName()));
                intent.putExtra("usr_id",user.getObjectId());
                startActivity(intent);
            }
        });

        // The follower count is the number of UserFollow rows whose userFollowing is this user,
        // and duplicate rows are counted separately. Example: 3 matching rows show "3". The server
        // counts them, so no page limit caps the number.
        ParseQuery followersQuery = new ParseQuery(ParseColumns.ParseClassNames.UserFollow.getJsonName());
        // selectKeys trims the columns fetched, but a count query returns only a number, so the
        // result is the same without it.
        followersQuery.selectKeys(Arrays.asList(ParseColumns.UserFollowFields.userFollower.getJsonName()));
        followersQuery.whereEqualTo(ParseColumns.UserFollowFields.userFollowing.getJsonName(),this.user);
        followersQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if(e == null){
                    // On an error, the view keeps whatever text it already had.
                    followersCountView.setText(count + "");
                }
            }
        });

        // The mirror of the followers query: rows whose userFollower is this user, so each counts
        // one account this user follows.
        ParseQuery followingQuery = new ParseQuery(ParseColumns.ParseClassNames.UserFollow.getJsonName());
        followingQuery.selectKeys(Arrays.asList(ParseColumns.UserFollowFields.userFollowing.getJsonName()));
        followingQuery.whereEqualTo(ParseColumns.UserFollowFields.userFollower.getJsonName(),this.user);
        followingQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if(e == null){
                    followingCountView.setText(count + "");
                }
            }
        });
    }

    private void loadOffers(){
        // Fetches this user's active post_offer rows with only their items_offer list. Each list
        // entry is then resolved to an Item with its console, and each item becomes one chip that
        // opens its post.
        ParseQuery<ParseObject> offersQuery = new ParseQuery<ParseObject>("post_offer");
        offersQuery.selectKeys(Arrays.asList("items_offer"));
        offersQuery.include("items_offer");
        offersQuery.whereEqualTo("user", this.user);
        offersQuery.whereEqualTo("active",true);
        offersQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // A failed query gives null objects here, so an error shows the same "no posts"
                // text as a user without active posts.
                if(objects != null && !objects.isEmpty()){
                    //Create a chip view to show the data
                    final ChipView cv = new ChipView(UserProfileActivity.this);
                    cv.setChipBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                    cv.setChipPadding((int) getResources().getDimension(R.dimen.chip_padding));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    cv.setLayoutParams(params);
                    //For each post offer add the items
                    for(final ParseObject post : objects){
                        // One Item query per link. Example: two posts with 2 and 1 items give 3
                        // queries and 3 chips, each carrying its own post. Chips appear as answers
                        // arrive, so their order can differ from the list order.
                        for(ParseObject itemLink: post.<ParseObject>getList("items_offer")){
                            final ParseQuery<ParseObject> itemQuery = new ParseQuery<ParseObject>("Item");
                            itemQuery.include("console");
                            itemQuery.whereEqualTo("objectId",itemLink.getObjectId());
                            itemQuery.findInBackground(new FindCallback<ParseObject>() {
                                @Override
                                public void done(List<ParseObject> objects, ParseException e) {
                                    // A failed item lookup shows a dialog per failure and adds no
                                    // chip; the rest of the chips still appear.
                                    if(e != null){
                                        Utils.createDialog(UserProfileActivity.this,
                                                getString(R.string.msg_gen_error),
                                                getString(R.string.app_name),
                                                getString(R.string.ok),
                                                Utils.dismissListener(),
                                                true).show();
                                    }else{
                                        // The query matches by objectId, so the first result is
                                        // the linked item itself.
                                        ParseObject item = objects.get(0);
                                        ParseObject console = item.getParseObject("console");
                                        // Example: item "zelda" on console "switch" gives "zelda
                                        // (switch)", then capitalizeWords changes its case.
                                        String title = item.getString("name") +" (" + console.getString("name") +")";
                                        title = Utils.capitalizeWords(title);
                                        ChipData data = new ChipData(title);
                                        // The chip carries its post object so the click handler
                                        // can read the post id from it.
                                        data.setData(post);
                                        cv.add(data);
                                    }
                                }
                            });
                        }
                    }
                    cv.setOnChipClickListener(new OnChipClickListener() {
                        @Override
                        public void onChipClick(Chip chip) {
                            ParseObject post = (ParseObject)((ChipData)chip).getData();
                            Intent intent = new Intent(UserProfileActivity.this,PostOfferDetailActivity.class);
                            intent.putExtra(Constants.postIdKey,post.getObjectId());
                            startActivity(intent);
                        }
                    });

                    // The chip view is attached now, while its chips are still being fetched;
                    // chips fill in as each item callback adds them.
                    offersLayout.removeAllViews();
                    offersLayout.addView(cv);
                }else{
                    TextView noDataView = Utils.createMediumTextView(UserProfileActivity.this);
                    noDataView.setText(getString(R.string.msg_no_posts));
                    offersLayout.removeAllViews();
                    offersLayout.addView(noDataView);
                }
            }
        });

    }

    private void loadRequests(){
        // Same post query as loadOffers but selecting the items_request list. These chips use the
        // ChipView's default background, since no colour is set here.
        ParseQuery<ParseObject> offersQuery = new ParseQuery<ParseObject>("post_offer");
        offersQuery.selectKeys(Arrays.asList("items_request"));
        offersQuery.include("items_request");
        offersQuery.whereEqualTo("user", this.user);
        offersQuery.whereEqualTo("active",true);
        offersQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if(objects != null && !objects.isEmpty()){
                    //Create a chip view to show the data
                    final ChipView cv = new ChipView(UserProfileActivity.this);
                    cv.setChipPadding((int) getResources().getDimension(R.dimen.chip_padding));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    cv.setLayoutParams(params);

                    // itemCount counts links, not resolved items. Example: posts with 0 and 3
                    // requested items give 3, so the chip view is shown; if every list is empty it
                    // stays 0 and the "no posts" text is shown.
                    int itemCount = 0;//To know if there is at least one item
                    //For each post offer add the items
                    for(final ParseObject post : objects){
                        for(ParseObject itemLink: post.<ParseObject>getList("items_request")){
                            itemCount++;
                            final ParseQuery<ParseObject> itemQuery = new ParseQuery<ParseObject>("Item");
                            itemQuery.include("console");
                            itemQuery.whereEqualTo("objectId",itemLink.getObjectId());
                            itemQuery.findInBackground(new FindCallback<ParseObject>() {
                                @Override
                                public void done(List<ParseObject> objects, ParseException e) {
                                    if(e != null){
                                        Utils.createDialog(UserProfileActivity.this,
                                                getString(R.string.msg_gen_error),
                                                getString(R.string.app_name),
                                                getString(R.string.ok),
                                                Utils.dismissListener(),
                                                true).show();
                                        // Returning here skips building the chip for the failed
                                        // item; the other lookups are not affected.
                                        return;
                                    }

                                    ParseObject item = objects.get(0);
                                    ParseObject console = item.getParseObject("console");
                                    String title = item.getString("name") +" (" + console.getString("name") +")";
                                    title = Utils.capitalizeWords(title);
                                    // Built with the two-argument ChipData constructor, unlike the
                                    // offer chips.
                                    ChipData data = new ChipData(title,0);
                                    data.setData(post);
                                    cv.add(data);

                                }
                            });
                        }
                    }

                    // Checked right after the loops, before any item query has answered, so it
                    // reflects the link count only.
                    if(itemCount == 0){
                        TextView noDataView = Utils.createMediumTextView(UserProfileActivity.this);
                        noDataView.setText(getString(R.string.msg_no_posts));
                        requestsLayout.removeAllViews();
                        requestsLayout.addView(noDataView);
                    }else {
                        cv.setOnChipClickListener(new OnChipClickListener() {
                            @Override
                            public void onChipClick(Chip chip) {
                                ParseObject post = (ParseObject) ((ChipData) chip).getData();
                                Intent intent = new Intent(UserProfileActivity.this, PostOfferDetailActivity.class);
                                intent.putExtra(Constants.postIdKey, post.getObjectId());
                                startActivity(intent);
                            }
                        });
                        requestsLayout.removeAllViews();
                        requestsLayout.addView(cv);
                    }
                }else{
                    TextView noDataView = Utils.createMediumTextView(UserProfileActivity.this);
                    noDataView.setText(getString(R.string.msg_no_posts));
                    requestsLayout.removeAllViews();
                    requestsLayout.addView(noDataView);
                }
            }
        });

    }

    /**
     * Defaults to false and is updated only by checkFollowStatus; the follow button picks its
     * action from it.
     */
    private boolean isFollowing;
    /**
     * Shows the edit option on the own profile, otherwise checks if the current user follows this user
     */
    private void checkFollowStatus(){
        // The current user's id is compared with the loaded profile's id, so this call needs both
        // a logged-in user and the user field set.
        ParseUser currUser = ParseUser.getCurrentUser();
        // On the user's own profile, the edit item is shown and the follow and chat buttons are
        // hidden. The menu may not be made yet, so it is rebuilt rather than read here.
        if(currUser.getObjectId().equals(this.user.getObjectId())){
            invalidateOptionsMenu();
            this.buttonsLayout.setVisibility(View.GONE);
        }else{
            //If the current user is a follower or not

            ParseQuery followerQuery = new ParseQuery("UserFollow");
            followerQuery.whereEqualTo("userFollower",currUser);
            followerQuery.whereEqualTo("userFollowing",this.user);

            try {
                // find() runs the query on the calling thread and returns when it completes; an
                // exception leaves isFollowing and the button unchanged.
                List<ParseObject> followers = followerQuery.find();
                if(followers != null && !followers.isEmpty()){
                    this.isFollowing = true;
                    // Only the following case changes the button's text and icon; otherwise the
                    // layout's default label stays.
                    this.followButton.setText(getString(R.string.unfollow));
                    this.followButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_contact_added),
                            null,null,null);
                }else{
                    this.isFollowing = false;
                }
            } catch (ParseException e) {

            }
        }
    }

    private LinearLayout adLayout;

    /**
     * The dialog is built once and reused, so later calls only show it again with the same loading
     * message.
     */
    private void showProgressDialog(){
        if(this.progressDialog == null){
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage(this.getString(R.string.loading));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
        }
        this.progressDialog.show();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        // Runs again after invalidateOptionsMenu in checkFollowStatus; on the first call user is
        // still null, so the edit item starts hidden.
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        this.menu = menu;
        // The edit item is shown only on the current user's own profile, once it has loaded.
        this.menu.findItem(R.id.menu_item_edit_profile).setVisible(this.user != null && this.user.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // Opens the screen for editing the current user's own information; this item is visible
        // only on one's own profile.
        if(id == R.id.menu_item_edit_profile){
            Intent i = new Intent()
                    .setClass(this, UserInformationActivity.class);
            startActivity(i);

        }

        // Builds a report email; the message/rfc822 type makes the chooser offer mail apps, and
        // the subject ends with the profile's raw id from the intent.
        if(id == R.id.menu_item_denounce_user){
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"denounce@support.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, "Reportar usuario referencia ".concat(this.userId));
            startActivity(Intent.createChooser(i, "Send Email"));

        }
        // Both branches fall through to the superclass, which also handles items neither branch
        // matches.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands the chat screen the id, name and thumbnail URL of this profile, all read from the
     * loaded user field.
     */
    private void openChat(){
        Intent intent = new Intent()
                .setClass(this, ChatActivity.class);

        // Pass all data user id // user name // image
        intent.putExtra("usr_id", this.user.getObjectId());
        intent.putExtra("user_name", this.user.getString("name"));
        intent.putExtra("user_img_url", this.user.getParseFile("profile_pic_thumb").getUrl());
        startActivity(intent);
    }

    /**
     * Finds every UserFollow row from the current user to this one and deletes each with a
     * blocking delete(). After a successful delete the activity is relaunched so the counts and
     * button reflect the change.
     */
    private void unfollowUser(){
        //Delete the relationship
        ParseUser currUser = ParseUser.getCurrentUser();

        ParseQuery followerQuery = new ParseQuery("UserFollow");
        followerQuery.whereEqualTo("userFollower",currUser);
        followerQuery.whereEqualTo("userFollowing",this.user);

        //Show progress dialog
        this.showProgressDialog();
        followerQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // The dialog is dismissed before checking the result, so it closes on success and
                // on error alike.
                progressDialog.dismiss();
                if(e != null){
                    //Something went wrong when querying the ParseObject
                    Utils.createDialog(UserProfileActivity.this,
                                getString(R.string.msg_gen_error),
                                getString(R.string.app_name),
                                getString(R.string.ok),
                                Utils.dismissListener(),
                                true).show();
                }else{
                    if(objects != null && !objects.isEmpty()){
                        for(ParseObject followRow :objects){
                            try {
                                followRow.delete();
                                //Reload the profile
                                Intent intent = getIntent();
                                finish();
                                startActivity(intent);
                            } catch (ParseException e1) {

                            }
                        }
                    }
                }
            }
        });
    }
    /**
     * Reached only when isFollowing is false. It saves one new UserFollow row linking the current
     * user as follower to this profile's user.
     */
    private void followUser(){

        //Registrar a este usuario el seguidor
        ParseUser currUser = ParseUser.getCurrentUser();


        // A new row is created on each call; the follower count counts rows, so each saved row
        // adds one.
        ParseObject follow = new ParseObject("UserFollow");
        follow.put("userFollower",currUser);
        follow.put("userFollowing",this.user);
        this.showProgressDialog();
        follow.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                progressDialog.dismiss();
                if(e != null){
                    //There was an error saving the relationship
                    Utils.createDialog(UserProfileActivity.this,
                            getString(R.string.msg_gen_error),
                            getString(R.string.app_name),
                            getString(R.string.ok),
                            Utils.dismissListener(),
                            true).show();
                }else{
                    // On success the activity relaunches with its own intent, so checkFollowStatus
                    // runs again and the button changes to unfollow.
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When this activity is the only one in its task, back opens StartActivity and closes this
        // screen instead of leaving the task empty.
        if (isTaskRoot()) {
            startActivity(new Intent(this, StartActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
