/*
 * Shows the signed-in user's post feed from Parse, filtered by a news type that is picked in an
 * action-bar spinner and saved in shared preferences. Every load goes through buildFeedQuery,
 * which ORs together subqueries for followed users, console preferences, trade offers, alerts, the
 * user's own posts and city posts; the lookup lists these subqueries need are fetched once and
 * cached in fields. loadFeed replaces the whole list and records the newest and oldest post dates.
 * Reaching the bottom of the list calls loadOlderPosts to append posts older than oldestPostDate,
 * and a handler calls loadNewerPosts every 15 seconds to collect posts newer than newestPostDate
 * into a pending list. Pending posts join the top of the feed only when the go-top button is
 * tapped, and older or newer results that return after the type has changed are dropped.
 */
package com.dalvivex.newsfeed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.dalvivex.DefaultApplication;
import com.dalvivex.R;
import com.dalvivex.data.keys.ParseColumns;
import com.dalvivex.newsfeed.list_view_clases.FeedAdapter;
import com.dalvivex.newsfeed.list_view_clases.feeditems.AdItemBuilder;
import com.dalvivex.newsfeed.list_view_clases.feeditems.ItemBuilder;
import com.dalvivex.newsfeed.list_view_clases.feeditems.ItemBuilderFactory;
import com.dalvivex.util.dialog.Utils;
import com.dalvivex.util.spinner.SpinnerItem;
import com.dalvivex.util.error.AppException;
import com.dalvivex.util.filter.NewsType;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Keeps the feed state in fields shared by the load callbacks; feedItems is the same list object
 * the adapter shows, so every change to it must be followed by notifyDataSetChanged.
 */
public class UserFeedActivity extends AppCompatActivity {

    /**
     * currentType is the filter read by every query build; previousType is the one restored when
     * the new filter's load throws an AppException in loadFeed.
     */
    private NewsType currentType, previousType;

    /**
     * Bounds of the posts received so far: refreshes ask for posts after newestPostDate, and older
     * pages ask for posts before oldestPostDate. Both stay null until a load returns at least one
     * post.
     */
    private Date newestPostDate, oldestPostDate;

    /**
     * Shown when newer posts are waiting in pendingItems; tapping it moves them into the feed.
     */
    private Button goTopButton;

    private ListView feedListView;

    private Spinner typeSpinner;

    private ImageView backButton;

    private ProgressBar loadingBar;

    /**
     * feedItems backs the adapter. pendingItems collects refreshed posts, is created on the first
     * non-empty refresh and stays null until then.
     */
    private ArrayList<ItemBuilder> feedItems, pendingItems;

    private FeedAdapter feedAdapter;

    /**
     * Follow rows for the current user, kept as returned and never cleared by this class;
     * followingQuery turns them into a user list on each build.
     */
    private List<ParseObject> followedUsers;

    /**
     * Console list from the user's first preference row; left null when there is none, so the
     * lookup runs again on the next build.
     */
    private List<ParseObject> preferenceItems;

    /**
     * Holds the matching offer rows right after the find, then is replaced by the flattened
     * requested items; an empty result stays cached as an empty list.
     */
    private List<ParseObject> offerItems;

    /**
     * Flattened items from the user's active alert rows, filled on the first build that needs
     * them.
     */
    private List<ParseObject> alertItems;

    private boolean adFree;

    /**
     * The first visible position plus the visible count, recorded each time the bottom of the list
     * is reached.
     */
    private int lastScrollPosition;

    /**
     * Set after the first successful loadFeed and never cleared; older pages wait for it.
     */
    private boolean feedLoaded;

    /**
     * Time of the last older-page attempt. It is set before the query runs, whether or not the
     * query succeeds.
     */
    private Date lastOlderLoadDate;

    /**
     * Set when an older page comes back empty, which stops further paging until resetFeed clears
     * it.
     */
    private boolean noMoreItems;

    /**
     * Created without a Looper argument, so it posts to the thread that built the activity, the
     * main thread; the periodic refresh runs there.
     */
    Handler handler = new Handler();

