/*
 * Robolectric tests of MainActivity's launch. On a fresh install it starts UploadService and
 * offers registration. For a registered device whose update check cannot reach a server, it shows
 * the error, hides the loader and still shows the registered layout with the stored user.
 */
package com.cynedex.solar.planetsolarproject;

import static com.cynedex.solar.planetsolarproject.TestSupport.preferences;
import static com.cynedex.solar.planetsolarproject.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchOfAnUnregisteredDeviceStartsUploadsAndOffersRegistration() {
        // No preferences are stored, so the device counts as unregistered. The upload service
        // starts anyway, and only the unregistered layout is visible.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
        assertEquals(MainActivity.START_UPLOAD_SERVICE_ACTION, service.getAction());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.UnregisteredLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.RegisteredLayout).getVisibility());
    }

    @Test
    public void failedSyncShowsTheErrorAndStillTheRegisteredLayout() throws Exception {
        // No server answers here: the update check fails to connect.
        preferences().edit().putBoolean("registered", true).putString("user_id", "4").putString("user_name", "Team 4").apply();

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The update check finishes in the background, so the test polls until the registered
        // layout is shown.
        waitUntil(() -> activity.findViewById(R.id.RegisteredLayout).getVisibility() == View.VISIBLE);

        // Only the prefix is checked, because the error text after "ERROR: " comes from the failed
        // connection.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to update: ERROR: "));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loaderLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.UnregisteredLayout).getVisibility());
        // Both lines are built from user_name and user_id as stored in the preferences above.
        assertEquals("Hello Team 4!", ((TextView) activity.findViewById(R.id.registeredUser)).getText().toString());
        assertEquals("User Id: 4", ((TextView) activity.findViewById(R.id.registeredUserId)).getText().toString());
    }
}
