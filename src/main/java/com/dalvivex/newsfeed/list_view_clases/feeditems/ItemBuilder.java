/*
 * Contract for producing one feed row view, possibly reusing the given convertView.
 */
package com.dalvivex.newsfeed.list_view_clases.feeditems;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

public interface ItemBuilder {
	public View getView(View convertView, Activity activity,
			LayoutInflater inflater);
}
