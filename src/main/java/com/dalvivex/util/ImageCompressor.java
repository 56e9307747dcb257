/*
 * Runs off the main thread. It reads the image bounds, picks a power-of-two sample size, decodes
 * the scaled bitmap and writes it at JPEG quality 80 to a temporary file. Subclasses supply
 * onCompressionFinished, which runs on the main thread with the resulting path. Each instance
 * compresses one source, either a path or a Uri, chosen by the constructor used.
 */
package com.dalvivex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a picture from a file path or a content Uri scaled down to at most MAX_SIDE pixels a
 * side, writes it as a JPEG into the app's cache directory and hands the new file's path to
 * onCompressionFinished, or null when that failed.
 * The result type is Object so that subclasses may override either onPostExecute(Object) or
 * onPostExecute(String); both end in onCompressionFinished.
 */
public abstract class ImageCompressor extends AsyncTask<Void, Void, Object> {

    /**
     * The longest side allowed after sampling; the loop below doubles the sample size until the
     * image fits.
     */
    private static final int MAX_SIDE = 1024;

    private Context context;
    private String filePath;
    private Uri uri;

    public ImageCompressor(Context context, String filePath) {
        this.context = context;
        this.filePath = filePath;
    }

    public ImageCompressor(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only outWidth and outHeight and returns no bitmap.
            options.inJustDecodeBounds = true;
            decode(options);
            options.inSampleSize = 1;
            // For example, a 3000x2000 image tries sample size 1 (3000), then 2 (1500), then 4
            // (750), so it is decoded at about 750x500. An unreadable image reports its sides as
            // -1 and keeps sample size 1.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = decode(options);
            // A failed second decode ends with a null result, which reaches onCompressionFinished
            // as null.
            if (bitmap == null) {
                return null;
            }
            // createTempFile picks a unique name, so repeated compressions do not overwrite each
            // other.
            File file = File.createTempFile("compressed", ".jpg", context.getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        if (uri == null) {
            return BitmapFactory.decodeFile(filePath, options);
        }
        // A new stream is opened on every call, because the bounds pass has already consumed the
        // previous one.
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result casts to String without error, so a failed run still passes through the
        // String overload to onCompressionFinished.
        onPostExecute((String) result);
    }

    protected void onPostExecute(String path) {
        onCompressionFinished(path);
    }

    protected abstract void onCompressionFinished(String path);
}
