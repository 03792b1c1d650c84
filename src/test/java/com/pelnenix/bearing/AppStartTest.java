/*
 * Robolectric test that starts the app as its manifest declares it. It finds the launcher activity
 * through the package's launch intent, builds it through setup and checks that the application is
 * an ApplicationDelegate and the activity a ManagedPermissionActivity. It then queries the game
 * and retry providers through the content resolver, which only returns cursors if both are
 * registered, and prints their row counts.
 */
package com.pelnenix.bearing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpRetryContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start in its host: `mvn test -Dtest=AppStartTest`. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsTheLauncherActivityAndTheProviders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so the test follows whichever activity is
        // declared as launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Loading the class by name keeps the test free of a fixed activity class; setup takes the
        // activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(context instanceof ApplicationDelegate);
        assertTrue(activity instanceof ManagedPermissionActivity);

        ContentResolver resolver = context.getContentResolver();
        // Both cursors are closed by the try block, also when an assertion fails.
        try (Cursor players = resolver.query(GameContentProvider.getUri("player"), null, null, null, null);
             Cursor retries = resolver.query(HttpRetryContentProvider.getUri("event").build(), null, null, null, null)) {
            // A null cursor would mean the resolver found no provider for that URI.
            assertNotNull(players);
            assertNotNull(retries);
            System.out.println("Started " + context.getClass().getSimpleName() + " and "
                    + activity.getClass().getSimpleName() + "; the game provider holds " + players.getCount()
                    + " players, the retry provider " + retries.getCount() + " requests");
        }
    }
}
