/*
 * Runs the app once as a single Robolectric test: when the email property is set, a Parse login
 * with it and the password property comes first, so AppRunner.launch starts as that user.
 */
package com.dalvivex;

import android.app.Activity;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (see README): runs the app from its launcher activity, optionally as a
 * signed-in user (-Demail=... -Dpassword=...), and prints the screen it lands on, its visible
 * texts, and where its screenshot went (-Dscreenshot=..., default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String email = System.getProperty("email");
        if (email != null) {
            // A failed login throws, which ends the run before anything is launched.
            ParseUser.logIn(email, System.getProperty("password"));
        }
        Activity screen = AppRunner.launch();
        String path = System.getProperty("screenshot", "target/screen.png");
        // The screenshot is written before anything is printed, so the printed path is already
        // filled.
        AppRunner.screenshot(screen, path);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : AppRunner.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        System.out.println("Screenshot: " + path);
    }
}
