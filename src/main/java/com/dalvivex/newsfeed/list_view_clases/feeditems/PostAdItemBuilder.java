/*
 * Builds the feed row for an ad stored as a post object: only the ad section of the shared layout
 * is shown, its image is loaded through the application's Volley ImageLoader, its content becomes
 * the title, and a tap opens its link in LinkExplorerActivity with ads there switched off. The
 * post object is fixed at construction and its fields are read on every getView call.
 */
package com.dalvivex.newsfeed.list_view_clases.feeditems;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.dalvivex.DefaultApplication;
import com.dalvivex.R;
import com.dalvivex.data.keys.ParseColumns;
import com.dalvivex.newsfeed.list_view_clases.FeedViewHolder;
import com.dalvivex.util.activity.LinkExplorerActivity;
import com.parse.ParseObject;

public class PostAdItemBuilder implements ItemBuilder {

	/**
	 * Read when the builder is constructed; getView fetches it again if it was null then, so a
	 * loader set up later is still picked up.
	 */
	ImageLoader imageLoader = DefaultApplication.getInstance().getImageLoader();

	/**
	 * The ad post; its link, image and content fields fill the row.
	 */
	private ParseObject postAd;

	public PostAdItemBuilder(ParseObject postAd) {
		this.postAd = postAd;
	}

	@Override
	public View getView(View convertView, final Activity activity,
			LayoutInflater inflater) {
		if (imageLoader == null)
			imageLoader = DefaultApplication.getInstance().getImageLoader();
		FeedViewHolder holder;
		// Inflation and lookups mirror the other builders, so the row and its tagged holder can be
		// reused by any of them.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.new_item_feed_layout, null);
			holder = new FeedViewHolder();
			holder.userName = (TextView) convertView
					.findViewById(R.id.tvPostOfferNewUserName);
			holder.city = (TextView) convertView
					.findViewById(R.id.tvPostOfferNewCity);
			holder.offerPostDate = (TextView) convertView
					.findViewById(R.id.tvPostOfferNewPostDate);
			holder.offerTitle = (TextView) convertView
					.findViewById(R.id.tvPostOfferNewTitle);
			holder.offerDescription = (TextView) convertView
					.findViewById(R.id.tvPostOfferNewDescription);
			holder.offerUserPic = (NetworkImageView) convertView
					.findViewById(R.id.imvPostOfferNewUserPic);
			holder.offerPrice = (TextView) convertView
					.findViewById(R.id.tvPostOfferNewPrice);
			holder.offerImagesLayout = (LinearLayout) convertView
					.findViewById(R.id.llPostOfferImagesNew);
			holder.offerSingleImageLayout = (LinearLayout) convertView
					.findViewById(R.id.llPostOfferSingleImageNew);
			holder.offerInfoLayout = (LinearLayout) convertView
					.findViewById(R.id.llPostOfferInfo);
			holder.offerTypeWrapper = (RelativeLayout) convertView
					.findViewById(R.id.rlPostOfferTypeWrapper);

			holder.postTypeWrapper = (RelativeLayout) convertView
					.findViewById(R.id.rlPostNewTypeWrapper);
			holder.postTitle = (TextView) convertView
					.findViewById(R.id.tvPostNewTitle);
			holder.postDate = (TextView) convertView
					.findViewById(R.id.tvPostNewDate);
			holder.postResumeLinkLayout = (LinearLayout) convertView
					.findViewById(R.id.llResumeLinkPostNew);
			holder.postImage = (NetworkImageView) convertView
					.findViewById(R.id.ivPostNewImg);

			holder.stateTypeWrapper = (RelativeLayout) convertView
					.findViewById(R.id.rlPostStateTypeWrapper);
			holder.stateUserName = (TextView) convertView
					.findViewById(R.id.tvPostStateUserName);
			holder.statePostDate = (TextView) convertView
					.findViewById(R.id.tvPostStatePostDate);
			holder.stateTitle = (TextView) convertView
					.findViewById(R.id.tvPostStateTitle);
			holder.stateSelectIcon = (ImageView) convertView
					.findViewById(R.id.ivPostStateSelectText);
			holder.stateUserPic = (NetworkImageView) convertView
					.findViewById(R.id.imvPostStateUserPic);
			holder.stateResumeLinkLayout = (LinearLayout) convertView
					.findViewById(R.id.llResumeLinkPostState);
			holder.stateImage = (NetworkImageView) convertView
					.findViewById(R.id.ivPostStateImg);

			holder.adTypeWrapper = (RelativeLayout) convertView
					.findViewById(R.id.rlPostAdTypeWrapper);
			holder.adImage = (NetworkImageView) convertView
					.findViewById(R.id.ivPostAdImg);
			holder.adTitle = (TextView) convertView
					.findViewById(R.id.tvPostAdTitle);
			holder.adWrapper = (LinearLayout) convertView
					.findViewById(R.id.llWrapperPostAd);
			holder.externalAdWrapper = (RelativeLayout) convertView
					.findViewById(R.id.rlExternalAdTypeWrapper);

			convertView.setTag(holder);
		} else {
			holder = (FeedViewHolder) convertView.getTag();
		}

		// Every section's visibility is reset here because a recycled row may come from another
		// item kind.
		holder.adTypeWrapper.setVisibility(RelativeLayout.VISIBLE);
		holder.postTypeWrapper.setVisibility(RelativeLayout.GONE);
		holder.offerTypeWrapper.setVisibility(RelativeLayout.GONE);
		holder.stateTypeWrapper.setVisibility(RelativeLayout.GONE);
		holder.externalAdWrapper.setVisibility(RelativeLayout.GONE);

		// Reads the link when tapped, not when bound.
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, LinkExplorerActivity.class);
				i.putExtra("url", postAd.getString(ParseColumns.LinkFields.link
						.getJsonName()));
				// News post links pass true under this key, so the two link sources differ only in
				// this flag.
				i.putExtra("extra_show_ads", false);
				activity.startActivity(i);
			}
		};

		// Giving a recycled NetworkImageView a new URL replaces its earlier request; a URL already
		// in the loader's cache is shown without a network fetch.
		holder.adImage.setImageUrl(postAd.getParseFile(
				ParseColumns.LinkFields.image.getJsonName()).getUrl(),
				imageLoader);
		// The content field, not a separate title field, supplies the visible title.
		holder.adTitle.setText(postAd
				.getString(ParseColumns.LinkFields.content.getJsonName()));
		// The whole ad block is the tap target; each bind replaces the listener left by an earlier
		// post on this row.
		holder.adWrapper.setOnClickListener(clickListener);
		return convertView;
	}
}
