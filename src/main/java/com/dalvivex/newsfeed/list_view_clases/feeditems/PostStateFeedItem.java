/*
 * Builds the news-feed row for a state post: the author's name and picture, the creation date, the
 * content text, an optional attached image and an optional link preview card. It uses the same
 * shared row layout and FeedViewHolder setup as the offer row, but shows only the state wrapper.
 * The link preview is fetched once by a background LinkPreviewTask and cached in linkPreview.
 * bindLinkPreview then fills the preview card from that cache, either straight away or from the
 * task's callback.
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
import android.widget.ImageButton;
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
import com.dalvivex.user.UserProfileActivity;
import com.dalvivex.util.activity.GalleryImagesActivity;
import com.dalvivex.util.activity.LinkExplorerActivity;
import com.dalvivex.util.dialog.Utils;
import com.dalvivex.util.link.LinkPreviewTask;
import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * Each feed entry gets one instance, which keeps the fetched link preview across binds of reused
 * rows.
 */
public class PostStateFeedItem implements ItemBuilder{
    private ParseObject author;
    private ParseObject post;
    /**
     * Stays null until the preview callback runs; after that every bind uses it without fetching
     * again.
     */
    private LinkPreviewTask.PagePreview linkPreview;

    /* VARIABLES DE DISPLAY */
    private ImageLoader imageLoader;

    public PostStateFeedItem(ParseObject post, ParseObject author){
        this.post = post;
        this.author = author;
    }

    @Override
    public View getView(View convertView, final Activity activity, LayoutInflater inflater) {
        FeedViewHolder feedVH;

        //setup image loader
        if(imageLoader == null){
            imageLoader = DefaultApplication.getInstance().getImageLoader();
        }

        // Same holder setup as the other feed items, because they all inflate the same row layout.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.new_item_feed_layout, null);

            feedVH = new FeedViewHolder();
            feedVH.userName = (TextView) convertView.findViewById(R.id.tvPostOfferNewUserName);
            feedVH.city = (TextView) convertView.findViewById(R.id.tvPostOfferNewCity);
            feedVH.offerPostDate = (TextView) convertView.findViewById(R.id.tvPostOfferNewPostDate);
            feedVH.offerTitle = (TextView) convertView.findViewById(R.id.tvPostOfferNewTitle);
            feedVH.offerDescription = (TextView) convertView.findViewById(R.id.tvPostOfferNewDescription);
            feedVH.offerUserPic = (NetworkImageView) convertView.findViewById(R.id.imvPostOfferNewUserPic);
            feedVH.offerPrice = (TextView) convertView.findViewById(R.id.tvPostOfferNewPrice);
            feedVH.offerImagesLayout = (LinearLayout) convertView.findViewById(R.id.llPostOfferImagesNew);
            feedVH.offerSingleImageLayout = (LinearLayout) convertView.findViewById(R.id.llPostOfferSingleImageNew);
            feedVH.offerInfoLayout = (LinearLayout) convertView.findViewById(R.id.llPostOfferInfo);
            feedVH.offerTypeWrapper = (RelativeLayout) convertView.findViewById(R.id.rlPostOfferTypeWrapper);
            feedVH.postTypeWrapper = (RelativeLayout) convertView.findViewById(R.id.rlPostNewTypeWrapper);
            feedVH.postTitle = (TextView) convertView.findViewById(R.id.tvPostNewTitle);
            feedVH.postDate = (TextView) convertView.findViewById(R.id.tvPostNewDate);
            feedVH.postResumeLinkLayout = (LinearLayout) convertView.findViewById(R.id.llResumeLinkPostNew);
            feedVH.postImage = (NetworkImageView) convertView.findViewById(R.id.ivPostNewImg);
            feedVH.stateTypeWrapper = (RelativeLayout) convertView.findViewById(R.id.rlPostStateTypeWrapper);
            feedVH.stateUserName = (TextView) convertView.findViewById(R.id.tvPostStateUserName);
            feedVH.statePostDate = (TextView) convertView.findViewById(R.id.tvPostStatePostDate);
            feedVH.stateTitle = (TextView) convertView.findViewById(R.id.tvPostStateTitle);
            feedVH.stateSelectIcon = (ImageView) convertView.findViewById(R.id.ivPostStateSelectText);
            feedVH.stateUserPic = (NetworkImageView) convertView.findViewById(R.id.imvPostStateUserPic);
            feedVH.stateResumeLinkLayout = (LinearLayout) convertView.findViewById(R.id.llResumeLinkPostState);
            feedVH.stateImage = (NetworkImageView) convertView.findViewById(R.id.ivPostStateImg);
            feedVH.adTypeWrapper = (RelativeLayout) convertView.findViewById(R.id.rlPostAdTypeWrapper);
            feedVH.adImage = (NetworkImageView) convertView.findViewById(R.id.ivPostAdImg);
            feedVH.adTitle = (TextView) convertView.findViewById(R.id.tvPostAdTitle);
            feedVH.adWrapper = (LinearLayout) convertView.findViewById(R.id.llWrapperPostAd);
            feedVH.externalAdWrapper = (RelativeLayout) convertView.findViewById(R.id.rlExternalAdTypeWrapper);

            convertView.setTag(feedVH);
        } else {
            feedVH = (FeedViewHolder) convertView.getTag();
        }

        // Only the state wrapper is shown; a reused row may still show an offer, post or ad.
        feedVH.stateTypeWrapper.setVisibility(View.VISIBLE);
        feedVH.postTypeWrapper.setVisibility(View.GONE);
        feedVH.offerTypeWrapper.setVisibility(View.GONE);
        feedVH.adTypeWrapper.setVisibility(View.GONE);
        feedVH.externalAdWrapper.setVisibility(View.GONE);

