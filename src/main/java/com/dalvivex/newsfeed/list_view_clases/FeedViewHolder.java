/*
 * Caches references to the child views of the shared feed row layout, grouped by the section each
 * kind of feed item uses. Builders look every view up once when they inflate a row and store the
 * holder as its tag, so a recycled row is filled without new lookups, whichever builder inflated
 * it.
 */
package com.dalvivex.newsfeed.list_view_clases;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

public class FeedViewHolder {

	// item new post
	public TextView userName;
	public TextView city;
	public TextView offerPostDate;
	public TextView offerTitle;
	public TextView offerDescription;
	public NetworkImageView offerUserPic;
	public TextView offerPrice;
	public LinearLayout offerImagesLayout;
	public LinearLayout offerSingleImageLayout;
	public LinearLayout offerInfoLayout;
	public RelativeLayout offerTypeWrapper;

	// item post
	public TextView postTitle;
	public TextView postDate;
	public LinearLayout postResumeLinkLayout;
	public NetworkImageView postImage;
	public RelativeLayout postTypeWrapper;

	// item state
	public TextView stateUserName;
	public TextView statePostDate;
	public TextView stateTitle;
	public ImageView stateSelectIcon;
	public NetworkImageView stateUserPic;
	public LinearLayout stateResumeLinkLayout;
	public NetworkImageView stateImage;
	public RelativeLayout stateTypeWrapper;

	// ad item
	public NetworkImageView adImage;
	public TextView adTitle;
	public RelativeLayout adTypeWrapper;
	public LinearLayout adWrapper;
	/**
	 * Container the banner ad view is placed into.
	 */
	public RelativeLayout externalAdWrapper;

}
