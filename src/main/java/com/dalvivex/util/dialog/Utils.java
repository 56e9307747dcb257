/*
 * Static helpers shared by screens: text formatting (word capitalization, bold prefixes, dates,
 * numbers, badge counts), dialog builders, slide animations and small view factories. The largest,
 * createPostStateView, inflates a post row, fills it from a post ParseObject and its author, and
 * wires taps to the profile, link explorer and gallery screens. In that row, link previews and
 * pictures load asynchronously through LinkPreviewTask, ImageLoadTask and Picasso. Its gallery tap
 * runs saveImage, which writes the shown bitmap to a file whose Uri is passed on. downloadBitmap
 * and isBusinessAccount block on network calls.
 */
package com.dalvivex.util.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.facebook.ads.AdView;
import com.dalvivex.R;
import com.dalvivex.data.keys.ParseColumns;
import com.dalvivex.user.UserProfileActivity;
import com.dalvivex.util.activity.GalleryImagesActivity;
import com.dalvivex.util.activity.LinkExplorerActivity;
import com.dalvivex.util.filter.AdPlacement;
import com.dalvivex.util.link.ImageLoadTask;
import com.dalvivex.util.link.LinkPreviewTask;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class Utils {

    private static String separator = " ";
    /**
     * One StyleSpan instance is shared by every string createBoldPrefixText returns.
     */
    private static final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

    /**
     * Lowercases the name, then uppercases the first letter after the start, a whitespace, a
     * period or an apostrophe; other characters such as digits neither capitalize nor reset.
     * Example: "o'NEIL mc.donald" becomes "O'Neil Mc.Donald", while "3rd" becomes "3Rd" because
     * the digit does not set the flag.
     */
    public static String capitalizeWords(String name) {
        String lowerCaseName = name.toLowerCase();
        char[] arr = lowerCaseName.toCharArray();
        boolean capitalizeNext = false;
        for (int i = 0; i < arr.length; i++) {
            // capitalizeNext is true while inside a word; it starts false so the first letter of
            // the string is uppercased.
            if (!capitalizeNext && Character.isLetter(arr[i])) {
                arr[i] = Character.toUpperCase(arr[i]);
                capitalizeNext = true;
            } else if (Character.isWhitespace(arr[i]) || arr[i]=='.' || arr[i]=='\'') {
                capitalizeNext = false;
            }
        }
        return String.valueOf(arr);
    }

    /**
     * Builds and shows the dialog at once, returning it so the caller can dismiss it later; a null
     * listener still lets the button close the dialog.
     */
    public static AlertDialog showTwoButtonDialog(Context ctx, String message, String title,
                                                  String okButtonTitle, String noButtonTitle,
                                                  DialogInterface.OnClickListener okListener,
                                                  DialogInterface.OnClickListener noListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(okButtonTitle, okListener);
        builder.setNegativeButton(noButtonTitle, noListener);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Unlike showTwoButtonDialog, returns the dialog without showing it, so the caller must call
     * show(); isCancellabe decides whether back-press and outside taps close it.
     */
    public static AlertDialog createDialog(Context ctx, String message, String title,
                                                  String okButtonTitle, DialogInterface.OnClickListener okListener, boolean isCancellabe) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(okButtonTitle, okListener);
        builder.setCancelable(isCancellabe);
        return builder.create();
    }

    /**
     * Returns a fresh listener that dismisses whichever dialog its button belongs to, used as the
     * OK action of informational dialogs.
     */
    public static DialogInterface.OnClickListener dismissListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        };
    }

    /**
     * A new SimpleDateFormat is made per call, so callers never share a formatter; output uses the
     * device time zone and a 24-hour clock, so an afternoon time prints as 15:30.
     */
    public static String formatDateTime(Date dateToTransform) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(dateToTransform);
    }

    /**
     * Same as formatDateTime without the time part.
     */
    public static String formatDate(Date dateToTransform) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(dateToTransform);
    }

    /**
     * Inflates with no parent, so layout params from the XML root are not applied and the caller
     * must add the view to a container.
     */
    public static TextView createMediumTextView(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        TextView text = (TextView) inflater.inflate(R.layout.textview_medium_default_style, null);
        return text;
    }

    /**
     * Joins prefix and text with two spaces and bolds only the prefix characters; e.g. prefix
     * "Price" and text "10" give "Price  10" with the span covering [0, 5). A null or empty prefix
     * yields the text alone with no span.
     */
    public static SpannableString createBoldPrefixText(String prefix, String text) {
        SpannableString result = null;
        if (prefix != null && prefix.length() > 0) {
            String finalString = String.format("%s  %s", prefix, text);
            int startSpan = 0;
            int endSpan = prefix.length();
            result = new SpannableString(finalString);
            result.setSpan(boldSpan, startSpan, endSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            result = new SpannableString(text);
        }
        return result;
    }

    /**
     * Blocks on network I/O, so it must run off the UI thread. Returns null when the connection or
     * read throws IOException, and also when BitmapFactory cannot decode the stream.
     */
    public static Bitmap downloadBitmap(String url) {
        InputStream  inputStream;
        Bitmap       bitmap  = null;
        try {
            URL feedUrl = new URL(url);
            URLConnection conn= feedUrl.openConnection();
            conn.connect();
            inputStream = conn.getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            bitmap = BitmapFactory.decodeStream(bufferedInputStream);
            bufferedInputStream.close();
            inputStream.close();
        } catch (IOException e) {
            Log.e("IMAGE", "Error getting bitmap", e);
        }
        return bitmap;
    }

    /**
     * Creates a new PostState row and adds it to the given ViewGroup.
     */
    public static View createPostStateView(final Activity activity, final LayoutInflater inflater, final ViewGroup container,
                                           final ParseObject postState, final ParseObject user, final ParseObject userAccount,
                                           boolean addToTop, boolean shouldVisibleAfterCreation) {
        // The row is inflated with attachToRoot false and added by hand so addToTop can place it
        // at index 0; a row created hidden (GONE) takes no space until the caller makes it
        // visible.
        final View view = inflater.inflate(R.layout.new_item_post_state_layout, container, false);
        if (!shouldVisibleAfterCreation) {
            view.setVisibility(View.GONE);
        }
        if (addToTop) {
            container.addView(view, 0);
        } else {
            container.addView(view);
        }

        // Shared by the name label and the profile picture: opens UserProfileActivity with the
        // author's object id under "usr_id".
        View.OnClickListener gotoDetails = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToUserProfile = new Intent(activity, UserProfileActivity.class);
                goToUserProfile.putExtra("usr_id", user.getObjectId());
                activity.startActivity(goToUserProfile);
            }
        };
        TextView tvName = (TextView) view.findViewById(R.id.tvPostStateUserName);
        tvName.setText(user.getString(ParseColumns.UserFields.name.getJsonName()));
        tvName.setClickable(true);
        tvName.setOnClickListener(gotoDetails);

        TextView tvDate = (TextView) view.findViewById(R.id.tvPostStatePostDate);
        // Uses the post's server creation time, formatted in the device time zone.
        tvDate.setText(formatDateTime(postState.getCreatedAt()));

        final TextView tvBody = (TextView) view.findViewById(R.id.tvPostStateTitle);
        tvBody.setText(postState.getString(ParseColumns.PostNewFields.content.getJsonName()));
        ImageView imvSelect = (ImageView) view.findViewById(R.id.ivPostStateSelectText);
        // The icon only shows a dismissable hint dialog; createDialog returns it unshown, hence
        // the show() call.
        imvSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.createDialog(activity, activity.getString(R.string.msg_text_selectable), activity.getString(R.string.title_text_selectable), activity.getString(R.string.ok), Utils.dismissListener(), true).show();
            }
        });

        ImageView imvProfile = (ImageView) view.findViewById(R.id.imvPostStateUserPic);
        imvProfile.setOnClickListener(gotoDetails);
        // A user who saved the profile without a picture has no thumbnail; the default stays.
        if (user.getParseFile(ParseColumns.UserFields.profilePicThumb.getJsonName()) != null) {
            new ImageLoadTask(imvProfile, false).execute(user.getParseFile(ParseColumns.UserFields.profilePicThumb.getJsonName()).getUrl());
        }
        // Rows with an attached URL get a preview filled in asynchronously; rows without one hide
        // the preview block entirely.
        if (!TextUtils.isEmpty(postState.getString(ParseColumns.PostNewFields.urlAttached.getJsonName()))) {
            final String url = postState.getString(ParseColumns.PostNewFields.urlAttached.getJsonName());
            LinkPreviewTask task = new LinkPreviewTask(url);
            // Fills the preview block once the task reports a page preview; the picture is loaded
            // only when the preview has a non-empty image URL, otherwise the layout's default
            // image stays.
            task.setPreviewCallback(new LinkPreviewTask.PreviewCallback() {
                @Override
                public void onPreview(LinkPreviewTask.PagePreview preview) {
                    View incResumeLayout = view.findViewById(R.id.incResumeLink);
                    ImageView imvResume = (ImageView) incResumeLayout.findViewById(R.id.imvLinkResumePic);
                    TextView tvTitle = (TextView) incResumeLayout.findViewById(R.id.tvLinkResumeTitle);
                    TextView tvUrl = (TextView) incResumeLayout.findViewById(R.id.tvLinkResumeURL);
                    ImageButton ibDelete = (ImageButton) incResumeLayout.findViewById(R.id.ibDeleteResumeLink);
                    if (preview.getImageUrl() != null && !preview.getImageUrl().isEmpty()) {
                        imvResume.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        Picasso.with(activity).load(preview.getImageUrl()).into(imvResume);
                    }
                    tvTitle.setText(preview.getTitle());
                    tvUrl.setText(url);
                    // Rows are read-only, so the preview's delete button is hidden.
                    ibDelete.setVisibility(View.GONE);
                    // Tapping the preview opens the URL in LinkExplorerActivity with ads enabled
                    // through "extra_show_ads".
                    incResumeLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent explorerIntent = new Intent(activity, LinkExplorerActivity.class);
                            explorerIntent.putExtra("url", postState.getString(ParseColumns.PostNewFields.urlAttached.getJsonName()));
                            explorerIntent.putExtra("extra_show_ads", true);
                            activity.startActivity(explorerIntent);
                        }
                    });
                }
            });
            task.execute();
        } else {
            View incResumeLayout = view.findViewById(R.id.incResumeLink);
            incResumeLayout.setVisibility(View.GONE);
        }

        //Post Image
        final ImageView imvImage = (ImageView) view.findViewById(R.id.ivPostStateImg);
        ParseFile imagePost = postState.getParseFile(ParseColumns.PostNewFields.imageAttached.getJsonName());
        if (imagePost != null) {
            // Opening the gallery first writes the displayed bitmap to a file through saveImage
            // and passes its Uri as a one-element "arr_imgs" array; if saving returns null, the
            // tap does nothing.
            final View.OnClickListener openImageListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri imageSaved = Utils.saveImage(activity, imvImage);
                    if (imageSaved != null) {
                        String[] arrUri = new String[]{imageSaved.toString()};
                        Intent galleryIntent = new Intent(activity, GalleryImagesActivity.class);
                        galleryIntent.putExtra("arr_imgs", arrUri);
                        activity.startActivity(galleryIntent);
                    }
                }
            };
            imvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The open listener is attached only after Picasso reports success, so taps before the
            // load finishes or after a failed load do nothing.
            Picasso.with(activity).load(imagePost.getUrl()).into(imvImage, new Callback() {
                @Override
                public void onSuccess() {
                    imvImage.setOnClickListener(openImageListener);
                }

                @Override
                public void onError() {

                }
            });
        } else {
            // Posts without an attached image hide the image view.
            imvImage.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Puts the id as given into a fixed web address for the post page.
     */
    public static String postUrl(String id) {
        return String.format("http://trading-site.example/web/PostOffer/%s", id);
    }

    /**
     * Translation is a fraction of the parent's width: here from 1.0 (one full parent width to the
     * right) to 0, its final place. All four slide helpers run 500 ms with an accelerating curve
     * and differ only in start and end fractions.
     */
    public static Animation slideInFromRight() {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        anim.setDuration(500);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    /**
     * From 0 to -1.0: the view leaves toward the left.
     */
    public static Animation slideOutToLeft() {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        anim.setDuration(500);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    /**
     * From -1.0 to 0: the view enters from the left.
     */
    public static Animation slideInFromLeft() {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        anim.setDuration(500);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    /**
     * From 0 to 1.0: the view leaves toward the right.
     */
    public static Animation slideOutToRight() {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        anim.setDuration(500);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    /**
     * Whole seconds from dateMin to dateMax, truncated toward zero (2,500 ms gives 2, -2,500 ms
     * gives -2), and negative when dateMax is earlier. intValue keeps the low 32 bits, so spans
     * beyond about 68 years wrap.
     */
    public static int secondsBetween(Date dateMin, Date dateMax) {
        long diff = dateMax.getTime() - dateMin.getTime();
        return Long.valueOf(diff / 1000).intValue();
    }

    /**
     * Expects the ImageView to hold a BitmapDrawable; the cast throws otherwise. Every call writes
     * the same IMG_GALLERY.jpg in a subfolder of the app's external files directory, overwriting
     * the previous image, and returns its file Uri, or null when the file cannot be opened or
     * written.
     */
    public static Uri saveImage(Activity activity, ImageView img) {
        Uri uri = null;         //Save locally
        img.buildDrawingCache();
        Bitmap bm = ((BitmapDrawable) img.getDrawable()).getBitmap();
        OutputStream fOut = null;
        try {
            File root = new File(activity.getExternalFilesDir(null) + File.separator + "folder_name" + File.separator);
            root.mkdirs();
            File localImage = new File(root, "IMG_GALLERY.jpg");
            uri = Uri.fromFile(localImage);
            fOut = new FileOutputStream(localImage);
        } catch (Exception e) {
            Toast.makeText(activity, "Error occured. Please try again later.", Toast.LENGTH_SHORT).show();
            // Nothing was written, so there is no image to open.
            return null;
        }
        try {
            // Quality 100 keeps the most JPEG detail; a write or close failure clears uri so
            // callers get null instead of a file that may be incomplete.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            uri = null;
        }
        return uri;
    }

    /**
     * Uses '.' for thousands and ',' for decimals whatever the device locale; e.g. 1234567 gives
     * "1.234.567". A long has no fraction, so the decimal part never appears.
     */
    public static String formatNumber(long value) {
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');
        DecimalFormat dec = new DecimalFormat("###,###.##", symbols);
        return dec.format(value);
    }

    /**
     * Builds a thin grey bar sized from dimension resources; its LinearLayout.LayoutParams suit a
     * LinearLayout parent, and both side margins use the left-margin dimension.
     */
    public static View createVerticalSeparator(Activity act) {
        View separator = new View(act);
        ViewGroup.MarginLayoutParams params =  new LinearLayout.LayoutParams((int) act.getResources().getDimension(R.dimen.vertical_separator_width), (int) act.getResources().getDimension(R.dimen.vertical_separator_height));
        params.setMargins((int) act.getResources().getDimension(R.dimen.vertical_separator_margin_left), 0, (int) act.getResources().getDimension(R.dimen.vertical_separator_margin_left), 0);
        separator.setLayoutParams(params);
        separator.setBackgroundColor(act.getResources().getColor(R.color.greyBackground));
        return separator;
    }

    /**
     * Matches entries by case-insensitive comparison of their toString; returns 0 when nothing
     * matches, so a miss looks the same as a match at the first position, and a null item always
     * misses.
     */
    public static int findSpinnerPosition(Spinner spinner, String item) {
        for (int i=0; i<spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(item)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Duplicates are decided by ParseObject's equals and hashCode; the result follows HashSet
     * iteration order, not the input order.
     */
    public static List<ParseObject> removeDuplicates(List<ParseObject> listWithDuplicates) {
        Set<ParseObject> listToSet = new HashSet<>();
        listToSet.addAll(listWithDuplicates);
        List<ParseObject> listwithoutDuplicates = new ArrayList<>();
        listwithoutDuplicates.addAll(listToSet);
        return listwithoutDuplicates;
    }

    /**
     * Runs a blocking query for the user's UserAccount rows, newest first, and compares the newest
     * row's account category object id with a fixed id. With no rows it returns false; a query
     * failure surfaces as ParseException.
     */
    public static boolean isBusinessAccount(ParseUser user) throws ParseException {
        ParseQuery<ParseObject> query = new ParseQuery<>(ParseColumns.ParseClassNames.UserAccount.getJsonName());
        query.whereEqualTo(ParseColumns.UserAccountFields.user.getJsonName(), user);
        query.orderByDescending(ParseColumns.BaseObjectFields.createdAt.getJsonName());
        List<ParseObject> objects = query.find();
        if ( objects != null && !objects.isEmpty()){
            return objects.get(0).getParseObject(ParseColumns.UserAccountFields.accountCategory.getJsonName()).getObjectId().equals("HWQ3PBEpc2") ;
        }
        return false;
    }

    /**
     * Only constructs the banner from the START_FEED_BANNER placement id and size; no ad load is
     * started here.
     */
    public static AdView createStartFeedBanner(Activity act) {
        AdView adView = new AdView(act, AdPlacement.START_FEED_BANNER.getAdId(), AdPlacement.START_FEED_BANNER.getAdSize());
        return adView;
    }


    /**
     * Badge text: values below 10 get a space on each side (7 gives " 7 "), and anything from 10
     * up shows "9+".
     */
    public static String formatCount(int countNotifications) {
        if(countNotifications < 10) {
            return " " + (countNotifications) + " ";
        }else{
            return "9+";
        }
    }
}