        final FeedViewHolder finalStatePostVH = feedVH;

        //modify state user name
        View.OnClickListener userProfileListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent userProfileIntent = new Intent(activity, UserProfileActivity.class);
                userProfileIntent.putExtra("usr_id", author.getObjectId());
                activity.startActivity(userProfileIntent);
            }
        };
        feedVH.stateUserName.setText(author.getString(ParseColumns.UserFields.name.getJsonName()));
        feedVH.stateUserName.setClickable(true);
        feedVH.stateUserName.setOnClickListener(userProfileListener);

        // The date shown is the Parse object's creation time, not a stored post date column.
        feedVH.statePostDate.setText(Utils.formatDateTime(post.getCreatedAt()));
        feedVH.stateTitle.setText(post.getString(ParseColumns.PostNewFields.content.getJsonName()));
        // The icon shows a dismissable dialog that explains that the text can be selected.
        feedVH.stateSelectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.createDialog(activity, activity.getString(R.string.msg_text_selectable), activity.getString(R.string.title_text_selectable), activity.getString(R.string.ok), Utils.dismissListener(), true).show();
            }
        });
        // An author who skipped the profile picture has no thumb, and the picture stays empty.
        ParseFile authorThumb = author.getParseFile(ParseColumns.UserFields.profilePicThumb.getJsonName());
        feedVH.stateUserPic.setImageUrl(authorThumb != null ? authorThumb.getUrl() : null, imageLoader);
        feedVH.stateUserPic.setOnClickListener(userProfileListener);

        //add state image and url preview
        feedVH.stateResumeLinkLayout.removeAllViews();
        if(!TextUtils.isEmpty(post.getString(ParseColumns.PostNewFields.urlAttached.getJsonName()))) {
            // A new card is inflated and added on every bind, before any preview data exists, and
            // is filled once the preview is ready.
            final View resumeLinkView = inflater.inflate(R.layout.resume_link_layout, null);

            feedVH.stateResumeLinkLayout.addView(resumeLinkView);

            String linkString = post.getString(ParseColumns.PostNewFields.urlAttached.getJsonName());
            //check if we already have the link preview
            if (linkPreview == null) {
                //get preview from url
                LinkPreviewTask linkPreviewTask = new LinkPreviewTask(linkString);
                linkPreviewTask.setPreviewCallback(new LinkPreviewTask.PreviewCallback() {
                    @Override
                    public void onPreview(LinkPreviewTask.PagePreview preview) {
                        linkPreview = preview;
                        bindLinkPreview(resumeLinkView, activity);
                    }
                });
                // From Honeycomb on, the plain execute runs tasks one at a time, so the thread
                // pool executor lets several previews load at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    linkPreviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    linkPreviewTask.execute();
                }
            } else {
                //bind the cached link preview
                bindLinkPreview(resumeLinkView, activity);
            }
        }

        // The image view is shown only when the post has an attached file; otherwise it is hidden,
        // so a reused row does not show an old image.
        ParseFile stateImageFile = post.getParseFile(ParseColumns.PostNewFields.imageAttached.getJsonName());
        if(stateImageFile != null){
            finalStatePostVH.stateImage.setVisibility(View.VISIBLE);

            // On tap, the displayed image is saved through Utils.saveImage and the gallery opens
            // with that one URI; if the URI is null, nothing opens.
            View.OnClickListener stateImgListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //get uri to store the image
                    Uri uri = Utils.saveImage(activity,  finalStatePostVH.stateImage);
                    if(uri != null) {
                        //open gallery images activity
                        Intent intent = new Intent(activity, GalleryImagesActivity.class);
                        intent.putExtra("arr_imgs", new String[]{uri.toString()});
                        activity.startActivity(intent);
                    }
                }
            };
            finalStatePostVH.stateImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            finalStatePostVH.stateImage.setImageUrl(stateImageFile.getUrl(), imageLoader);
            finalStatePostVH.stateImage.setOnClickListener(stateImgListener);
        } else {
            finalStatePostVH.stateImage.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Requires linkPreview to be set. The preview picture loads only when its URL is non-empty,
     * and the description is rendered from HTML into the URL line. The delete button is hidden in
     * the feed. Tapping the card opens LinkExplorerActivity with the post's URL and
     * "extra_show_ads" set to true.
     */
    private void bindLinkPreview(View resumeLinkView, final Activity activity){
        NetworkImageView urlPicture = (NetworkImageView) resumeLinkView.findViewById(R.id.imvLinkResumePic);
        TextView urlTitle = (TextView) resumeLinkView.findViewById(R.id.tvLinkResumeTitle);
        TextView urlLink = (TextView) resumeLinkView.findViewById(R.id.tvLinkResumeURL);
        ImageButton removeLinkButton = (ImageButton) resumeLinkView.findViewById(R.id.ibDeleteResumeLink);

        //load the preview image if its url is not empty
        if (linkPreview.getImageUrl() != null && !linkPreview.getImageUrl().isEmpty()) {
            urlPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            urlPicture.setImageUrl(linkPreview.getImageUrl(), imageLoader);
        }
        urlTitle.setText(linkPreview.getTitle());
        urlLink.setText(Html.fromHtml(linkPreview.getDescription()));
        removeLinkButton.setVisibility(View.GONE);

        resumeLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, LinkExplorerActivity.class);
                intent.putExtra("url", post.getString(ParseColumns.PostNewFields.urlAttached.getJsonName()));
                intent.putExtra("extra_show_ads", true);
                activity.startActivity(intent);
            }
        });
    }
}
