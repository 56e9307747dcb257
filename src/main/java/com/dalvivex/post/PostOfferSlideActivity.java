/*
 * Shows the strings of R.array.post_offer_slides one at a time in a single text view. currentSlide
 * indexes the array, and showSlide draws the current string and labels the button. Each click
 * either advances and redraws, or, on the last slide, records the flag on the current user and
 * closes the screen.
 */
package com.dalvivex.post;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvivex.R;
import com.dalvivex.data.keys.ParseColumns.UserFields;
import com.parse.ParseUser;

/**
 * Tutorial shown over PostOfferActivity until the user has gone through it once. The button steps
 * through the slides; on the last one it marks the tutorial as seen and goes back to the offer
 * screen.
 */
public class PostOfferSlideActivity extends AppCompatActivity {

    private String[] slides;
    /**
     * Starts at 0, so the call at the end of onCreate shows the first slide.
     */
    private int currentSlide;
    private TextView slideText;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_offer_slide);
        setTitle(getString(R.string.post_item_btn));

        slides = getResources().getStringArray(R.array.post_offer_slides);
        slideText = (TextView) findViewById(R.id.tvPostOfferSlide);
        nextButton = (Button) findViewById(R.id.btnPostOfferSlideNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three slides, taps move from 0 to 1 and from 1 to 2, and the tap on slide 2
                // finishes. If the array has only one slide, the first tap finishes.
                if (currentSlide < slides.length - 1) {
                    currentSlide++;
                    showSlide();
                } else {
                    finishTutorial();
                }
            }
        });
        showSlide();
    }

    private void showSlide() {
        slideText.setText(slides[currentSlide]);
        // The button reads continue on every slide except the last, where it reads ok.
        nextButton.setText(currentSlide < slides.length - 1 ? R.string.continue_text : R.string.ok);
    }

    /**
     * Leaving with Back does not set the flag, so the tutorial opens again next time.
     */
    private void finishTutorial() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        currentUser.put(UserFields.postOfferTutorialSeen.getJsonName(), true);
        // finish does not wait for the save, and the save's result is not checked.
        currentUser.saveInBackground();
        finish();
    }
}
