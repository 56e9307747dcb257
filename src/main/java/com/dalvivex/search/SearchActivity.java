/*
 * Shows the results of a text search in two swipeable tabs, posts first and users second. The
 * query is read from an ACTION_SEARCH intent into a field and then passed to a new
 * SearchPagerAdapter, which hands it to each tab's fragment, so the query must be read before the
 * adapter is built. A later search intent arriving through onNewIntent updates the field and
 * builds a fresh adapter with the new query.
 */
package com.dalvivex.search;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.dalvivex.R;
import com.dalvivex.search.pages.SearchPagerAdapter;

public class SearchActivity extends AppCompatActivity {

    private SearchPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabLayout.TabLayoutOnPageChangeListener pageChangeListener;
    private TabLayout.OnTabSelectedListener tabSelectedListener;
    /**
     * Page titles in tab order, posts then users; the adapter returns them by position, so their
     * order must match the fragment order in SearchPagerAdapter.getItem.
     */
    private String[] titles;
    /**
     * Stays null when no ACTION_SEARCH intent has been handled, and keeps its old value when a
     * non-search intent arrives.
     */
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Runs before setupTabs so that the adapter is built with the query from the launching
        // intent.
        handleIntent(getIntent());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Clearing the translucent flag and drawing system bar backgrounds is what lets the
            // status bar color set below take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        titles = new String[] { getString(R.string.posts), getString(R.string.users) };

        setupTabs();
    }

    private void setupTabs() {

        // The first call builds the tab and pager wiring once; later calls from reloadTabs reuse
        // it and only swap in a new adapter carrying the current query.
        if(tabLayout == null) {
            tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            // Add Tabs
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.posts)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.users)));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            viewPager = (ViewPager) findViewById(R.id.pager);
            pageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);

            // Keeps the selected tab in step when the user swipes the pager, while the tab
            // listener below moves the pager when a tab is tapped.
            viewPager.addOnPageChangeListener(pageChangeListener);

            tabSelectedListener = new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            };

            tabLayout.addOnTabSelectedListener(tabSelectedListener);
            // The count here is the two tabs added above, so the adapter exposes two pages.
            pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(),
                                                  query, titles);
            viewPager.setAdapter(pagerAdapter);

            tabLayout.setupWithViewPager(viewPager, true);
        } else {
           tabLayout.setupWithViewPager(viewPager, true);
           // A new adapter is needed because each adapter holds the query it was built with in a
           // final field.
           pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(),
                                               query, titles);
           viewPager.setAdapter(pagerAdapter);
        }
    }

    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
        reloadTabs();
    }

    private void reloadTabs() {
        setupTabs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_item_search).getActionView();
        // Points the search box at this activity, so a submitted search is delivered back here as
        // an ACTION_SEARCH intent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchActivity.class)));
        searchView.setIconifiedByDefault(false);
        // Shows the current query in the box; passing false fills it in without submitting a new
        // search.
        searchView.setQuery(query, false);
        return true;
    }

}
