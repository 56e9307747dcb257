/*
 * Builds the news-feed row for a post offer from four Parse objects: the offer, its author, its
 * location and its currency. getView either inflates a row or reuses one, keeps its subviews in a
 * FeedViewHolder stored as the view's tag, and shows only the offer wrapper. It then fills in the
 * name, city, date, texts, price, pictures and an info strip. The comment and offer counts arrive
 * later, from a background Parse query. The result is kept in the comments field, so later binds
 * draw the counts through addCommentsAndOffers without querying again. The info strip is tagged
 * with this item, so a late query result only draws into a row that is still bound to this offer.
 */
package com.dalvivex.newsfeed.list_view_clases.feeditems;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.dalvivex.post.PostOfferDetailActivity;
import com.dalvivex.user.UserProfileActivity;
import com.dalvivex.util.activity.GalleryImagesActivity;
import com.dalvivex.util.dialog.Constants;
import com.dalvivex.util.dialog.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Each feed entry gets one instance, which outlives the rows it is bound to; the comments list
 * cached here is what spares later binds another query.
 */
public class PostOfferFeedItem implements ItemBuilder {

    /* VARIABLES GENERALES */
    private List<ParseObject> comments;
    private ParseObject location;
    private ParseObject author;
    private ParseObject postOffer;
    /**
     * Currency is read only when the offer is salable, to put the ISO code and symbol in front of
     * the price.
     */
    private ParseObject currency;
    /**
     * Put in front of every fragment that applyTitleSpans appends, so the joined title has a space
     * between words.
     */
    private static String SEPARATOR = " ";

    /* VARIABLES DE DISPLAY */
    ImageLoader imageLoader = DefaultApplication.getInstance().getImageLoader();

    /**
     * Only stores the references; no query or view work happens until getView.
     */
    public PostOfferFeedItem(ParseObject postOffer, ParseObject author, ParseObject location, ParseObject currency){
        this.postOffer = postOffer;
        this.author = author;
        this.location = location;
        this.currency = currency;
    }

    @Override
    public View getView(View convertView, final Activity activity, LayoutInflater inflater) {
        FeedViewHolder feedVH;

        //setup image loader
        if(imageLoader == null){
            imageLoader = DefaultApplication.getInstance().getImageLoader();
        }

        // A new row looks up every subview once and keeps the holder as its tag. The layout is
        // shared with the other feed item types, so the holder also covers their views.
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
            // A recycled row may last have shown another item type, so its wrappers are reset just
            // below.
            feedVH = (FeedViewHolder) convertView.getTag();
        }

        // Only the offer wrapper is shown; the others are hidden because a reused row may still
        // show a state, post or ad.
        feedVH.offerTypeWrapper.setVisibility(View.VISIBLE);
        feedVH.postTypeWrapper.setVisibility(View.GONE);
        feedVH.stateTypeWrapper.setVisibility(View.GONE);
        feedVH.adTypeWrapper.setVisibility(View.GONE);
        feedVH.externalAdWrapper.setVisibility(View.GONE);