    /**
     * Fetches newer posts and then schedules itself again 15000 ms later, forming a repeating
     * chain that runs until removeCallbacks is called.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            loadNewerPosts();
            handler.postDelayed(this, 15000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; the overlay mode lets the
        // layout draw beneath the action bar.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_user_feed);
        setTitle("");
        // The spinner's first load may hide the loading bar at once, so it is looked up first.
        loadingBar = (ProgressBar) findViewById(R.id.pbLoadingNews);
        // Builds the custom action bar and, through setupTypeSpinner, starts the first feed load.
        // The callback of that background find uses feedItems and feedListView, which are assigned
        // a few lines below.
        setupActionBar();

        // When set, no ad items are inserted into the feed
        adFree = ((DefaultApplication)getApplication()).isUserReady();

        LinearLayout statusBar = (LinearLayout) findViewById(R.id.llNewsBar);
        // Raises the status bar above its siblings so it is drawn over the list.
        statusBar.bringToFront();

        goTopButton = (Button) findViewById(R.id.btnGoTop);
        // The button only becomes visible after a refresh has filled pendingItems.
        goTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPendingItems();
            }
        });

        feedListView = (ListView) findViewById(R.id.list);
        feedItems = new ArrayList<>();
        // The adapter keeps a reference to feedItems; loadFeed later swaps in a new adapter over
        // the same list.
        feedAdapter = new FeedAdapter(this, feedItems);
        feedListView.setAdapter(feedAdapter);
    }

    /**
     * Replaces the action bar contents with a custom layout that holds the back arrow and the type
     * spinner. The custom view must be set before setupTypeSpinner and the back-button lookup read
     * from it.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Passing DISPLAY_SHOW_CUSTOM as the only option turns off the title and home display,
        // leaving only the custom view.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.action_bar_user_feed_layout);
        setupTypeSpinner();

        //get back button refference
        backButton = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UserFeedActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Fills the spinner with every NewsType, preselects the saved one, then attaches the listener
     * and runs the first load. currentType must be set here from the saved id, because
     * buildFeedQuery switches on it.
     */
    private void setupTypeSpinner(){
        Integer id = getSavedType();
        typeSpinner = (Spinner) getSupportActionBar().getCustomView().findViewById(R.id.spinnerPostsType);

        // Spinner Drop down elements
        List<SpinnerItem> list = new ArrayList<>();

        SpinnerItem defaultItem = null;
        NewsType[] types = NewsType.values();
        for (NewsType item : types) {
            SpinnerItem spinnerItem = new SpinnerItem(getString(item.getLabelRes()), item.getId().toString(), item);
            // Only the entry whose id equals the saved one sets the starting types; a second
            // SpinnerItem with the same label is built so its position can be looked up by label.
            if (item.getId().equals(id)) {
                defaultItem = new SpinnerItem(getString(item.getLabelRes()), item.getId().toString(), item);
                currentType = item;
                previousType = item;
            }
            list.add(spinnerItem);
        }

        // Creating adapter for spinner
        ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(this, R.layout.spinner_news_type, list.toArray(new SpinnerItem[list.size()]));

        typeSpinner.setAdapter(dataAdapter);

        if (defaultItem != null) {
            // The selection is set before the listener is attached. If the listener still fires
            // for it, the selected type equals currentType and nothing reloads.
            typeSpinner.setSelection(Utils.findSpinnerPosition(typeSpinner, defaultItem.getLabel()));
        }

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                NewsType selected = (NewsType) ((SpinnerItem) typeSpinner.getSelectedItem()).getValue();
                // Comparing ids ignores repeat selections, including the reselection made when
                // loadFeed rolls back after an AppException.
                if (!selected.getId().equals(currentType.getId())) {
                    // previousType is stored first so that a failed load of the new type can
                    // restore it.
                    previousType = currentType;
                    currentType = selected;
                    saveCurrentType();
                    resetFeed();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        loadFeed();
    }

    /**
     * Reads the saved type id, falling back to the ALL id when nothing has been saved yet.
     */
    private Integer getSavedType(){
        SharedPreferences accountPrefs = getSharedPreferences("USR_APP_PREF", MODE_PRIVATE);
        return accountPrefs.getInt("USER_NEW_TYPE_PREF", NewsType.ALL.getId());
    }

    /**
     * commit writes synchronously, so the choice is stored before resetFeed starts the next load.
     */
    private void saveCurrentType() {
        SharedPreferences accountPrefs =  getSharedPreferences("USR_APP_PREF", MODE_PRIVATE);
        SharedPreferences.Editor editor = accountPrefs.edit();
        editor.putInt("USER_NEW_TYPE_PREF", currentType.getId());
        editor.commit();
    }

    private void resetFeed(){
        // The bar stays visible until loadFeed's callback succeeds or an AppException hides it.
        loadingBar.setVisibility(View.VISIBLE);
        // The new type pages again even when the previous one ran out of pages.
        noMoreItems = false;
        loadFeed();

    }

    /**
     * Builds the query for currentType, fetches the newest 20 posts in the background and rebuilds
     * the list from scratch. A null query (no signed-in user) leaves the screen as it is. Lookup
     * failures come back synchronously from buildFeedQuery as ParseException or AppException;
     * server failures arrive in the callback.
     */
    private void loadFeed(){
        try {
            ParseQuery feedQuery = buildFeedQuery();
            if (feedQuery != null) {
                // Descending order makes the 20-row limit return the most recent posts.
                feedQuery.orderByDescending("post_date");
                feedQuery.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> newsFeedItems, ParseException e) {
                        if (e != null) {
                            Utils.createDialog(UserFeedActivity.this, getString(R.string.msg_gen_error), getString(R.string.app_name), getString(R.string.ok), Utils.dismissListener(), true).show();
                        } else {
                            // Rows from the earlier feed, ad rows included, are dropped before the
                            // new results go in.
                            feedItems.clear();
                            // The bounds and the pending posts belong to the feed shown so far, so
                            // they go with it, and this load sets both dates from its own results.
                            newestPostDate = null;
                            oldestPostDate = null;
                            if (pendingItems != null) {
                                pendingItems.clear();
                            }
                            hideGoTopButton();
                            feedAdapter = new FeedAdapter(UserFeedActivity.this, feedItems);
                            feedListView.setAdapter(feedAdapter);
                            feedAdapter.notifyDataSetChanged();
                            loadingBar.setVisibility(View.INVISIBLE);
                            // From here on the scroll listener is allowed to load older pages.
                            feedLoaded = true;

                            ItemBuilderFactory itemFactory = new ItemBuilderFactory();
                            int index = 0;
                            // Results arrive newest first, so the first item sets newestPostDate
                            // and the last one written leaves oldestPostDate at the oldest. With
                            // no results both dates stay null.
                            for (ParseObject item : newsFeedItems) {
                                if (index == 0) {
                                    newestPostDate = item.getDate("post_date");
                                }
                                index++;
                                oldestPostDate = item.getDate("post_date");
                                feedItems.add(itemFactory.createItemBuilder(item));
                            }
                            // Ads go in after all posts have been added, so the tenth-position
                            // rule counts over the full list.
                            insertAds(feedItems);
                            feedAdapter.notifyDataSetChanged();
                            // The listener is attached only after a successful load; attaching it
                            // again replaces the previous one.
                            attachScrollListener();

                            // Keep a single periodic refresh running
                            handler.removeCallbacks(refreshTask);
                            handler.postDelayed(refreshTask, 15000);
                        }
                    }
                });
            }

        }catch (ParseException e) {
            Utils.createDialog(UserFeedActivity.this, getString(R.string.msg_gen_error), getString(R.string.app_name), getString(R.string.ok), Utils.dismissListener(), true).show();
        }catch (AppException err){
            // An AppException means the chosen type has nothing to query, for example no followed
            // users; its message is shown and the filter goes back to previousType.
            Utils.createDialog(UserFeedActivity.this, err.getErrorMessage(), getString(R.string.app_name), getString(R.string.ok), Utils.dismissListener(), true).show();
            loadingBar.setVisibility(View.INVISIBLE);
            // Reverting the field, saving it and reselecting the spinner keep all three in
            // agreement. The listener fired by setSelection sees the same id as currentType and
            // does not load again, so the list still shows the previous results.
            currentType = previousType;
            saveCurrentType();
            typeSpinner.setSelection(Utils.findSpinnerPosition(typeSpinner, getString(currentType.getLabelRes())));
        }
    }

    /**
     * Combines the subqueries for currentType with ParseQuery.or and returns null when no user is
     * signed in. The helpers may run blocking finds to fill their caches, and each throws
     * AppException only when its own type is the selected one.
     */
    private ParseQuery<ParseObject> buildFeedQuery() throws ParseException, AppException {
        ParseQuery queryResult = null;

        List<ParseQuery<ParseObject>> postTypes = new ArrayList<>();

        ParseUser currentUser = ParseUser.getCurrentUser();

        if(currentUser != null){
            switch (currentType)
            {
                case FOLLOWING:
                    // Add following query
                    postTypes.add(followingQuery(currentUser));
                    break;
                case PREFERENCES:
                    ParseQuery<ParseObject> prefQuery = preferencesQuery(currentUser);
                    if(prefQuery != null) {
                        // Add preferences query
                        postTypes.add(prefQuery);
                    }else{
                        typeSpinner.setSelection(Utils.findSpinnerPosition(typeSpinner, getString(NewsType.ALL.getLabelRes())));
                        return queryResult;
                    }
                    break;
                case TRADE_OPTIONS:
                    // Add trade offers query
                    postTypes.add(tradeOffersQuery(currentUser));
                    break;
                case ALERTS:
                    // Add alerts query
                    postTypes.add(alertsQuery(currentUser));
                    break;
                // Under ALL the current type equals none of the four single types, so every helper
                // returns null instead of throwing when its lookup is empty.
                case ALL:

                    ParseQuery<ParseObject> followingQuery = followingQuery(currentUser);

                    ParseQuery<ParseObject> preferencesQuery = preferencesQuery(currentUser);

                    ParseQuery<ParseObject> tradeOffersQuery = tradeOffersQuery(currentUser);

                    ParseQuery<ParseObject> alertsQuery = alertsQuery(currentUser);

                    if(followingQuery != null) {
                        // Add following query
                        postTypes.add(followingQuery);
                    }

                    if(preferencesQuery != null) {
                        // Add preferences query
                        postTypes.add(preferencesQuery);
                    }
                    if(tradeOffersQuery != null) {
                        // Add trade offers query
                        postTypes.add(tradeOffersQuery);
                    }
                    if(alertsQuery != null) {
                        // Add alerts query
                        postTypes.add(alertsQuery);
                    }
                    // When none of the four lookups yields a query, ALL falls back to every active
                    // post. For a user with no follows, preferences, offers or alerts, the
                    // subqueries are all posts, the user's own posts and city posts.
                    if(postTypes.isEmpty()){
                        postTypes.add(allPostsQuery(currentUser));
                    }
                    postTypes.add(userPostsQuery(currentUser));
                    break;
            }

            // Add city posts query
            postTypes.add(cityPostsQuery(currentUser));

            // A post matches the result if it matches any subquery. City posts are added for every
            // type, so FOLLOWING, for example, ORs followed users' posts with posts from the
            // user's city.
            queryResult = ParseQuery.or(postTypes);
            // Each full load, older page or refresh returns at most 20 posts.
            queryResult.setLimit(20);
            // These will add pointer values to the JSONObject
            queryResult.include("post_offer");
            queryResult.include(ParseColumns.PostFields.postState.getJsonName());
            queryResult.include(ParseColumns.PostFields.postAd.getJsonName());
            queryResult.include(ParseColumns.PostFields.postNew.getJsonName());
            queryResult.include(ParseColumns.PostFields.country.getJsonName());
            queryResult.include("user");
            queryResult.include("city");
        }
        return queryResult;
    }

    /**
     * Every active post, used only as the ALL fallback; currentUser is not read.
     */
    private ParseQuery<ParseObject> allPostsQuery(ParseUser currentUser) {
        ParseQuery<ParseObject> newsQuery = new ParseQuery("post");
        newsQuery.whereEqualTo("active", true);
        return newsQuery;
    }

    /**
     * The signed-in user's own active posts, added only under ALL.
     */
    private ParseQuery<ParseObject> userPostsQuery(ParseUser currentUser) {
        ParseQuery<ParseObject> newsQuery = new ParseQuery(ParseColumns.ParseClassNames.Post.getJsonName());
        newsQuery.whereEqualTo("user", currentUser);
        newsQuery.whereEqualTo("active", true);
        return newsQuery;
    }

    /**
     * Matches active posts in a fixed category that are not by the user and whose related items
     * include any item from the user's active alerts. Throws AppException when there are no alert
     * items and ALERTS is selected; otherwise it returns null in that case.
     */
    private ParseQuery<ParseObject> alertsQuery(ParseUser currentUser) throws ParseException, AppException {
        // The item list is fetched with a blocking find() on the calling thread and cached. With
        // no alerts an empty list is cached, so the lookup does not run again on every build.
        if(alertItems == null) {
            ParseQuery itemQuery = new ParseQuery(ParseColumns.ParseClassNames.Alert.getJsonName());
            // Only the items column is fetched from each alert row.
            itemQuery.selectKeys(Arrays.asList(new String[]{ParseColumns.AccountFields.items.getJsonName()}));
            itemQuery.whereEqualTo(ParseColumns.AccountFields.user.getJsonName(), currentUser);
            itemQuery.whereEqualTo(ParseColumns.AccountFields.active.getJsonName(), true);
            List<ParseObject> accountResult = itemQuery.find();
            if (accountResult != null && !accountResult.isEmpty()) {

                // This local list shadows the field; the field is assigned only the result of
                // removeDuplicates.
                List<ParseObject> alertItems = new ArrayList<ParseObject>();
                for (ParseObject itemPref : accountResult) {
                    // Each alert row carries a list of item pointers, and all of them are
                    // flattened into one list; rows holding [a, b] and [b, c] give a, b, b, c
                    // before removeDuplicates.
                    for (ParseObject item : itemPref.<ParseObject>getList(ParseColumns.AccountFields.items.getJsonName())) {
                        alertItems.add(item);
                    }
                }
                this.alertItems = Utils.removeDuplicates(alertItems);

            } else {
                this.alertItems = new ArrayList<ParseObject>();
            }
        }
        ParseQuery<ParseObject> newsQuery = null;
        if(alertItems != null && !alertItems.isEmpty()) {
            ParseObject postCategory = new ParseObject(ParseColumns.ParseClassNames.PostCategory.getJsonName());
            postCategory.setObjectId("cdX1CGy08t");
            newsQuery = new ParseQuery(ParseColumns.ParseClassNames.Post.getJsonName());
            newsQuery.whereContainedIn(ParseColumns.PostFields.itemsRelated.getJsonName(), alertItems);
            newsQuery.whereNotEqualTo(ParseColumns.PostFields.user.getJsonName(), currentUser);
            newsQuery.whereEqualTo(ParseColumns.PostFields.category.getJsonName(), postCategory);
            newsQuery.whereEqualTo(ParseColumns.PostFields.active.getJsonName(), true);
        }else{
            if(currentType.getId().equals(NewsType.ALERTS.getId())){
                throw new AppException(getString(R.string.msg_no_alerts));
            }
        }
        return newsQuery;
    }

    /**
     * Active posts in a fixed category whose city equals the city pointer stored on the user.
     */
    private ParseQuery<ParseObject> cityPostsQuery(ParseUser currentUser) {
        ParseObject postCategory = new ParseObject(ParseColumns.ParseClassNames.PostCategory.getJsonName());
        postCategory.setObjectId("I68rRu4a87");
        ParseQuery<ParseObject> newsQuery = new ParseQuery(ParseColumns.ParseClassNames.Post.getJsonName());
        newsQuery.whereEqualTo(ParseColumns.PostFields.category.getJsonName(), postCategory);
        newsQuery.whereEqualTo(ParseColumns.PostFields.active.getJsonName(), true);
        newsQuery.whereEqualTo(ParseColumns.PostFields.city.getJsonName(), currentUser.getParseObject(ParseColumns.UserFields.city.getJsonName()));
        return newsQuery;
    }

    /**
     * Has the same shape as alertsQuery, but the item list comes from the requested items of the
     * user's active offers that have that field; the no-data message is raised only when
     * TRADE_OPTIONS is selected.
     */
    private ParseQuery<ParseObject> tradeOffersQuery(ParseUser currentUser) throws ParseException, AppException {
        ParseQuery<ParseObject> newsQuery = null;
        if(offerItems == null) {
            ParseQuery offerQuery = new ParseQuery(ParseColumns.ParseClassNames.PostOffer.getJsonName());
            offerQuery.selectKeys(Arrays.asList(new String[]{ParseColumns.PostOfferFields.itemsRequest.getJsonName()}));
            offerQuery.whereEqualTo(ParseColumns.PostOfferFields.user.getJsonName(), currentUser);
            offerQuery.whereEqualTo(ParseColumns.PostOfferFields.active.getJsonName(), true);
            offerQuery.whereExists(ParseColumns.PostOfferFields.itemsRequest.getJsonName());
            // offerItems first holds the offer rows. An empty result is kept as an empty list, so
            // the find is not repeated.
            offerItems = offerQuery.find();
            if (offerItems != null && !offerItems.isEmpty()) {
                List<ParseObject> tradeItems = new ArrayList<ParseObject>();
                for (ParseObject itemOffer : offerItems) {
                    for (ParseObject item : itemOffer.<ParseObject>getList(ParseColumns.PostOfferFields.itemsRequest.getJsonName())) {
                        tradeItems.add(item);
                    }
                }
                // Replaced by the flattened requested items passed through removeDuplicates, which
                // is what the post query below matches against.
                offerItems = Utils.removeDuplicates(tradeItems);
            }
        }

        if(offerItems != null && !offerItems.isEmpty()) {
            ParseObject postCategory = new ParseObject(ParseColumns.ParseClassNames.PostCategory.getJsonName());
            postCategory.setObjectId("cdX1CGy08t");
            newsQuery = new ParseQuery(ParseColumns.ParseClassNames.Post.getJsonName());
            newsQuery.whereContainedIn(ParseColumns.PostFields.itemsRelated.getJsonName(), offerItems);
            // The user's own posts are left out of this subquery.
            newsQuery.whereNotEqualTo(ParseColumns.PostFields.user.getJsonName(), currentUser);
            newsQuery.whereEqualTo(ParseColumns.PostFields.category.getJsonName(), postCategory);
            newsQuery.whereEqualTo(ParseColumns.PostFields.active.getJsonName(), true);
        }else{
            if(currentType.getId().equals(NewsType.TRADE_OPTIONS.getId())){
                throw new AppException(getString(R.string.msg_no_user_posts));
            }
        }
        return newsQuery;
    }

    /**
     * Matches active posts by other users whose consoles field contains any console from the
     * user's first preference row.
     */
    private ParseQuery<ParseObject> preferencesQuery(ParseUser currentUser) throws ParseException, AppException {
        ParseQuery<ParseObject> newsQuery = null;
        if(preferenceItems == null) {
            ParseQuery query = new ParseQuery("user_preference");
            query.include("console");
            query.whereEqualTo("user", ParseUser.getCurrentUser());

            // Execute the find
            List<ParseObject> prefResult = query.find();

            // Retrieve the object by id
            if (!prefResult.isEmpty()) {
                // Only the first preference row is read, and any further rows are ignored.
                List<ParseObject> consoles = prefResult.get(0).<ParseObject>getList("console");
                if(consoles != null && !consoles.isEmpty()) {
                    preferenceItems = consoles;
                }else{
                    // Left null rather than empty, so the find runs again on the next build.
                    preferenceItems = null;
                }
            }
        }
        if(preferenceItems != null){
            newsQuery = new ParseQuery("post");
            newsQuery.whereContainedIn(ParseColumns.PostFields.consoles.getJsonName(), preferenceItems);
            newsQuery.whereEqualTo("active", true);
            newsQuery.whereNotEqualTo("user", currentUser);
        }else{
            if(currentType.getId().equals(NewsType.PREFERENCES.getId())){
                throw new AppException(getString(R.string.msg_pref_null_news));
            }
        }
        return newsQuery;
    }

    /**
     * Active posts by any user the signed-in user follows. The follow rows are cached, but the
     * user list is rebuilt on every call.
     */
    private ParseQuery<ParseObject> followingQuery(ParseUser currentUser) throws ParseException, AppException {
        List<ParseUser> followingUsers;
        ParseQuery<ParseObject> newsQuery = null;
        if(followedUsers == null) {
            ParseQuery userFollow = new ParseQuery(ParseColumns.ParseClassNames.UserFollow.getJsonName());
            // Only the followed-user pointer is fetched from each follow row.
            userFollow.selectKeys(Arrays.asList(new String[]{ParseColumns.UserFollowFields.userFollowing.getJsonName()}));
            userFollow.whereEqualTo(ParseColumns.UserFollowFields.userFollower.getJsonName(), currentUser);
            followedUsers = userFollow.find();
        }
        if(followedUsers != null && !followedUsers.isEmpty()) {
            followingUsers = new ArrayList<>();

            for (ParseObject userFollow : followedUsers) {
                followingUsers.add(userFollow.getParseUser(ParseColumns.UserFollowFields.userFollowing.getJsonName()));
            }

            newsQuery = new ParseQuery(ParseColumns.ParseClassNames.Post.getJsonName());
            newsQuery.whereContainedIn("user", followingUsers);
            newsQuery.whereEqualTo("active", true);
        }else{
            if(currentType.getId().equals(NewsType.FOLLOWING.getId())){
                throw new AppException(getString(R.string.msg_no_contacts));
            }
        }
        return newsQuery;
    }

    /**
     * Inserts AdItemBuilder rows into the given list in place, and adds nothing when adFree is
     * set.
     */
    private void insertAds(ArrayList<ItemBuilder> adapterArray){
        // The bound is re-read every pass because each insert grows the list, shifting later
        // items. Index 0 never gets an ad. With 20 posts, ads go in at 10 and 20, giving 22 rows.
        // A slot that already holds an ad is kept, so a later page only gets ads in its own rows.
        for(int i = 1; i< adapterArray.size(); i++){
            if(i % 10 == 0 && !(adapterArray.get(i) instanceof AdItemBuilder)) {
               if(!adFree) {
                   adapterArray.add(i, new AdItemBuilder());
               }
            }
        }
    }

    /**
     * Pages in older posts whenever the last row of the list is on screen.
     */
    private void attachScrollListener(){
        feedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This is one past the last visible position. With 22 rows and rows 14 to 21
                // showing, 14 + 8 = 22 equals totalItemCount and triggers a load.
                int currentScrollPosition = firstVisibleItem + visibleItemCount;

                if (currentScrollPosition == totalItemCount) {
                    lastScrollPosition = currentScrollPosition;
                    loadOlderPosts();
                }
            }
        });
    }

    /**
     * Fetches up to 20 posts older than oldestPostDate with the same filter and appends them at
     * the bottom.
     */
    private void loadOlderPosts() {
        // Older pages load only after the first full load and until a page comes back empty. A new
        // attempt also needs at least 2 seconds since the last one, because onScroll fires
        // repeatedly while the bottom is in view.
        // An empty feed has no oldest date, and nothing older than it to page to.
        if (!noMoreItems && feedLoaded && oldestPostDate != null && (lastOlderLoadDate == null || Utils.secondsBetween(lastOlderLoadDate, new Date()) >= 2)) {
            lastOlderLoadDate = new Date();

            try {
                // An AppException from this build is caught below and ignored, leaving the feed
                // unchanged without a dialog.
                ParseQuery olderFeedQuery = buildFeedQuery();
                if (olderFeedQuery != null) {

                    olderFeedQuery.orderByDescending("post_date");
                    olderFeedQuery.whereLessThan("post_date", oldestPostDate);
                    // Captured so the callback can tell whether the filter changed while the query
                    // ran.
                    final NewsType pageType = currentType;
                    olderFeedQuery.findInBackground(new FindCallback<ParseObject>() {
                        public void done(List<ParseObject> newsFeedItems, ParseException e) {
                            // A page asked for before the filter changed belongs to the old feed.
                            if (pageType != currentType) {
                                return;
                            }
                            if (e != null) {
                                loadingBar.setVisibility(View.GONE);
                                Utils.createDialog(UserFeedActivity.this, getString(R.string.msg_gen_error), getString(R.string.app_name), getString(R.string.ok), Utils.dismissListener(), true).show();
                            } else {
                                if (newsFeedItems == null || newsFeedItems.size() == 0) {
                                    // One empty page stops paging for this type until resetFeed
                                    // clears the flag.
                                    noMoreItems = true;
                                } else {
                                    if (newsFeedItems != null && !newsFeedItems.isEmpty()) {

                                        ItemBuilderFactory itemFactory = new ItemBuilderFactory();
                                        for (ParseObject item : newsFeedItems) {
                                            // Results are newest first, so the last assignment
                                            // leaves the oldest date for the next page.
                                            oldestPostDate = item.getDate("post_date");
                                            feedItems.add(itemFactory.createItemBuilder(item));
                                        }
                                        insertAds(feedItems);
                                        feedAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    });
                }
            } catch (ParseException e){
                loadingBar.setVisibility(View.GONE);
                Utils.createDialog(UserFeedActivity.this, getString(R.string.msg_gen_error), getString(R.string.app_name), getString(R.string.ok), Utils.dismissListener(), true).show();
            }catch (AppException err){}
        }
    }

    /**
     * Fetches up to 20 posts newer than newestPostDate and holds them in pendingItems instead of
     * the visible list, then reveals the go-top button.
     */
    private void loadNewerPosts() {

        try {
            // As in loadOlderPosts, an AppException ends this refresh quietly, while the repeating
            // chain keeps running.
            ParseQuery newerFeedQuery = buildFeedQuery();
            if (newerFeedQuery != null) {

                // Ascending order with the 20-row limit takes the posts just after newestPostDate,
                // so repeated refreshes catch up 20 at a time without skipping any.
                newerFeedQuery.orderByAscending("post_date");
                // An empty feed has no newest date, and every post is newer than it.
                if (newestPostDate != null) {
                    newerFeedQuery.whereGreaterThan("post_date", newestPostDate);
                }
                final NewsType refreshType = currentType;
                newerFeedQuery.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> newsFeedItems, ParseException e) {
                        // Posts asked for before the filter changed belong to the old feed.
                        if (refreshType != currentType) {
                            return;
                        }
                        if (e != null) {
                            loadingBar.setVisibility(View.GONE);
                            Utils.createDialog(UserFeedActivity.this, getString(R.string.msg_gen_error), getString(R.string.app_name), getString(R.string.ok), Utils.dismissListener(), true).show();
                        } else {
                            if (newsFeedItems != null && !newsFeedItems.isEmpty()) {

                                if(pendingItems == null) {
                                    pendingItems = new ArrayList<ItemBuilder>();
                                }
                                ItemBuilderFactory itemFactory = new ItemBuilderFactory();
                                for (ParseObject item : newsFeedItems) {
                                    // Ascending order leaves the latest date here, so the next
                                    // refresh starts after these posts even though they are not
                                    // shown yet.
                                    newestPostDate = item.getDate("post_date");
                                    pendingItems.add(itemFactory.createItemBuilder(item));
                                }
                                // Ads are counted within the pending list alone, before it is
                                // joined to the feed.
                                insertAds(pendingItems);
                                // Called on every non-empty refresh, even while the button is
                                // already showing.
                                showGoTopButton();
                            }
                        }
                    }
                });
            }
        } catch (ParseException e){
            loadingBar.setVisibility(View.GONE);
            Utils.createDialog(UserFeedActivity.this, getString(R.string.msg_gen_error), getString(R.string.app_name), getString(R.string.ok), Utils.dismissListener(), true).show();
        }catch (AppException err){}
    }

    /**
     * Slides the button back to its resting position over 100 ms.
     */
    private void showGoTopButton() {
        goTopButton.setVisibility(View.VISIBLE);
        goTopButton.animate().translationY(0).setDuration(100);
    }

    /**
     * Moves all pending posts to the top of the feed, scrolls there and hides the button. Pending
     * posts are oldest first, so inserting each at index 0 reverses them: pending [A 10:00, B
     * 10:05] end up as B, A above the old first row.
     */
    private void showPendingItems(){
        for(ItemBuilder item : pendingItems){
            feedItems.add(0,item);
        }
        feedAdapter.notifyDataSetChanged();
        // Cleared after use so the next refresh starts a new batch.
        pendingItems.clear();
        hideGoTopButton();
        feedListView.setSelection(0);
    }

    private void hideGoTopButton() {
        // Slides the button up past its own height plus 10 px; visibility is set to INVISIBLE
        // right away rather than after the animation ends.
        goTopButton.animate().translationY((goTopButton.getHeight()*-1) - 10).setDuration(100);
        goTopButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The refresh reposts itself, so it is removed with the screen.
        handler.removeCallbacks(refreshTask);
    }
}
