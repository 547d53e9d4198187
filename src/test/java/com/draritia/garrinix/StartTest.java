/*
 * Launches the app through Start.launch as a launcher would, waits for the login layout to show,
 * prints the shown activity and the path of its saved picture, then checks that the splash
 * activity offers both sign-in buttons.
 */
package com.draritia.garrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.draritia.garrinix.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start (README): launch the app as a launcher does, print what shows and save a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    @Test
    public void startShowsTheLoginPanel() throws Exception {
        // Robolectric builds the Application that the manifest names, so this confirms that class
        // is in use.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AutoApplication);
        Activity shown = Start.launch();
        View login = shown.findViewById(R.id.loginLayout);
        // The login layout becomes visible only after work posted back to the main looper, so
        // waitFor keeps running the looper until it does.
        Start.waitFor(() -> login.getVisibility() == View.VISIBLE);
        System.out.println("Showing: " + shown.getClass().getName() + ", picture: " + Start.shot(shown, "start"));

        assertEquals(SplashActivity.class, shown.getClass());
        View google = shown.findViewById(R.id.googleButton);
        View guest = shown.findViewById(R.id.guestButton);
        assertTrue(google.isShown() && google.hasOnClickListeners());
        assertTrue(guest.isShown() && guest.hasOnClickListeners());
    }
}
