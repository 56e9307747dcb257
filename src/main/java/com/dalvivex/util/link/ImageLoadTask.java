/*
 * Loads one bitmap from a URL off the UI thread through Utils.downloadBitmap, then sets it on the
 * given ImageView in onPostExecute on the UI thread. The optional listener is attached as soon as
 * the task is built, before any download starts.
 */
package com.dalvivex.util.link;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.dalvivex.util.dialog.Utils;

/**
 * Downloads the image at the given URL and shows it in the ImageView as a bitmap.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    private ImageView imageView;
    // false at every call site; nothing in the code says what it switches.
    private boolean flag;

    public ImageLoadTask(ImageView imageView, boolean flag) {
        this.imageView = imageView;
        this.flag = flag;
    }

    public ImageLoadTask(ImageView imageView, boolean flag, View.OnClickListener listener) {
        this(imageView, flag);
        // The click listener works even while the image is still loading or if the download fails.
        imageView.setOnClickListener(listener);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first argument is used; any further URLs passed to execute are ignored.
        return Utils.downloadBitmap(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // On a failed download the view keeps what it showed before.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
