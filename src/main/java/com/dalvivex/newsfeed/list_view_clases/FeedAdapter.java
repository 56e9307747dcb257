/*
 * Feeds a ListView from a list of ItemBuilder objects. The count and positions come straight from
 * that list, and drawing a row is handed to the item at that position, together with the activity
 * and its layout inflater.
 */
package com.dalvivex.newsfeed.list_view_clases;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalvivex.newsfeed.list_view_clases.feeditems.ItemBuilder;

import java.util.ArrayList;

/**
 * Feed list adapter. It reads the caller's own list, so items the caller adds or removes show
 * after notifyDataSetChanged(). Each item builds its own row.
 */
public class FeedAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<ItemBuilder> items;

    public FeedAdapter(Activity activity, ArrayList<ItemBuilder> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever items before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is passed on unchanged, so whether a recycled row is reused is up to the
        // item.
        return items.get(position).getView(convertView, activity, activity.getLayoutInflater());
    }
}
