package com.dalvivex;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.dalvivex.autentication.AutActivity;
import com.dalvivex.chat.ListUserChatsActivity;
import com.dalvivex.data.keys.ParseColumns;
import com.dalvivex.newsfeed.UserFeedActivity;
import com.dalvivex.newsfeed.list_view_clases.FeedAdapter;
import com.dalvivex.newsfeed.list_view_clases.feeditems.AdItemBuilder;
import com.dalvivex.newsfeed.list_view_clases.feeditems.ItemBuilder;
import com.dalvivex.newsfeed.list_view_clases.feeditems.ItemBuilderFactory;
import com.dalvivex.post.CreateAlertActivity;
import com.dalvivex.post.ExploreItemActivity;
import com.dalvivex.post.PostOfferActivity;
import com.dalvivex.post.PostOfferDetailActivity;
import com.dalvivex.post.PostStateActivity;
import com.dalvivex.preferences.ConsolePreferenceActivity;
import com.dalvivex.search.SearchActivity;
import com.dalvivex.settings.SettingsActivity;
import com.dalvivex.user.ListContactsActivity;
import com.dalvivex.user.ListUserAlertsActivity;
import com.dalvivex.user.ListUserPostsActivity;
import com.dalvivex.user.UserProfileActivity;
import com.dalvivex.util.dialog.Constants;
import com.dalvivex.util.dialog.Utils;
import com.dalvivex.util.error.AppException;
import com.dalvivex.util.link.ImageLoadTask;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class StartActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private ArrayList<ItemBuilder> pendingItems;
    private ArrayList<ItemBuilder> feedItems;
    private FeedAdapter feedAdapter;
    private ListView feedList;
    private int lastBottomIndex;
    private int lastFirstVisible;
    private boolean noMorePosts;
    private NavigationView navigationView;
    private TextView chatsBadge;
    private int unreadChats;
    private int notificationCount;
    private RelativeLayout chatsNotificationsLayout;
    private Date newestPostDate;
    private Date oldestPostDate;
    private Button goTopButton;
    private ProgressBar loadingProgress;
    Handler handler = new Handler();
    private boolean feedLoaded;
    /**
     * Re-posts itself, so refreshFeed runs every 15 seconds on the thread that created handler,
     * the main thread. onStop removes it, so it does not run while the activity is stopped.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshFeed();
            handler.postDelayed(this, 15000);
        }
    };
    private MenuItem searchMenuItem;
    private Date lastLoadMoreDate;
    private boolean premiumUser = false;
    private LinearLayout exploreBarLayout;

    //notifications panel
    private ImageView hideNotificationsButton;
    private LinearLayout notificationsList;
    private FloatingActionButton notificationsButton;
    private FrameLayout notificationsWrapper;
    private TextSwitcher notificationsCountSwitcher;
    private Animation showFabAnimation;
    private Animation hideFabAnimation;
    private RelativeLayout notificationsContainer;
    private LinearLayout exploreOptionsLayout;
    private RelativeLayout myTradeZoneOption;
    private FrameLayout notificationsFeed;
    private TranslateAnimation hidePanelAnimation;
    private Animation showPanelAnimation;
    private Date latestNotificationDate;
    private FloatingActionMenu floatingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_start);
        setTitle(getString(R.string.news));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Read before loadFeed, because insertAdSlots checks it for every page.
        premiumUser = ((DefaultApplication)getApplication()).isUserReady();

        //setup create buttons (fab menu)
        floatingMenu = (FloatingActionMenu) findViewById(R.id.floatingMenu);

        FloatingActionButton fabAddPostOffer = (FloatingActionButton) findViewById(R.id.fabAddPostOffer);
        fabAddPostOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenu.close(true);
                Intent intent = new Intent().setClass(StartActivity.this, PostOfferActivity.class);
                startActivity(intent);
            }
        });

        FloatingActionButton fabAddAlert = (FloatingActionButton) findViewById(R.id.fabAddAlert);
        fabAddAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenu.close(true);
                Intent intent = new Intent().setClass(StartActivity.this, CreateAlertActivity.class);
                startActivity(intent);
            }
        });

        FloatingActionButton fabPostState = (FloatingActionButton) findViewById(R.id.fabPostState);
        fabPostState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenu.close(true);
                Intent intent = new Intent().setClass(StartActivity.this, PostStateActivity.class);
                startActivity(intent);
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        LinearLayout topLayout = (LinearLayout)findViewById(R.id.llNewsBar);
        topLayout.bringToFront();

        loadingProgress = (ProgressBar) findViewById(R.id.pbLoadingNews);

        goTopButton = (Button)findViewById(R.id.btnGoTop);
        goTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewPosts();
            }
        });

        // When nobody is logged in, this ends the activity and opens the login screen.
        loadUserHeader();
        // Must run before onResume, which uses notificationsWrapper, the count switcher and the
        // badge views set up here.
        setupNotificationsPanel();

        feedList = (ListView) findViewById(R.id.list);
        feedItems = new ArrayList<>();

        // feedItems is the list every later load and refresh writes into, and the adapter reads it
        // directly.
        feedAdapter = new FeedAdapter(this, feedItems);
        feedList.setAdapter(feedAdapter);

        // Needs feedList to exist, since the bar is added to it as a header.
        setupExploreBar();
        loadFeed();
    }

    private void setupExploreBar() {
        View exploreView = getLayoutInflater().inflate(R.layout.start_explore_bar_layout, null);

        exploreOptionsLayout = (LinearLayout) exploreView.findViewById(R.id.llExploreOptions);
        exploreBarLayout = (LinearLayout) exploreView.findViewById(R.id.llExploreBar);
        myTradeZoneOption = (RelativeLayout) exploreView.findViewById(R.id.llMyTradeZoneExploreOption);
        myTradeZoneOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartActivity.this, UserFeedActivity.class);
                startActivity(intent);
            }
        });

        ParseUser user = ParseUser.getCurrentUser();
        final ParseQuery exploreQuery = ParseQuery.getQuery("user_preference");
        exploreQuery.include("console.console");
        exploreQuery.selectKeys(Arrays.asList("console"));
        exploreQuery.whereEqualTo("user", user);
        exploreQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // A failed preference query hides the whole explore bar rather than showing the
                // default consoles.
                if (e != null) {
                    exploreBarLayout.setVisibility(View.GONE);
                } else {
                    //load default consoles when there are no user preferences
                    exploreOptionsLayout.removeAllViews();
                    List<ParseObject> consolesList = null;
                    // The first user_preference row wins, and its "console" list fills the bar.
                    // When there is no row, or its list is empty, the active consoles are used
                    // instead, newest release first.
                    if( list != null && !list.isEmpty()) {
                        ParseObject firstPrefObject = list.get(0);
                        consolesList = firstPrefObject.getList("console");
                    } else {
                        try {
                            consolesList = loadConsoles();
                        } catch (ParseException e1) {
                            exploreBarLayout.setVisibility(View.GONE);
                        }
                    }

                    if( consolesList == null || consolesList.isEmpty()) {
                        try {
                            consolesList = loadConsoles();
                        } catch (ParseException e1) {
                            exploreBarLayout.setVisibility(View.GONE);
                        }

                    }

                    // Still null only when loading the defaults threw, and the bar is already
                    // hidden in that case.
                    if (consolesList == null) {
                        return;
                    }

                    for (final ParseObject console : consolesList) {
                        final LinearLayout exploreOption = createExploreItemView(console);

                        exploreOption.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(StartActivity.this, ExploreItemActivity.class);
                                intent.putExtra(Constants.consoleIdKey, console.getObjectId());
                                startActivity(intent);
                            }
                        });

                        exploreOptionsLayout.addView(exploreOption);
                    }
                }
            }
        });

        // Added as a header, so the bar scrolls with the feed and counts in the totalItemCount
        // seen by the scroll listener.
        feedList.addHeaderView(exploreView);
    }

    /**
     * Returns active consoles, newest release date first. Throws ParseException on a server error,
     * and callers then hide the explore bar.
     */
    private List<ParseObject> loadConsoles() throws ParseException {
        ParseQuery query = new ParseQuery(ParseColumns.ParseClassNames.Console.getJsonName());
        query.whereEqualTo(ParseColumns.GameFields.active.getJsonName(), true);
        query.orderByDescending(ParseColumns.GameFields.releaseDate.getJsonName());
        return query.find();
    }

    private LinearLayout createExploreItemView(ParseObject consoleObject){
        final LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The same dimension serves as the end margin and as all four paddings. Min width and min
        // height share the wrapper height, so a tile is at least square.
        layoutParams.setMargins(0, 0,
                (int) getResources().getDimension(R.dimen.explore_bar_option_margin_end), 0);

        layout.setLayoutParams(layoutParams);
        layout.setPadding((int) getResources().getDimension(R.dimen.explore_bar_option_margin_end),
                (int) getResources().getDimension(R.dimen.explore_bar_option_margin_end),
                (int) getResources().getDimension(R.dimen.explore_bar_option_margin_end),
                (int) getResources().getDimension(R.dimen.explore_bar_option_margin_end));
        layout.setMinimumHeight((int) getResources()
                .getDimension(R.dimen.consoles_grid_img_wrapper_height));
        layout.setMinimumWidth((int) getResources()
                .getDimension(R.dimen.consoles_grid_img_wrapper_height));
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.parseColor("#ffffff"));

        // This spinner is the tile's only child until onSuccess() runs. onSuccess() swaps the
        // spinner for the image, while onError() leaves the spinner in place.
        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        layout.addView(pb);

        final ImageView image = new ImageView(this);
        LinearLayout.LayoutParams layoutParamsImage = new LinearLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.consoles_grid_img_width),
                (int) getResources().getDimension(R.dimen.consoles_grid_img_height));

        image.setLayoutParams(layoutParamsImage);

        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Each console needs a "thumb" file. getParseFile returns null without one, and getUrl()
        // would then throw.
        Picasso.with(this).load(consoleObject.getParseFile("thumb").getUrl()).into(image, new Callback() {
            @Override
            public void onSuccess() {
                layout.removeAllViews();
                layout.addView(image);

            }

            @Override
            public void onError() {

            }
        });
        return layout;
    }

    private void hideNotifications() {
        floatingMenu.hideMenu(true);
        notificationsContainer.setVisibility(View.GONE);
        notificationsButton.hide(true);
    }

    private void showNotifications() {
        floatingMenu.showMenu(true);
        notificationsButton.show(true);
        notificationsContainer.setVisibility(View.VISIBLE);
    }

    private void updateChatsBadge() {
        // Hidden first, so a stale drawer count disappears until this query answers.
        final TextView actionView = (TextView) this.navigationView.getMenu().findItem(R.id.nav_chats).getActionView();
        actionView.setVisibility(View.GONE);

        ParseQuery query = new ParseQuery(ParseColumns.ParseClassNames.ChatMessage.getJsonName());
        query.whereEqualTo(ParseColumns.ChatMessageFields.userReceiver.getJsonName(), ParseUser.getCurrentUser());
        query.whereEqualTo(ParseColumns.ChatMessageFields.viewed.getJsonName(), false);
        // Only ids are fetched because only the count is used. The count is bounded by the query's
        // result limit, 100 by default in Parse.
        query.selectKeys(Arrays.asList(ParseColumns.BaseObjectFields.objectId.getJsonName()));

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null && list != null && list.size() > 0) {
                    StartActivity.this.unreadChats = list.size();
                    notificationsCountSwitcher.setVisibility(View.VISIBLE);
                    // Overwrites the notifications-only text set by updateNotificationCount with
                    // chats plus notifications. With no unread chats this branch is skipped, and
                    // the switcher keeps its earlier text.
                    notificationsCountSwitcher.setText(Utils.formatCount(StartActivity.this.unreadChats + StartActivity.this.notificationCount));
                    actionView.setText(Utils.formatCount(StartActivity.this.unreadChats));
                    actionView.setVisibility(View.VISIBLE);
                    chatsBadge.setVisibility(View.VISIBLE);
                    chatsBadge.setText(Utils.formatCount(unreadChats));
                } else {
                    chatsBadge.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showNewPosts() {
        for (ItemBuilder item : this.pendingItems) {
            // Each pending item is inserted at index 0. pendingItems is in ascending date order,
            // so the last and newest item ends on top. For example, pending A at 10:00 and B at
            // 10:05 gives B, then A, then the older feed.
            this.feedItems.add(0, item);
        }

        this.feedAdapter.notifyDataSetChanged();
        // Cleared after moving, so the next refresh collects only posts newer than these.
        this.pendingItems.clear();
        this.hideGoTopButton();
        this.feedList.setSelection(0);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes only the first open layer, in this order: drawer, then floating menu when
        // it is open (isOpened()), then notifications panel. The activity closes only when none
        // of these applies.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if(floatingMenu.isOpened() ) {
            floatingMenu.close(true);
        } else if( notificationsFeed.getVisibility() == View.VISIBLE ) {
            hideNotificationsPanel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.start, menu);

        searchMenuItem = menu.findItem(R.id.menu_item_search);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) searchMenuItem.getActionView();

        ComponentName cn = new ComponentName(this, SearchActivity.class);
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(cn);
        // Submitted searches are routed to SearchActivity through its searchable configuration.
        searchView.setSearchableInfo(searchableInfo);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();

        if (id == R.id.menu_item_refresh) {
            refreshFeed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent intent;

        if (id == R.id.nav_chats) {
            intent = new Intent(this, ListUserChatsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_contacts) {
            intent = new Intent(this, ListContactsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_my_posts) {
            intent = new Intent(this, ListUserPostsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_my_alerts) {
            intent = new Intent(this, ListUserAlertsActivity.class);
            startActivity(intent);
        } else if( id == R.id.nav_preferences) {
            intent = new Intent(this, ConsolePreferenceActivity.class);
            intent.putExtra("usr_id", ParseUser.getCurrentUser().getObjectId());
            startActivity(intent);
        }  else if (id == R.id.nav_settings) {
            intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_log_out) {
            ParseUser.logOut();
            // Finished before the login screen starts, so Back from login does not return to this
            // feed.
            finish();
            startActivity(new Intent(this, AutActivity.class));
        } else if( id == R.id.nav_share ) {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            i.putExtra(android.content.Intent.EXTRA_TEXT, "www.appsite.example");
            startActivity(Intent.createChooser(i,"Share via"));
        } else if( id == R.id.nav_about ) {
            showAboutDialog();
        }

        // Returning false leaves no drawer item shown as selected, since every entry opens another
        // screen or dialog.
        return false;
    }

    private void showAboutDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.dialog_about_app,
                null);

        // If the package lookup throws, none of the fields below are filled or wired, but the
        // dialog is still shown with the bare layout.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView version = (TextView) view.findViewById(R.id.tvAppVersion);
            version.setText(pInfo.versionName);

            TextView emailText = (TextView) view.findViewById(R.id.tvAppContact);
            emailText.setText("contact@appsite.example");

            emailText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    // This MIME type narrows the chooser to apps that handle email messages.
                    email.setType("message/rfc822");
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@appsite.example"});
                    email.putExtra(Intent.EXTRA_SUBJECT, "Hola App :)");
                    StartActivity.this.startActivity(Intent.createChooser(email, "Send Email"));
                }
            });

            TextView appSite = (TextView) view.findViewById(R.id.tvAppWebsite);
            appSite.setText("www.appsite.example");
            appSite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://www.appsite.example"));
                    StartActivity.this.startActivity(intent);
                }
            });

            ImageView appTwitter = (ImageView) view.findViewById(R.id.ivAppFacebookPage);
            appTwitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.facebook.com/examplepage"));
                    StartActivity.this.startActivity(intent);
                }
            });

            ImageView appYoutube = (ImageView) view.findViewById(R.id.ivAppYoutubePage);
            appYoutube.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL"));
                    StartActivity.this.startActivity(intent);
                }
            });

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AlertDialog alertDialog = Utils.createDialog(this, null, null, null, null, true);
        alertDialog.setView(view);
        alertDialog.show();
    }

    private void loadFeed() {
        try {
            ParseQuery<ParseObject> feedQuery = buildFeedQuery();

            if( feedQuery != null ) {
                // Descending order makes the first row give newestPostDate and the last give
                // oldestPostDate. refreshFeed and loadOlderPosts page from these two bounds.
                feedQuery.orderByDescending("post_date");
                feedQuery.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> list, ParseException e) {
                        if (e != null) {
                            AlertDialog alertDialog = Utils.createDialog(StartActivity.this,
                                    getString(R.string.msg_gen_error),
                                    getString(R.string.app_name),
                                    getString(R.string.ok),
                                    Utils.dismissListener(),
                                    true);

                            alertDialog.show();
                        } else {
                            feedItems.clear();
                            // The new adapter wraps the same cleared feedItems list. feedItems
                            // stays the one list the adapter reads, and the later
                            // notifyDataSetChanged calls rely on that.
                            feedAdapter = new FeedAdapter(StartActivity.this, feedItems);
                            feedList.setAdapter(feedAdapter);
                            feedAdapter.notifyDataSetChanged();

                            loadingProgress.setVisibility(View.INVISIBLE);

                            // Gates loadOlderPosts, which pages from oldestPostDate and so
                            // needs this load to have run first.
                            feedLoaded = true;

                            int counter = 0;
                            ItemBuilderFactory itemFactory = new ItemBuilderFactory();
                            for (ParseObject post : list) {
                                if( counter == 0 ) {
                                    newestPostDate = post.getDate("post_date");
                                }

                                counter++;
                                oldestPostDate = post.getDate("post_date");

                                feedItems.add(itemFactory.createItemBuilder(post));
                            }

                            insertAdSlots(feedItems);
                            feedAdapter.notifyDataSetChanged();
                            setupFeedScrollListener();
                            // The periodic refresh starts only after the first successful
                            // load. Removing first keeps a single chain, as onResume does.
                            handler.removeCallbacks(refreshRunnable);
                            handler.postDelayed(refreshRunnable, 15000);
                        }
                    }
                });
            }
        } catch (ParseException e1) {
            AlertDialog alertDialog = Utils.createDialog(this, getString(R.string.msg_gen_error),
                    getString(R.string.app_name),
                    getString(R.string.ok),
                    Utils.dismissListener(),
                    true);

            alertDialog.show();
        } catch (AppException appException) {
            AlertDialog alertDialog = Utils.createDialog(this, appException.getErrorMessage(),
                    getString(R.string.app_name),
                    getString(R.string.ok),
                    Utils.dismissListener(),
                    true);

            alertDialog.show();

            loadingProgress.setVisibility(View.INVISIBLE);
        }
    }

    private void setupFeedScrollListener() {
        feedList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Direction is judged by the first visible position when scrolling starts or
                // stops. A larger index means the user scrolled down and the buttons hide; a
                // smaller one shows them again.
                int firstVisiblePosition = feedList.getFirstVisiblePosition();
                if(firstVisiblePosition > lastFirstVisible)
                {
                    hideNotifications();
                }
                else if(firstVisiblePosition < lastFirstVisible)
                {
                    showNotifications();
                }
                lastFirstVisible = firstVisiblePosition;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                int currentBottomIndex = firstVisibleItem + visibleItemCount;

                // True when the last row, header included, is on screen. For example, first 15
                // plus 5 visible equals a total of 20.
                if( currentBottomIndex == totalItemCount ) {
                    if( lastBottomIndex != currentBottomIndex ) {
                        lastBottomIndex = currentBottomIndex;
                    }

                    loadOlderPosts();
                }
            }
        });
    }

    private ParseQuery<ParseObject> buildFeedQuery() throws ParseException, AppException {
        ParseQuery<ParseObject> mainQuery = null;

        List<ParseQuery<ParseObject>> queries = new ArrayList<>();

        ParseUser currentUser = ParseUser.getCurrentUser();
        // With no logged-in user this returns null, and every caller skips its request without any
        // message.
        if (currentUser != null) {
            queries.add(buildGeneralPostQuery(currentUser));

            queries.add( buildCityPostQuery(currentUser));

            // ParseQuery.or needs every subquery on the same class, and both target Post here.
            // Limit and include are set on the combined query, not on the subqueries.
            mainQuery = ParseQuery.or(queries);
            // One page is at most 20 posts, and the limit applies alike to the initial load, each
            // refresh and each older page.
            mainQuery.setLimit(20);
            // Pointer fields listed here are fetched together with the posts in the same request.
            mainQuery.include("post_offer");
            mainQuery.include(ParseColumns.PostFields.postState.getJsonName());
            mainQuery.include(ParseColumns.PostFields.postAd.getJsonName());
            mainQuery.include(ParseColumns.PostFields.postNew.getJsonName());
            mainQuery.include(ParseColumns.PostFields.country.getJsonName());
            mainQuery.include("user");
            mainQuery.include("city");
        }

        return mainQuery;
    }

    private ParseQuery<ParseObject> buildCityPostQuery(ParseUser currentUser) {
        ParseObject cityPostCategory = new ParseObject(ParseColumns.ParseClassNames.PostCategory.getJsonName());
        // Only the object id is set. The object is used as a pointer value in the query and is
        // never saved.
        cityPostCategory.setObjectId("I68rRu4a87");

        ParseQuery<ParseObject> cityPostQuery = new ParseQuery<>(ParseColumns.ParseClassNames.Post.getJsonName());
        cityPostQuery.whereEqualTo(ParseColumns.PostFields.category.getJsonName(), cityPostCategory );
        cityPostQuery.whereEqualTo(ParseColumns.PostFields.active.getJsonName(), true );
        // Matches posts whose city pointer equals the current user's city.
        cityPostQuery.whereEqualTo(ParseColumns.PostFields.city.getJsonName(),
                currentUser.getParseObject(ParseColumns.UserFields.city.getJsonName()));

        return cityPostQuery;
    }

    private ParseQuery<ParseObject> buildGeneralPostQuery(ParseUser currentUser) {
        ParseObject generalPostCategory = new ParseObject(ParseColumns.ParseClassNames.PostCategory.getJsonName());
        generalPostCategory.setObjectId("bxmhjU6Te2");

        ParseQuery<ParseObject> generalPostQuery = new ParseQuery<>(ParseColumns.ParseClassNames.Post.getJsonName());
        generalPostQuery.whereEqualTo(ParseColumns.PostFields.category.getJsonName(), generalPostCategory );
        generalPostQuery.whereEqualTo(ParseColumns.PostFields.active.getJsonName(), true );

        return generalPostQuery;
    }

    private void loadUserHeader() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if( currentUser == null ) {
            finish();
            startActivity( new Intent( this, AutActivity.class));
            return;
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        View headerView = navigationView.getHeaderView(0);

        TextView userNameTextView = (TextView) headerView.findViewById(R.id.tvUserName);
        TextView emailTextView = (TextView) headerView.findViewById(R.id.tvUserEmail);
        ImageView userImage = (ImageView) headerView.findViewById(R.id.ivUser);
        userNameTextView.setText(currentUser.getString("name"));
        emailTextView.setText(currentUser.getString("email"));

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartActivity.this, UserProfileActivity.class);
                intent.putExtra("usr_id", ParseUser.getCurrentUser().getObjectId());
                startActivity(intent);
            }
        });

        if ( currentUser.getParseFile("profile_pic_thumb") != null ) {
            new ImageLoadTask(userImage, false).execute(currentUser.getParseFile("profile_pic_thumb").getUrl());
        } else {
            userImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_img));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Removing first keeps this call from adding a second pending chain each time the activity
        // resumes.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 15000);
        floatingMenu.showMenu(true);
        notificationsWrapper.setVisibility(View.VISIBLE);
        updateNotificationCount();
        updateChatsBadge();
    }

    private void refreshFeed() {
        try {
            ParseQuery<ParseObject> feedQuery = buildFeedQuery();

            if( feedQuery != null ) {
                // Ascending order, with newestPostDate overwritten in the loop, leaves it at
                // the newest fetched date. buildFeedQuery limits each request to 20 rows. So
                // if more than 20 posts are new, they are taken oldest first and the rest
                // arrive on later refreshes.
                feedQuery.orderByAscending("post_date");
                // Strictly greater, so the post that set newestPostDate is not fetched again.
                // An empty feed has no newest date, and every post is newer than it.
                if (newestPostDate != null) {
                    feedQuery.whereGreaterThan("post_date", newestPostDate);
                }
                feedQuery.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> list, ParseException e) {
                        if (e != null) {
                            loadingProgress.setVisibility(View.GONE);
                            AlertDialog alertDialog = Utils.createDialog(StartActivity.this,
                                    getString(R.string.msg_gen_error),
                                    getString(R.string.app_name),
                                    getString(R.string.ok),
                                    Utils.dismissListener(),
                                    true);

                            alertDialog.show();
                        } else {
                            if (list != null && !list.isEmpty()) {
                                if (pendingItems == null) {
                                    pendingItems = new ArrayList<>();
                                }
                                ItemBuilderFactory itemFactory = new ItemBuilderFactory();
                                for (ParseObject post : list) {
                                    newestPostDate = post.getDate("post_date");
                                    pendingItems.add(itemFactory.createItemBuilder(post));
                                }

                                insertAdSlots(pendingItems);
                                showGoTopButton();
                            }
                        }
                    }
                });
            }
        } catch (ParseException e1) {
            loadingProgress.setVisibility(View.GONE);
            AlertDialog alertDialog = Utils.createDialog(this, getString(R.string.msg_gen_error),
                    getString(R.string.app_name),
                    getString(R.string.ok),
                    Utils.dismissListener(),
                    true);

            alertDialog.show();
        } catch (AppException appException) {
        }
    }

    /**
     * Inserts an AdItemBuilder at every index that is a multiple of 10, starting from 10, unless
     * premiumUser is set. Each insert grows the list, so later indexes are checked against the new
     * size. A fresh list of 20 items gets ads at 10 and 20 and ends with 22 entries. A list of 10
     * gets none, and a list of 11 gets one ad just before its last item. A slot that already
     * holds an ad is kept, so running this again after a page adds ads only to the new rows.
     */
    private void insertAdSlots(ArrayList<ItemBuilder> feedItems) {
        for (int i = 1; i < feedItems.size(); i++) {
            if (i % 10 == 0 && !this.premiumUser && !(feedItems.get(i) instanceof AdItemBuilder)) {
                AdItemBuilder adBuilder = new AdItemBuilder();
                feedItems.add(i, adBuilder);
            }
        }
    }

    private void hideGoTopButton() {
        // Slides the button up by its own height plus 10 px. Visibility changes at once, so the
        // 100 ms slide is not seen. What remains is the offset that showGoTopButton animates back
        // to 0.
        this.goTopButton.animate().translationY(this.goTopButton.getHeight() * -1 -10).setDuration(100);
        this.goTopButton.setVisibility(View.INVISIBLE);
    }

    private void showGoTopButton() {
        this.goTopButton.setVisibility(View.VISIBLE);
        this.goTopButton.animate().translationY(0).setDuration(100);
    }

    private void loadOlderPosts() {
        // An empty feed has no oldest date, and nothing older than it to page to.
        if( !this.noMorePosts && feedLoaded && oldestPostDate != null &&
                (this.lastLoadMoreDate == null || Utils.secondsBetween(this.lastLoadMoreDate, new Date()) >= 2) ) {
            this.lastLoadMoreDate = new Date();
            try {
                ParseQuery<ParseObject> feedQuery = buildFeedQuery();

                if( feedQuery != null ) {
                    feedQuery.orderByDescending("post_date");
                    // Each page holds posts strictly older than the last row shown, newest
                    // first, at most 20 at a time.
                    feedQuery.whereLessThan("post_date", oldestPostDate);
                    feedQuery.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> list, ParseException e) {
                            if (e != null) {
                                loadingProgress.setVisibility(View.GONE);
                                AlertDialog alertDialog = Utils.createDialog(StartActivity.this,
                                        getString(R.string.msg_gen_error),
                                        getString(R.string.app_name),
                                        getString(R.string.ok),
                                        Utils.dismissListener(),
                                        true);

                                alertDialog.show();
                            } else {
                                if (list == null || list.size() == 0) {
                                    // An empty page ends paging for the life of this activity,
                                    // since nothing in this class sets noMorePosts back to
                                    // false.
                                    noMorePosts = true;
                                } else if (list != null && !list.isEmpty()) {

                                    ItemBuilderFactory itemBuilderFacoty = new ItemBuilderFactory();
                                    for (ParseObject post : list) {
                                        oldestPostDate = post.getDate("post_date");
                                        feedItems.add(itemBuilderFacoty.createItemBuilder(post));
                                    }

                                    insertAdSlots(feedItems);
                                    feedAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                }
            } catch (ParseException e1) {
                loadingProgress.setVisibility(View.GONE);
                AlertDialog alertDialog = Utils.createDialog(this, getString(R.string.msg_gen_error),
                        getString(R.string.app_name),
                        getString(R.string.ok),
                        Utils.dismissListener(),
                        true);

                alertDialog.show();
            } catch (AppException appException) {
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the periodic refresh while the activity is not visible; onResume posts it again.
        handler.removeCallbacks(refreshRunnable);
    }

    private void setupNotificationsPanel() {
        notificationsFeed = (FrameLayout)findViewById(R.id.flNotificationsFeed);
        hideNotificationsButton = (ImageView)findViewById(R.id.ivHideNotifications);
        notificationsList = (LinearLayout)findViewById(R.id.llNotificationsList);
        chatsNotificationsLayout = (RelativeLayout)findViewById(R.id.rlChatsNotifications);
        chatsBadge = (TextView)findViewById(R.id.tvChatsNotificationsNumber);
        notificationsWrapper = (FrameLayout)findViewById(R.id.flNotificationsWrapper);
        notificationsButton = (FloatingActionButton)findViewById(R.id.floatingButtonNotifications);
        notificationsContainer = (RelativeLayout)findViewById(R.id.rlNotificationsWrapper);
        this.notificationsContainer.bringToFront();
        notificationsCountSwitcher = (TextSwitcher)findViewById(R.id.tvNotificationsNumber);
        // The factory must be set before the first setText, because TextSwitcher builds both of
        // its children from it.
        notificationsCountSwitcher.setFactory(countViewFactory);

        showFabAnimation = Utils.slideInFromRight();
        hideFabAnimation = Utils.slideOutToLeft();

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotificationsPanel();
            }
        };

        notificationsContainer.setOnClickListener(clickListener);
        notificationsButton.setOnClickListener(clickListener);
        notificationsWrapper.setOnClickListener(clickListener);
        hideNotificationsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNotificationsPanel();
            }
        });

        chatsNotificationsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent( StartActivity.this, ListUserChatsActivity.class);
                startActivity(intent);
            }
        });

        updateNotificationCount();
    }

    private void updateNotificationCount() {
        ParseQuery query = new ParseQuery(ParseColumns.ParseClassNames.Notification.getJsonName());
        query.selectKeys(Arrays.asList(ParseColumns.BaseObjectFields.objectId.getJsonName()));
        query.whereEqualTo(ParseColumns.NotificationFields.user.getJsonName(), ParseUser.getCurrentUser());
        query.whereEqualTo(ParseColumns.NotificationFields.opened.getJsonName(), false);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if( e == null && list != null ) {
                    if( list.size() == 0 ) {
                        // INVISIBLE keeps the badge's space in the layout. updateChatsBadge can
                        // make it visible again when chats are unread.
                        notificationsCountSwitcher.setVisibility(View.INVISIBLE);
                    } else {
                        notificationsCountSwitcher.setVisibility(View.VISIBLE);
                    }
                    StartActivity.this.notificationCount = list.size();
                    notificationsCountSwitcher.setText(Utils.formatCount(StartActivity.this.notificationCount));
                    // Called after the notification count is written. When the chats query finds
                    // unread chats, it replaces that text with the combined total.
                    updateChatsBadge();
                }
            }
        });
    }

    private void hideNotificationsPanel() {
        // Built once, using the panel height at the first hide. The same distance is reused on
        // every later hide.
        if( this.hidePanelAnimation == null ) {
            hidePanelAnimation = new TranslateAnimation(
                    0,                 // fromXDelta
                    0,                 // toXDelta
                    0,                 // fromYDelta
                    this.notificationsFeed.getHeight()); // toYDelta
            hidePanelAnimation.setInterpolator(new LinearInterpolator());
            hidePanelAnimation.setDuration(300);
            hidePanelAnimation.setFillAfter(false);
        }

        notificationsFeed.startAnimation(hidePanelAnimation);
        this.getSupportActionBar().show();
        // Setting INVISIBLE right after starting the animation still lets the slide-down play,
        // because a parent keeps drawing a child while it has a running animation.
        // setFillAfter(false) leaves no transformed copy once the animation ends.
        notificationsFeed.setVisibility(View.INVISIBLE);
        updateNotificationCount();
    }

    private void showNotificationsPanel() {
        //add notifications
        if( showPanelAnimation == null ) {
            showPanelAnimation = new TranslateAnimation(
                    0,                 // fromXDelta
                    0,                 // toXDelta
                    this.notificationsFeed.getHeight(),                 // fromYDelta
                    0); // toYDelta
            showPanelAnimation.setInterpolator(new LinearInterpolator());
            showPanelAnimation.setDuration(300);
            showPanelAnimation.setFillAfter(false);

            showPanelAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The action bar is hidden only once the slide-up finishes.
                    // hideNotificationsPanel shows it again as soon as the panel starts to leave.
                    StartActivity.this.getSupportActionBar().hide();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        notificationsFeed.startAnimation(showPanelAnimation);
        notificationsFeed.setVisibility(View.VISIBLE);
        // Brought to front so the panel draws above its sibling views.
        notificationsFeed.bringToFront();
        // Reloads on every opening, but after the first time only notifications newer than the
        // last one shown are requested.
        loadNotifications();
    }

    private void loadNotifications() {
        //load old and new notifications
        ParseQuery myNotifications = new ParseQuery(ParseColumns.ParseClassNames.Notification.getJsonName());
        myNotifications.whereEqualTo(ParseColumns.NotificationFields.user.getJsonName(), ParseUser.getCurrentUser());
        myNotifications.orderByAscending(ParseColumns.BaseObjectFields.createdAt.getJsonName());

        // Included so each notification type can read its follower, post, comment or replying user
        // from this one request.
        myNotifications.include(ParseColumns.NotificationFields.follower.getJsonName());
        myNotifications.include(ParseColumns.NotificationFields.postOffer.getJsonName());
        myNotifications.include(ParseColumns.NotificationFields.postOfferComment.getJsonName());
        myNotifications.include(ParseColumns.NotificationFields.respondingUser.getJsonName());

        // Only the first load fetches all of the user's notifications. Later openings of the panel
        // ask only for notifications created strictly after the newest one already shown.
        if(this.latestNotificationDate != null) {
            myNotifications.whereGreaterThan(ParseColumns.BaseObjectFields.createdAt.getJsonName(), this.latestNotificationDate);
        }

        myNotifications.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if ( e != null ) {
                    TextView error = Utils.createMediumTextView(StartActivity.this);
                    error.setText(StartActivity.this.getString(R.string.msg_gen_error));
                    notificationsList.removeAllViews();
                    notificationsList.addView(error);
                } else {
                    if( list != null && list.size() > 0 ) {
                        showNotificationItems(list);
                    } else if(latestNotificationDate == null) {
                        TextView error = Utils.createMediumTextView(StartActivity.this);
                        error.setText(StartActivity.this.getString(R.string.msg_notifications_not_found));
                        notificationsList.removeAllViews();
                        notificationsList.addView(error);
                    }
                }
            }
        });
    }

    private void showNotificationItems(List<ParseObject> notificationList) {
        // This check runs before the loop below sets latestNotificationDate. So the placeholder or
        // error text is cleared only for the first batch, and later batches are added above the
        // rows already shown.
        if(latestNotificationDate == null) {
            notificationsList.removeAllViews();
        }

        for (final ParseObject notification : notificationList) {
            // This advances on every row, including unknown types that are removed below. After
            // the loop it holds the createdAt of the newest row, and the next loadNotifications
            // fetches only later ones.
            StartActivity.this.latestNotificationDate = notification.getCreatedAt();

            final View notificationView = getLayoutInflater().inflate(R.layout.post_resume_layout, null);
            // Rows are inserted at index 0 while the query is ascending by createdAt, so the
            // newest notification ends on top. For example, a batch n1, n2, n3 is shown as n3, n2,
            // n1.
            notificationsList.addView(notificationView, 0);

            ImageView notificationImage = (ImageView) notificationView.findViewById(R.id.imvPostResumePic);
            TextView notificationText = (TextView) notificationView.findViewById(R.id.tvPostResumeTitle);
            TextView notificationDate = (TextView) notificationView.findViewById(R.id.tvPostResumeDate);

            // type must be present, because equals() is called on it directly. Only the five types
            // below get a row.
            String type = notification.getString(ParseColumns.NotificationFields.type.getJsonName());
            if( type.equals("tradeoption") ) {
                String value = getString(R.string.trade_option_notifiaction_text);

                String postTitle = notification.getParseObject(ParseColumns.NotificationFields.postOffer.getJsonName())
                        .getString(ParseColumns.PostOfferFields.title.getJsonName());

                String postNotification = value.concat(": ").concat(postTitle);

                notificationImage.setVisibility(View.VISIBLE);
                notificationImage.setImageResource(R.drawable.ic_post);
                notificationText.setText(postNotification);
                notificationDate.setText(Utils.formatDateTime(notification.getCreatedAt()));

                notificationView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notificationView.setBackgroundColor(getResources().getColor(android.R.color.white));
                        notification.put(ParseColumns.NotificationFields.opened.getJsonName(), true );
                        notification.saveInBackground();

                        Intent intent = new Intent( StartActivity.this, PostOfferDetailActivity.class);
                        intent.putExtra(Constants.postIdKey,
                                notification.getParseObject(ParseColumns.NotificationFields.postOffer.getJsonName())
                                        .getObjectId());
                        startActivity(intent);
                    }
                });

                // Unopened notifications get a grey background. A click turns the row white and
                // saves opened=true in the background without waiting for the result.
                if( !notification.getBoolean(ParseColumns.NotificationFields.opened.getJsonName())) {
                    notificationView.setBackgroundColor(getResources().getColor(R.color.greyBackgroundLight));
                }
            } else if(type.equals("alertresult")) {
                String value = getString(R.string.alert_result_notification_text);

                String postTitle = notification.getParseObject(ParseColumns.NotificationFields.postOffer.getJsonName())
                        .getString(ParseColumns.PostOfferFields.title.getJsonName());

                String postNotification = value.concat(": ").concat(postTitle);

                notificationImage.setVisibility(View.VISIBLE);
                notificationImage.setImageResource(R.drawable.ic_alert);
                notificationText.setText(postNotification);
                notificationDate.setText(Utils.formatDateTime(notification.getCreatedAt()));

                notificationView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notificationView.setBackgroundColor(getResources().getColor(android.R.color.white));
                        notification.put(ParseColumns.NotificationFields.opened.getJsonName(), true );
                        notification.saveInBackground();

                        Intent intent = new Intent( StartActivity.this, PostOfferDetailActivity.class);
                        intent.putExtra(Constants.postIdKey,
                                notification.getParseObject(ParseColumns.NotificationFields.postOffer.getJsonName())
                                        .getObjectId());
                        startActivity(intent);
                    }
                });

                if( !notification.getBoolean(ParseColumns.NotificationFields.opened.getJsonName())) {
                    notificationView.setBackgroundColor(getResources().getColor(R.color.greyBackgroundLight));
                }
            } else if(type.equals("postcomment")) {
                String value = getString(R.string.post_offer_comment_notifiaction_text);

                String postTitle = notification.getParseObject(ParseColumns.NotificationFields.postOffer.getJsonName())
                        .getString(ParseColumns.PostOfferFields.title.getJsonName());

                // This type joins text and title with a space, while the others use ": ".
                String postNotification = value.concat(" ").concat(postTitle);

                notificationImage.setVisibility(View.VISIBLE);
                notificationImage.setImageResource(R.drawable.ic_comment);
                notificationText.setText(postNotification);
                notificationDate.setText(Utils.formatDateTime(notification.getCreatedAt()));

                notificationView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notificationView.setBackgroundColor(getResources().getColor(android.R.color.white));
                        notification.put(ParseColumns.NotificationFields.opened.getJsonName(), true );
                        notification.saveInBackground();

                        Intent intent = new Intent( StartActivity.this, PostOfferDetailActivity.class);
                        intent.putExtra(Constants.postIdKey,
                                notification.getParseObject(ParseColumns.NotificationFields.postOffer.getJsonName())
                                        .getObjectId());
                        startActivity(intent);
                    }
                });

                if( !notification.getBoolean(ParseColumns.NotificationFields.opened.getJsonName())) {
                    notificationView.setBackgroundColor(getResources().getColor(R.color.greyBackgroundLight));
                }
            } else if(type.equals("newfollower")) {
                String value = getString(R.string.new_follower_notifiaction_text);

                String userName = notification.getParseObject(ParseColumns.NotificationFields.follower.getJsonName())
                        .getString(ParseColumns.UserFields.name.getJsonName());

                // A follower who skipped the profile picture has no thumb and keeps the default icon.
                ParseFile profilePic = notification.getParseObject(ParseColumns.NotificationFields.follower.getJsonName())
                        .getParseFile(ParseColumns.UserFields.profilePicThumb.getJsonName());

                String followerText = userName.concat(" ").concat(value);

                notificationImage.setVisibility(View.VISIBLE);
                notificationImage.setImageResource(R.drawable.ic_user_img);
                if (profilePic != null) {
                    Picasso.with(StartActivity.this).load(profilePic.getUrl()).into(notificationImage);
                }
                notificationText.setText(followerText);
                notificationDate.setText(Utils.formatDateTime(notification.getCreatedAt()));

                notificationView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notificationView.setBackgroundColor(getResources().getColor(android.R.color.white));
                        notification.put(ParseColumns.NotificationFields.opened.getJsonName(), true );
                        notification.saveInBackground();

                        Intent intent = new Intent( StartActivity.this, UserProfileActivity.class);
                        intent.putExtra("usr_id",
                                notification.getParseObject(ParseColumns.NotificationFields.follower.getJsonName())
                                        .getObjectId());
                        startActivity(intent);
                    }
                });

                if( !notification.getBoolean(ParseColumns.NotificationFields.opened.getJsonName())) {
                    notificationView.setBackgroundColor(getResources().getColor(R.color.greyBackgroundLight));
                }
            } else if(type.equals("postcommentreply")) {
                // The format string takes the replying user's name first and the post title
                // second.
                String replyText = getString(R.string.post_offer_comment_reply_notification_text, notification.getParseObject(ParseColumns.NotificationFields.respondingUser.getJsonName())
                        .getString(ParseColumns.UserFields.name.getJsonName()), notification.getParseObject(ParseColumns.NotificationFields.postOffer.getJsonName())
                        .getString(ParseColumns.PostOfferFields.title.getJsonName()));

                notificationImage.setVisibility(View.VISIBLE);
                notificationImage.setImageResource(R.drawable.ic_comment);
                notificationText.setText(replyText);
                notificationDate.setText(Utils.formatDateTime(notification.getCreatedAt()));

                notificationView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notificationView.setBackgroundColor(getResources().getColor(android.R.color.white));
                        notification.put(ParseColumns.NotificationFields.opened.getJsonName(), true );
                        notification.saveInBackground();

                        Intent intent = new Intent( StartActivity.this, PostOfferDetailActivity.class);
                        intent.putExtra(Constants.postIdKey,
                                notification.getParseObject(ParseColumns.NotificationFields.postOffer.getJsonName())
                                        .getObjectId());
                        startActivity(intent);
                    }
                });

                if( !notification.getBoolean(ParseColumns.NotificationFields.opened.getJsonName())) {
                    notificationView.setBackgroundColor(getResources().getColor(R.color.greyBackgroundLight));
                }
            } else {
                // The row was added before the type check, so an unknown type is removed again
                // here.
                notificationsList.removeView(notificationView);
            }

        }
    }

    /**
     * Builds each of the two TextViews the count switcher alternates between. Both get the same
     * styling, so the count looks the same whichever child shows it.
     */
    private ViewSwitcher.ViewFactory countViewFactory = new ViewSwitcher.ViewFactory() {

        @Override
        public View makeView() {
            TextView myText = new TextView(StartActivity.this);
            myText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            myText.setTextAppearance(StartActivity.this, android.R.style.TextAppearance_Small);
            myText.setTextColor(StartActivity.this.getResources().getColor(R.color.white));
            myText.setPadding(
                    (int)getResources().getDimension(R.dimen.padding_left_notification_text),
                    (int)getResources().getDimension(R.dimen.padding_top_notification_text),
                    (int)getResources().getDimension(R.dimen.padding_right_notification_text),
                    (int)getResources().getDimension(R.dimen.padding_bottom_notification_text));
            return myText;
        }
    };

}
