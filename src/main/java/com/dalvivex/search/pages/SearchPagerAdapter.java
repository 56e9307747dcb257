/*
 * Supplies the search pages: position 0 is a PostResultFragment and position 1 a
 * UserResultFragment, each given the query under the "tabs_data" argument key that both fragments
 * read.
 */
package com.dalvivex.search.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class SearchPagerAdapter extends FragmentStatePagerAdapter {

    private int count;
    private final String query;
    private final String[] titles;

    public SearchPagerAdapter(FragmentManager fm, int count, String query, String[] titles) {
        super(fm);
        this.count = count;
        this.query = query;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {

        // Any position other than 0 or 1 returns null, so count must not exceed two.
        Fragment fragment = null;
        Bundle bundle = new Bundle();

        bundle.putString("tabs_data", query);

        switch (position) {

            case 0:

                fragment = new PostResultFragment();
                fragment.setArguments(bundle);

                break;
            case 1:

                fragment = new UserResultFragment();
                fragment.setArguments(bundle);

                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are indexed by position, so the array needs an entry for every page.
        return titles[position];
    }
}
