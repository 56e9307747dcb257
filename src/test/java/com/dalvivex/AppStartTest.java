/*
 * Checks the first launch with nobody signed in. After signing out, launch() must land on
 * AutActivity with the email, password, login and register views laid out and on screen, and a
 * screenshot is written to target/app-start.png.
 */
package com.dalvivex;

import android.app.Activity;
import android.view.View;

import com.dalvivex.autentication.AutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void freshInstallLandsOnSignInWithItsFields() throws Exception {
        Backend.signOut(); // a fresh install has no user, whatever earlier tests left signed in
        Activity screen = AppRunner.launch();

        assertEquals(AutActivity.class, screen.getClass());
        for (int id : new int[]{R.id.etEmail, R.id.etPassword, R.id.btnLogin, R.id.btnRegister}) {
            View field = screen.findViewById(id);
            // Each view must be shown and have a real size, not just exist in the layout.
            assertTrue(field.isShown() && field.getWidth() > 0 && field.getHeight() > 0);
        }
        File png = new File("target/app-start.png");
        AppRunner.screenshot(screen, png.getPath());
        // The native graphics mode makes drawing produce real pixels, so the PNG must have
        // content.
        assertTrue(png.length() > 0);
    }
}