        //set author name
        View.OnClickListener userProfileListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent userProfileIntent = new Intent(activity, UserProfileActivity.class);
                userProfileIntent.putExtra("usr_id", author.getObjectId());
                activity.startActivity(userProfileIntent);
            }
        };
        feedVH.userName.setClickable(true);
        feedVH.userName.setOnClickListener(userProfileListener);
        // The title is the author's name followed by the coloured fragments that applyTitleSpans
        // picks from the salable and interchangeable flags.
        applyTitleSpans(feedVH.userName, author.getString("name"), postOffer.getBoolean("salable"), postOffer.getBoolean("interchangeable"), activity);

        feedVH.city.setText(location.getString("name"));
        feedVH.offerPostDate.setText(Utils.formatDateTime(postOffer.getDate("post_date")));
        feedVH.offerTitle.setText(postOffer.getString("title"));
        feedVH.offerDescription.setText(postOffer.getString("description"));
        feedVH.offerUserPic.setClickable(true);
        // An author who skipped the profile picture has no thumb, and the picture stays empty.
        ParseFile authorThumb = author.getParseFile("profile_pic_thumb");
        feedVH.offerUserPic.setImageUrl(authorThumb != null ? authorThumb.getUrl() : null, imageLoader);
        feedVH.offerUserPic.setOnClickListener(userProfileListener);

        // Hidden first, so a row that showed a price for a salable offer does not keep it for an
        // offer that is not salable.
        feedVH.offerPrice.setVisibility(View.GONE);
        if(postOffer.getBoolean(ParseColumns.PostOfferFields.salable.getJsonName())){
            String price = Utils.formatNumber(postOffer.getInt(ParseColumns.PostOfferFields.price.getJsonName()));
            String currencyIso = currency.getString(ParseColumns.CurrencyFields.ISO.getJsonName());
            String currencySymbol = currency.getString(ParseColumns.CurrencyFields.coinSymbol.getJsonName());

            // ISO code, a space, the symbol, then the formatted amount; for example "USD", "$" and
            // a formatted "1500" give "USD $1500".
            String priceValue = currencyIso.concat(" ").concat(currencySymbol).concat(price);

            feedVH.offerPrice.setText(priceValue);
            feedVH.offerPrice.setVisibility(View.VISIBLE);
        }

        //add onclick listener to postOffer that opens its detail
        View.OnClickListener postDetailListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PostOfferDetailActivity.class);
                intent.putExtra(Constants.postIdKey, postOffer.getObjectId());
                activity.startActivity(intent);
            }
        };

        //clear views
        feedVH.offerSingleImageLayout.setVisibility(View.GONE);
        feedVH.offerImagesLayout.setVisibility(View.GONE);
        ((View)feedVH.offerImagesLayout.getParent()).setVisibility(View.GONE);
        feedVH.offerSingleImageLayout.removeAllViews();
        feedVH.offerImagesLayout.removeAllViews();

        final List<String> imageUrls = new ArrayList<>();
        LinearLayout parentLayout;

        //Add pictures
        final boolean multipleImages = postOffer.getList("pictures") != null && postOffer.getList("pictures").size() > 1;
        //check if layout to use
        if(multipleImages){
            parentLayout = feedVH.offerImagesLayout;
        } else {
            parentLayout = feedVH.offerSingleImageLayout;
        }

        //if the list is not null load the offer images
        if(postOffer.getList("pictures") != null){
            //get offer images
            for (ParseFile imgFile : postOffer.<ParseFile>getList("pictures")) {
                //create the image view
                NetworkImageView postImage = new NetworkImageView(activity);

                //calculate layout margins
                LinearLayout.LayoutParams layoutParams;
                if(multipleImages){
                    // Strip images have a fixed width and height, spaced by a 20 px right margin
                    // (setMargins takes pixels).
                    layoutParams = new LinearLayout.LayoutParams((int)activity.getResources().getDimension(R.dimen.post_offer_img_width), (int)activity.getResources().getDimension(R.dimen.post_offer_img_height));
                    layoutParams.setMargins(0, 0, 20, 0);
                } else {
                    // A single image fills the width and has the same height as the strip images.
                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.post_offer_img_height));
                }

                //setup view properties
                postImage.setLayoutParams(layoutParams);
                postImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                postImage.setBackgroundColor(activity.getResources().getColor(R.color.greyBackground));
                // The images are not clickable, so taps fall through to the container's gallery
                // listener.
                postImage.setClickable(false);
                // Set inside the loop, so the containers become visible only when at least one
                // picture exists.
                parentLayout.setVisibility(View.VISIBLE);
                ((View)feedVH.offerImagesLayout.getParent()).setVisibility(View.VISIBLE);
                parentLayout.addView(postImage);

                //add the postImage's url to the image array for the gallery activity
                imageUrls.add(imgFile.getUrl());

                //load the image
                postImage.setImageUrl(imgFile.getUrl(), imageLoader);
            }

            // A tap anywhere on the container opens the gallery with every URL of this offer,
            // passed under "arr_imgs".
            parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //open gallery images activity
                    Intent intent = new Intent(activity, GalleryImagesActivity.class);
                    intent.putExtra("arr_imgs", imageUrls.toArray(new String[imageUrls.size()]));
                    activity.startActivity(intent);
                }
            });
        }

        //add items on info layout
        View itemOnPost = inflater.inflate(R.layout.post_offer_info_layout, null);
        ((TextView)itemOnPost.findViewById(R.id.tvPostInfoText)).setText(activity.getString(R.string.text_items_on_post, postOffer.getList(ParseColumns.PostOfferFields.itemsOffer.getJsonName()).size()));
        ((ImageView)itemOnPost.findViewById(R.id.ivPostInfoImage)).setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_tag));
        // Cleared before adding, so a reused row does not pile up entries from earlier binds.
        feedVH.offerInfoLayout.removeAllViews();
        feedVH.offerInfoLayout.addView(itemOnPost);
        // Marks the row as this offer's, until it is bound to another item.
        feedVH.offerInfoLayout.setTag(this);

        //if the comments list dont exists launch query to get it
        if(comments == null) {
            //get comments and offers to update info layout
            ParseQuery<ParseObject> query = new ParseQuery<>(ParseColumns.ParseClassNames.PostOfferComment.getJsonName());
            // Fetches each comment's attached post with it, so addCommentsAndOffers can check it
            // without another request.
            query.include(ParseColumns.ChatFields.postAttached.getJsonName());
            query.whereEqualTo(ParseColumns.ChatFields.postOffer.getJsonName(), postOffer);

            // Final copies, so the callback can reach the holder and inflater of this bind.
            final FeedViewHolder finalPOIVH = feedVH;
            final LayoutInflater finalInflater = inflater;
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> comments, ParseException e) {
                    // Only the first result to arrive is stored. On an error or an empty result
                    // the field becomes an empty list, so no new query runs and later binds add no
                    // counts.
                    if (PostOfferFeedItem.this.comments == null) {
                        PostOfferFeedItem.this.comments = new ArrayList<>();
                        if (e == null && comments != null && comments.size() > 0) {
                            PostOfferFeedItem.this.comments = comments;
                            // A row recycled for another offer meanwhile is left alone; this one
                            // shows its counts when it is bound again.
                            if (finalPOIVH.offerInfoLayout.getTag() == PostOfferFeedItem.this) {
                                addCommentsAndOffers(finalPOIVH, finalInflater, activity);
                            }
                        }
                    }
                }
            });
        } else {
            //add comments and offers text
            addCommentsAndOffers(feedVH, inflater, activity);
        }

        // Taps on the whole post wrapper open the offer detail.
        LinearLayout postWrapper = (LinearLayout)convertView.findViewById(R.id.llWrapperPostNewOffer);
        postWrapper.setOnClickListener(postDetailListener);

        return convertView;
    }

    /**
     * Adds entries after the items entry, relying on the caller having cleared the layout and set
     * comments to non-null. It adds a separator and the comment count, then counts the comments
     * that have an attached post as offers. For example, 5 comments, 2 of them with a post, add
     * "comments: 5" and "offers: 2", each preceded by a separator. With no comments it adds
     * nothing.
     */
    private void addCommentsAndOffers(FeedViewHolder feedVH, LayoutInflater inflater, Activity activity){
        //add comments if have them
        if(comments.size() != 0) {
            //add comments text
            View commentsLayout = inflater.inflate(R.layout.post_offer_info_layout, null);
            ((TextView)commentsLayout.findViewById(R.id.tvPostInfoText)).setText(activity.getString(R.string.text_comments_on_post, comments.size()));
            ((ImageView)commentsLayout.findViewById(R.id.ivPostInfoImage)).setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_comment));
            feedVH.offerInfoLayout.addView(Utils.createVerticalSeparator(activity));
            feedVH.offerInfoLayout.addView(commentsLayout);

            //count offers
            int offers = 0;
            for (ParseObject comment : comments) {
                if(comment.getParseObject(ParseColumns.ChatFields.postAttached.getJsonName()) != null){
                    offers++;
                }
            }

            //add offers text
            if(offers > 0) {
                View offersLayout = inflater.inflate(R.layout.post_offer_info_layout, null);
                ((TextView)offersLayout.findViewById(R.id.tvPostInfoText)).setText(activity.getString(R.string.text_offers_on_post, offers));
                ((ImageView)offersLayout.findViewById(R.id.ivPostInfoImage)).setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_post));
                feedVH.offerInfoLayout.addView(Utils.createVerticalSeparator(activity));
                feedVH.offerInfoLayout.addView(offersLayout);
            }
        }
    }

    /**
     * Sets the name in the primary colour, then appends R.string.is in black. After that come
     * R.string.exchanging in green, R.string.or in black and R.string.selling in green, as the
     * flags call for. Both flags give name, is, exchanging, or, selling; selling alone gives name,
     * is, selling; neither flag gives name, is.
     */
    private static void applyTitleSpans(TextView titleTV, String userName, boolean selling, boolean exchanging, Activity activity){
        Spannable wordToSpan = new SpannableString(userName);
        wordToSpan.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.colorPrimary)), 0, wordToSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTV.setText(wordToSpan);

        String isText = SEPARATOR.concat(activity.getString(R.string.is));
        wordToSpan = new SpannableString(isText);
        wordToSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, wordToSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTV.append(wordToSpan);

        int greenColor = activity.getResources().getColor(R.color.greenAccent);
        if(exchanging){
            String exchangingText = activity.getString(R.string.exchanging);
            exchangingText = SEPARATOR.concat(exchangingText);
            wordToSpan = new SpannableString(exchangingText);
            wordToSpan.setSpan(new ForegroundColorSpan(greenColor), 0, wordToSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleTV.append(wordToSpan);
        }

        // The "or" fragment is added only between the two verbs, so it needs both flags to be
        // true.
        if(selling){
            if(exchanging) {
                String orText = activity.getString(R.string.or);
                orText = SEPARATOR.concat(orText);
                wordToSpan = new SpannableString(orText);
                wordToSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, wordToSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleTV.append(wordToSpan);
            }

            String sellingText = activity.getString(R.string.selling);
            sellingText = SEPARATOR.concat(sellingText);
            wordToSpan = new SpannableString(sellingText);
            wordToSpan.setSpan(new ForegroundColorSpan(greenColor), 0, wordToSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleTV.append(wordToSpan);
        }
    }
}
