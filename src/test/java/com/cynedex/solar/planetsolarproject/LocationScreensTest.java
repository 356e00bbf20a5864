/*
 * Robolectric tests for the group list, the location list and the location details screen, run
 * against groups and locations stored before each test. They cover the camera capture and resize
 * flow, including recreation of the screen while the camera is open. They also cover photo zoom,
 * the call button under the CALL_PHONE permission, and the two-dialog completion that queues
 * uploads and starts UploadService. openLocation stores a chosen number of photos for location
 * 101, opens its details and waits until the photo grid is ready.
 */
package com.cynedex.solar.planetsolarproject;

import static com.cynedex.solar.planetsolarproject.TestSupport.storePhoto;
import static com.cynedex.solar.planetsolarproject.TestSupport.storeSites;
import static com.cynedex.solar.planetsolarproject.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class LocationScreensTest {

    Database database;

    @Before
    public void storeGroupsAndLocations() {
        database = storeSites();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Expects the view's background to be a plain ColorDrawable. Any other background type fails
     * the test with a ClassCastException.
     */
    private static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Resolves a colour resource, so the tests compare against the app's own colour values and not
     * hard-coded numbers.
     */
    private static int colourOf(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    /**
     * Stores the given number of 640×480 photos for location 101, then opens its details screen
     * with the id passed as the string "101". It polls until gridView is assigned, so callers can
     * count photos at once.
     */
    private LocationActivity openLocation(int photos) throws Exception {
        for (int i = 0; i < photos; i++) {
            storePhoto(database, 101);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class)
                .putExtra("EXTRA_LOCATION_ID", "101");
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        waitUntil(() -> activity.gridView != null);
        return activity;
    }

    @Test
    public void groupsListShowsStoredGroupsAndOpensTheTappedGroup() throws Exception {
        GroupsList activity = Robolectric.setupActivity(GroupsList.class);
        ListView list = activity.findViewById(R.id.ListView);
        waitUntil(() -> list.getAdapter() != null);

        // The two groups come from storeSites. Position 1 is group 2, whose row shows its id, its
        // name and ACTIVE.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("2", text(row, R.id.group_id));
        assertEquals("Riverside Batch 2", text(row, R.id.group_name));
        assertEquals("ACTIVE", text(row, R.id.status));

        // The tap must start LocationList and pass the group id as the string "2" in
        // EXTRA_GROUP_ID.
        list.performItemClick(row, 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationList.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("EXTRA_GROUP_ID"));
    }

    @Test
    public void locationListShowsTheGroupsLocationsColouredByStatus() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationList.class).putExtra("EXTRA_GROUP_ID", "1");
        LocationList activity = Robolectric.buildActivity(LocationList.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.ListView);
        waitUntil(() -> list.getAdapter() != null);

        // Group 1 holds location 101 (ASSIGNED) and location 102 (UPLOADED), listed in that order.
        assertEquals(2, list.getAdapter().getCount());
        View assigned = list.getAdapter().getView(0, null, list);
        View uploaded = list.getAdapter().getView(1, null, list);
        assertEquals("101", text(assigned, R.id.locationId));
        assertEquals("ASSIGNED", text(assigned, R.id.status));
        assertEquals("Hillside HO", text(assigned, R.id.ho));
        assertEquals("Ashford BO", text(assigned, R.id.bo));
        assertEquals("Asha Rao", text(assigned, R.id.bpmName));
        assertEquals("9800000101", text(assigned, R.id.bpmNumber));
        // The row colour follows the status: ASSIGNED rows are light grey and UPLOADED rows are
        // green.
        assertEquals(colourOf(R.color.materialLightGrey), colour(assigned));
        assertEquals(colourOf(R.color.materialGreen), colour(uploaded));

        // Tapping the second row opens LocationActivity for location 102.
        list.performItemClick(uploaded, 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("102", next.getStringExtra("EXTRA_LOCATION_ID"));
    }

    @Test
    public void locationDetailsShowFieldsPhotosAndButtonsByStatus() throws Exception {
        LocationActivity activity = openLocation(2);

        assertEquals("101", text(activity.getWindow().getDecorView(), R.id.locationId));
        assertEquals("ASSIGNED", text(activity.getWindow().getDecorView(), R.id.status));
        assertEquals("Ashford BO", text(activity.getWindow().getDecorView(), R.id.bo));
        assertEquals("9800000101", text(activity.getWindow().getDecorView(), R.id.bpmNumber));
        assertEquals(colourOf(R.color.materialLightGrey), colour(activity.findViewById(R.id.locationDetailsLayout)));
        // Two stored photos give two grid cells. At this count an ASSIGNED location shows the
        // camera button but not the upload button.
        assertEquals(2, ((GridView) activity.findViewById(R.id.gridView)).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.uploadButton).getVisibility());
    }

    @Test
    public void takenPhotoIsResizedStoredAndShownAndTheFifthOffersCompletion() throws Exception {
        // Four photos are stored first, so the capture below is the fifth. The ResolveInfo makes
        // the package manager report a camera app for ACTION_IMAGE_CAPTURE.
        LocationActivity activity = openLocation(4);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        activity.findViewById(R.id.cameraButton).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera is told to write to a content URI for location 101, named after the pending
        // photo held in imageDetails.
        assertEquals("content://com.cynedex.solar.planetsolarproject/pictures/101/" + activity.imageDetails.image_name,
                capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());

        File photo = activity.imageDetails.image_path;
        // Writes a 2400×1800 JPEG where the camera would put it, then delivers RESULT_OK as the
        // camera app would.
        TestSupport.writeJpeg(photo, 2400, 1800);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        // The saved file has been rescaled to 1920 pixels wide; only the width is checked. The
        // photo count is now 4 + 1 = 5, in both the grid and the database, and the upload button
        // appears.
        assertEquals(1920, ImageIO.read(photo).getWidth());
        assertEquals(5, ((GridView) activity.findViewById(R.id.gridView)).getCount());
        assertEquals(5, database.getImageData(101, activity).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.uploadButton).getVisibility());

        // The screen is recreated while the camera is open, as after a rotation.
        activity.findViewById(R.id.cameraButton).performClick();
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        TestSupport.writeJpeg(activity.imageDetails.image_path, 2400, 1800);
        Bundle state = new Bundle();
        // Captures what the activity saves about the pending capture, so the recreated screen can
        // finish it.
        new Instrumentation().callActivityOnSaveInstanceState(activity, state);
        // As on a device, the result arrives before the screen resumes.
        ActivityController<LocationActivity> controller = Robolectric.buildActivity(LocationActivity.class, activity.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state);
        // The recreated screen gets the capture result before resume. Only the saved state tells
        // it which photo was pending.
        LocationActivity recreated = controller.get();
        shadowOf(recreated).receiveResult(capture, Activity.RESULT_OK, null);
        controller.resume();
        // The recreated screen fills its grid after resume, so the test polls for 5 + 1 = 6
        // photos.
        waitUntil(() -> recreated.gridView != null && recreated.gridView.getCount() == 6);
        assertEquals(6, database.getImageData(101, activity).size());
    }

    @Test
    public void tappedPhotoOpensZoomShowingIt() throws Exception {
        LocationActivity activity = openLocation(1);
        GridView grid = activity.findViewById(R.id.gridView);

        // Taps the first photo; no view is needed for the click.
        grid.performItemClick(null, 0, 0);
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageZoom.class.getName(), zoom.getComponent().getClassName());
        // The zoom screen receives the absolute file path of the tapped photo.
        assertEquals(activity.imageList.get(0).image_path.getAbsolutePath(), zoom.getStringExtra("EXTRA_IMAGE_PATH"));

        ImageZoom zoomed = Robolectric.buildActivity(ImageZoom.class, zoom).setup().get();
        BitmapDrawable shown = (BitmapDrawable) ((android.widget.ImageView) zoomed.findViewById(R.id.zoomImage)).getDrawable();
        // The zoom screen decodes the stored 640×480 photo at its full width.
        assertEquals(640, shown.getBitmap().getWidth());
    }

    @Test
    public void callGoesToTheBpmOnlyWithCallPermission() throws Exception {
        LocationActivity activity = openLocation(0);

        // With CALL_PHONE denied, tapping the number starts nothing. Once granted, the tap dials
        // the stored number of location 101 directly with ACTION_CALL.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.bpmNumber).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.bpmNumber).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9800000101", call.getDataString());
    }

    @Test
    public void twoConfirmationsCompleteTheLocationAndStartTheUpload() throws Exception {
        // Five photos are stored, so the upload button is shown.
        LocationActivity activity = openLocation(5);

        activity.findViewById(R.id.uploadButton).performClick();
        // Completion needs two confirmations: first a dialog answered "Yes", then one answered
        // "Ok". Idling the main looper after each click lets the next dialog appear.
        for (String answer : new String[]{"Yes", "Ok"}) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(answer, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The completion work finishes later, so the test polls until the camera button is hidden.
        waitUntil(() -> activity.findViewById(R.id.cameraButton).getVisibility() == View.GONE);

        // Completing the location sets COMPLETED and queues one installation upload plus one image
        // upload per photo, 5 in all. It then starts UploadService with the start action and turns
        // the details orange.
        assertEquals("COMPLETED", database.getLocationData(101).status);
        assertEquals(1, (int) database.getInstallationUploadCount());
        assertEquals(5, (int) database.getImageUploadCount());
        Intent upload = shadowOf(activity).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals(MainActivity.START_UPLOAD_SERVICE_ACTION, upload.getAction());
        assertEquals(View.GONE, activity.findViewById(R.id.uploadButton).getVisibility());
        assertEquals(colourOf(R.color.materialOrange), colour(activity.findViewById(R.id.locationDetailsLayout)));
    }
}
