/*
 * Builds the feed row for a news post: the post section of the shared layout is shown with the
 * post's content as title and its creation date, plus an optional link preview and an optional
 * attached image. The preview is fetched once per builder by a background LinkPreviewTask and
 * cached in a field, so later getView calls bind it at once. Tapping the image saves it and opens
 * it in GalleryImagesActivity; tapping the preview opens the attached URL in LinkExplorerActivity
 * with ads shown.
 */
package com.dalvivex.newsfeed.list_view_clases.feeditems;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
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
import com.dalvivex.util.activity.GalleryImagesActivity;
import com.dalvivex.util.activity.LinkExplorerActivity;
import com.dalvivex.util.dialog.Utils;
import com.dalvivex.util.link.LinkPreviewTask;
import com.parse.ParseFile;
import com.parse.ParseObject;

public class PostNewItemBuilder implements ItemBuilder {

	private ParseObject postNew;
	private final ParseObject user;
	private final ParseObject city;
	/**
	 * Null until the first preview task reports back; after that every getView call binds this
	 * value without a new fetch.
	 */
	private LinkPreviewTask.PagePreview linkPreview;

	/**
	 * Read at construction and fetched again in getView if it was null then.
	 */
	ImageLoader imageLoader = DefaultApplication.getInstance().getImageLoader();

	public PostNewItemBuilder(ParseObject postNew, ParseObject user,
			ParseObject city) {
		this.postNew = postNew;
		this.user = user;
		this.city = city;
	}

	@Override
	public View getView(View convertView, final Activity activity,
			LayoutInflater inflater) {
		if (imageLoader == null) {
			imageLoader = DefaultApplication.getInstance().getImageLoader();
		}
		FeedViewHolder holder;
		// Same inflation and lookups as the other builders, so the row's tagged holder serves
		// every item kind.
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
		// Only the post section is left visible; the others are hidden because a recycled row may
		// have shown them.
		holder.postTypeWrapper.setVisibility(RelativeLayout.VISIBLE);
		holder.offerTypeWrapper.setVisibility(RelativeLayout.GONE);
		holder.stateTypeWrapper.setVisibility(RelativeLayout.GONE);
		holder.adTypeWrapper.setVisibility(RelativeLayout.GONE);
		holder.externalAdWrapper.setVisibility(RelativeLayout.GONE);

		holder.postTitle.setText(postNew
				.getString(ParseColumns.PostCommentFields.content.getJsonName()));
		// Creation time of the post object, formatted by Utils.formatDate.
		holder.postDate.setText(Utils.formatDate(postNew.getCreatedAt()));

		// Starting linkLayout
		holder.postResumeLinkLayout.removeAllViews();

		// The container was emptied just above, so a recycled row never keeps an earlier post's
		// preview; a fresh preview view is inflated on each call that has a URL.
		if (!TextUtils.isEmpty(postNew
				.getString(ParseColumns.PostCommentFields.urlAttached
						.getJsonName()))) {
			final View resumeLinkView = inflater.inflate(
					R.layout.resume_link_layout, null);
			holder.postResumeLinkLayout.addView(resumeLinkView);
			// Until the first task reports back, each getView call here starts its own fetch for
			// the same URL.
			if (linkPreview == null) {
				String url = postNew
						.getString(ParseColumns.PostCommentFields.urlAttached
								.getJsonName());
				LinkPreviewTask task = new LinkPreviewTask(url);
				task.setPreviewCallback(new LinkPreviewTask.PreviewCallback() {
					@Override
					public void onPreview(LinkPreviewTask.PagePreview preview) {
						// Caches the preview on the builder, then fills the preview view inflated
						// by the call that started this task.
						linkPreview = preview;
						bindLinkPreview(resumeLinkView, activity);
					}
				});

				// From Honeycomb on, execute runs AsyncTasks one at a time; the thread pool lets
				// previews for several rows load in parallel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}

			} else {
				bindLinkPreview(resumeLinkView, activity);
			}
		}

		// Ending linkLayout

		// Starting images
		final ParseFile parseFile = postNew
				.getParseFile(ParseColumns.PostCommentFields.imageAttached
						.getJsonName());
		// With no attached file the image view is hidden, since a recycled row may still show an
		// earlier post's image.
		if (parseFile != null) {
			holder.postImage.setVisibility(NetworkImageView.VISIBLE);
			// Final copy so the click listener can reach the holder's image view.
			final FeedViewHolder imageHolder = holder;
			View.OnClickListener clickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Saves the image as currently shown and passes it as a one-element array; if
					// saving yields no Uri, the tap does nothing.
					Uri uri = Utils.saveImage(activity, imageHolder.postImage);
					if (uri != null) {
						Intent i = new Intent(activity,
								GalleryImagesActivity.class);
						i.putExtra("arr_imgs", new String[] { uri.toString() });
						activity.startActivity(i);
					}
				}
			};
			holder.postImage.setImageUrl(parseFile.getUrl(), imageLoader);
			// Each bind replaces the listener from an earlier post on a recycled row.
			holder.postImage.setOnClickListener(clickListener);
		} else {
			holder.postImage.setVisibility(NetworkImageView.GONE);
		}
		// Ending images

		return convertView;
	}

	/**
	 * Needs linkPreview to be set. Fills the given preview view: the picture only when the preview
	 * has a non-empty image URL, then the title, and the description parsed as HTML into the URL
	 * text view.
	 */
	private void bindLinkPreview(final View resumeLinkView,
			final Activity activity) {
		if (linkPreview.getImageUrl() != null
				&& !linkPreview.getImageUrl().isEmpty()) {
			NetworkImageView linkResumePic = (NetworkImageView) resumeLinkView
					.findViewById(R.id.imvLinkResumePic);
			linkResumePic.setScaleType(ImageView.ScaleType.CENTER_CROP);
			linkResumePic.setImageUrl(linkPreview.getImageUrl(), imageLoader);
		}

		((TextView) resumeLinkView.findViewById(R.id.tvLinkResumeTitle))
				.setText(linkPreview.getTitle());
		((TextView) resumeLinkView.findViewById(R.id.tvLinkResumeURL))
				.setText(Html.fromHtml(linkPreview.getDescription()));

		// Opens the post's own attached URL, read at tap time, not any URL from the preview.
		resumeLinkView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, LinkExplorerActivity.class);
				i.putExtra(
						"url",
						postNew.getString(ParseColumns.PostCommentFields.urlAttached
								.getJsonName()));
				// Ad links pass false under this key; news links keep ads on.
				i.putExtra("extra_show_ads", true);
				activity.startActivity(i);
			}
		});

	}

}
