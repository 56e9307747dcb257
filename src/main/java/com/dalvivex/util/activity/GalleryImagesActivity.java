/*
 * Builds a vertical gallery at runtime: one ImageView per string in the "arr_imgs" extra is
 * appended to the llGalleryImages layout, and Picasso fills each view asynchronously without using
 * its memory cache.
 */
package com.dalvivex.util.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvivex.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

/**
 * Shows the images of the "arr_imgs" extra, full width, one under the other. Entries are http(s)
 * URLs or file:// URIs.
 */
public class GalleryImagesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_images);

        LinearLayout imagesLayout = (LinearLayout) findViewById(R.id.llGalleryImages);
        // The views are added in array order, so the first entry is shown at the top.
        for (String image : getIntent().getStringArrayExtra("arr_imgs")) {
            ImageView imageView = new ImageView(this);
            // With full width and WRAP_CONTENT height, adjusting the bounds keeps each picture's
            // aspect ratio, so a 400x200 image on a 1080-pixel-wide screen gets about 540 pixels
            // of height.
            imageView.setAdjustViewBounds(true);
            imagesLayout.addView(imageView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Picasso loads both URLs and file:// URIs. Utils.saveImage rewrites one fixed file
            // for every image, so the memory cache would show the previous picture for its URI.
            Picasso.with(this).load(image).memoryPolicy(MemoryPolicy.NO_CACHE).into(imageView);
        }
    }
}
