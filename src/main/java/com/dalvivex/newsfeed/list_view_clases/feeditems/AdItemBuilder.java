/*
 * Builds the feed row that shows an externally served banner ad. It inflates the shared feed row
 * layout or reuses a recycled one, hides the four content sections, shows only the external ad
 * container and places the builder's banner into it. The banner is created and loaded once per
 * builder, then moved between rows on later calls.
 */
package com.dalvivex.newsfeed.list_view_clases.feeditems;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalvivex.R;
import com.dalvivex.newsfeed.list_view_clases.FeedViewHolder;
import com.dalvivex.util.dialog.Utils;

public class AdItemBuilder implements ItemBuilder {

	/**
	 * Created on the first getView call and kept for the builder's lifetime, so the ad is
	 * requested only once.
	 */
	private com.facebook.ads.AdView adView;

	@Override
	public View getView(View convertView, Activity activity,
			LayoutInflater inflater) {
		FeedViewHolder holder;
		// No recycled row: inflate and look up every child, including sections this builder hides,
		// because any builder may later reuse this row through its tag.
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
			// Recycled row: its tag holds the FeedViewHolder set by whichever builder inflated it.
			holder = (FeedViewHolder) convertView.getTag();
		}
		// All five sections are set on every call, since a recycled row may still show another
		// item kind's section.
		holder.adTypeWrapper.setVisibility(RelativeLayout.GONE);
		holder.postTypeWrapper.setVisibility(RelativeLayout.GONE);
		holder.offerTypeWrapper.setVisibility(RelativeLayout.GONE);
		holder.stateTypeWrapper.setVisibility(RelativeLayout.GONE);
		holder.externalAdWrapper.setVisibility(RelativeLayout.VISIBLE);

		// A banner that already sits in another row's wrapper is detached first; the cast holds
		// because the only parent it is ever added to is a RelativeLayout wrapper.
		if (adView == null) {
			adView = Utils.createStartFeedBanner(activity);
			adView.loadAd();
		} else if (adView.getParent() != null) {
			((RelativeLayout) adView.getParent()).removeView(adView);
		}
		// Clearing the wrapper drops whatever an earlier bind left there; adding a view that still
		// has a parent throws IllegalStateException, which the detach above avoids.
		holder.externalAdWrapper.removeAllViews();
		holder.externalAdWrapper.addView(adView);

		return convertView;
	}
}
