package com.cynedex.solar.planetsolarproject;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Screen for one location. It shows the location's details, takes photos for it and lets it be
 * marked completed. DataLoader fills locationDetails, imageList and gridView off the UI thread, so
 * these stay null or empty until it finishes.
 */
public class LocationActivity extends AppCompatActivity {

    // Activity Request Codes
    final static int REQUEST_TAKE_PHOTO = 3001;
    /**
     * Only REQUEST_TAKE_PHOTO is handled in onActivityResult. The zoom screen is opened with plain
     * startActivity, so no result ever arrives under REQUEST_ZOOM_PHOTO.
     */
    final static int REQUEST_ZOOM_PHOTO = 3002;

    LocationDetails locationDetails;
    ArrayList<ImageDetails> imageList = new ArrayList<ImageDetails>();
    /**
     * This is the photo being captured. onClickPhoto sets it before launching the camera, and
     * onActivityResult reads it back when the camera returns.
     */
    ImageDetails imageDetails;
    /**
     * Name of the photo being captured when the screen was recreated, kept until the camera
     * returns.
     */
    String imageName;
    Integer location_id;
    Database database;
    GridView gridView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        // Set the App Toolbar
        Toolbar myToolbar = findViewById(R.id.AppBar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // LocationList sends the id as a string. Integer.valueOf throws NumberFormatException if
        // the extra is missing or not numeric.
        location_id = Integer.valueOf(intent.getStringExtra("EXTRA_LOCATION_ID"));

        // The camera may return to a recreated screen, before DataLoader has run.
        if (savedInstanceState != null) {
            imageName = savedInstanceState.getString("EXTRA_IMAGE_NAME");
        }
        database = new Database(this);

        // Execute the data loader
        new DataLoader(this).execute();

    }


    /**
     * Keeps the name of the photo being captured, for a screen recreated while the camera is open.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (imageDetails != null) {
            outState.putString("EXTRA_IMAGE_NAME", imageDetails.image_name);
        }
    }


    /**
     * Sets the location layout with location details.
     *
     * @param locationDetails LocationDetails object from where all the details are fetched and set.
     */
    private void setLocationLayout(LocationDetails locationDetails) {
        // This stays null until DataLoader has read the database, so earlier calls change nothing.
        if(locationDetails!=null) {

            TextView view_location_id = findViewById(R.id.locationId);
            view_location_id.setText(String.valueOf(locationDetails.location_id));

            TextView view_status = findViewById(R.id.status);
            view_status.setText(locationDetails.status);

            TextView view_bo = findViewById(R.id.bo);
            view_bo.setText(locationDetails.bo);

            TextView view_ho = findViewById(R.id.ho);
            view_ho.setText(locationDetails.ho);

            TextView view_bpm_name = findViewById(R.id.bpmName);
            view_bpm_name.setText(locationDetails.bpm_name);

            TextView view_bpm_number = findViewById(R.id.bpmNumber);
            view_bpm_number.setText(locationDetails.bpm_number);

            GridView gridView = findViewById(R.id.gridView);

            // Change background color and buttons according to status
            View locationDetailsLayout = findViewById(R.id.locationDetailsLayout);
            View uploadButton = findViewById(R.id.uploadButton);
            View cameraButton = findViewById(R.id.cameraButton);

            // The upload button shows only for ASSIGNED locations with at least five photos in the
            // grid. Any other status also hides the camera, so no more photos can be taken. The
            // local gridView has no adapter before DataLoader's onPostExecute, so the count is 0
            // until then.
            if(locationDetails.status.equals("ASSIGNED")) {
                if(gridView.getCount()<5) {
                    uploadButton.setVisibility(View.GONE);
                } else {
                    uploadButton.setVisibility(View.VISIBLE);
                }
            } else {
                uploadButton.setVisibility(View.GONE);
                cameraButton.setVisibility(View.GONE);
            }

            // A status not listed here keeps the layout's existing background.
            if(locationDetails.status.equals("ASSIGNED")) {
                locationDetailsLayout.setBackgroundColor(getResources().getColor(R.color.materialLightGrey));
            } else if(locationDetails.status.equals("COMPLETED")) {
                locationDetailsLayout.setBackgroundColor(getResources().getColor(R.color.materialOrange));
            } else if(locationDetails.status.equals("UPLOADED")) {
                locationDetailsLayout.setBackgroundColor(getResources().getColor(R.color.materialGreen));
            } else if(locationDetails.status.equals("INSTALLED")) {
                locationDetailsLayout.setBackgroundColor(getResources().getColor(R.color.materialBlue));
            } else if(locationDetails.status.equals("DAMAGED")) {
                locationDetailsLayout.setBackgroundColor(getResources().getColor(R.color.materialPurple));
            }

        }
    }


    /**
     * Make a phone call.
     *
     * @param view View to which this will be hooked.
     */
    public void onClickPhoneCall(View view) {
        // If CALL_PHONE has not been granted, the click does nothing; no permission is requested
        // here.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:"+locationDetails.bpm_number));
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivity(callIntent);
    }


    /**
     * Start a camera intent.
     *
     * @param view Button to which this will be hooked.
     */
    public void onClickPhoto(View view) {

        // Launch capture the Image if device has a Camera
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app can capture images, and the click is then
        // ignored without a message.
        if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {

            // Generate and set media file name
            imageDetails = new ImageDetails(location_id, this);

            // Exit with Error Message if Unable to create File
            if(imageDetails.image_path==null) {
                Toast.makeText(this, "File Creation Error", Toast.LENGTH_SHORT).show();
            } else {
                // The authority must match a FileProvider declared for this app, or getUriForFile
                // throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(this, "com.cynedex.solar.planetsolarproject", imageDetails.image_path);
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The camera writes the full image to image_path via EXTRA_OUTPUT. The result is
                // then handled from imageDetails rather than from the returned Intent.
                startActivityForResult(takePhotoIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }


    /**
     * Processes the results obtained from other activities called from this activity.
     *
     * @param requestCode The request code with which other activity was launched.
     * @param resultCode The result code which the called activity uses to send the results.
     * @param data The data sent by the called activity once it terminates.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture adds no database row and no grid entry.
        if (resultCode == RESULT_OK) {
            switch (requestCode){
                case REQUEST_TAKE_PHOTO:

                    // On a recreated screen the photo comes back from its saved name.
                    if (imageDetails == null) {
                        imageDetails = new ImageDetails(imageName, location_id, ImageDetails.NOT_UPLOADED, this);
                    }

                    // Resize the image
                    imageDetails.UpdateImage(1920);

                    // Save the Image File
                    if(saveCompressedBitmap(imageDetails.image, imageDetails.image_path, 75)) {

                        // Update image data and status
                        database.insertImageData(imageDetails);
                        // A recreated screen may still be loading; loading again shows this photo.
                        if (gridView == null) {
                            new DataLoader(this).execute();
                            break;
                        }
                        // imageList is the list behind the grid adapter, so adding here and
                        // notifying the adapter shows the new thumbnail and updates the grid's
                        // count. Rerunning setLocationLayout lets the upload button appear once
                        // five photos exist.
                        imageList.add(imageDetails);
                        ((ImageAdapter) gridView.getAdapter()).notifyDataSetChanged();
                        setLocationLayout(locationDetails);
                    }

                    break;

            }
        }
    }


    /**
     * Handles physical back button clicks.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Resize a Bitmap to the required maximum permissible size.
     *
     * @param image The Image whose size needs to be reduced.
     * @param maxSize The maximum permissible size.
     * @return The resized Bitmap object.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Scales so the longer side equals maxSize and keeps the aspect ratio. For example,
        // 4000x3000 with maxSize 1920 gives a ratio of 1.333 and a result of 1920x1440, while
        // 3000x4000 gives 1440x1920. A square image takes the else branch and becomes maxSize by
        // maxSize. Images already within maxSize are returned unchanged.
        if(width > maxSize || height > maxSize) {
            float bitmapRatio = (float)width/(float)height;
            if (bitmapRatio > 1) {
                width = maxSize;
                height = Math.round(width / bitmapRatio);
            } else {
                height = maxSize;
                width = Math.round(height * bitmapRatio);
            }
            image = Bitmap.createScaledBitmap(image, width, height, true);
        }
        return image;
    }


    /**
     * Save the Bitmap to the desired location at the desired compression.
     *
     * @param image The image to be saved.
     * @param pathName The path where the image needs to be saved.
     * @param quality The quality in which the image needs to be saved.
     * @return Success or Failure of the operation.
     */
    public boolean saveCompressedBitmap(Bitmap image, File pathName, int quality) {
        boolean success = false;
        // Returns false when the file cannot be opened or written; that case also shows a toast.
        try {
            FileOutputStream out = new FileOutputStream(pathName);
            image.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.close();
            success = true;
        } catch(IOException e) {
            Toast.makeText(this, "Unable to Save File", Toast.LENGTH_SHORT).show();
        }
        return success;
    }


    /**
     * Mark this site as complete and update all related data.
     *
     * @param view View to which this will be hooked.
     */
    public void onClickComplete(View view) {

        // Confirm Upload
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // There are two confirmations in turn. Only Ok on the second dialog starts
        // completeLocation; both negative buttons just dismiss.
        builder.setTitle("Location completed?");
        builder.setMessage("Please confirm that this site has been completed and all photos have been properly taken.\n\nMAKE SURE REPORTS ARE CLEAR.");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Confirm Upload
                AlertDialog.Builder builder = new AlertDialog.Builder(LocationActivity.this);
                builder.setTitle("Confirm?");
                builder.setMessage("This will mark this site as completed and upload the photos.\n\nNO MORE PHOTOS CAN BE ADDED.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // After this the status is COMPLETED, and this screen offers no way back.
                        new completeLocation().execute();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No Action on Cancel
                    }
                });

                // Show the Confirmation Dialog Box
                AlertDialog confirmDialog = builder.create();
                confirmDialog.show();

            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // No Action on Cancel
            }
        });

        // Show the Confirmation Dialog Box
        AlertDialog dialog = builder.create();
        dialog.show();

    }


    /**
     * Class to execute a background task which marks a site as complete and updates all related data.
     */
    class completeLocation extends AsyncTask<Void, Void, Void> {
        /**
         * The upload service is started only after all three database writes have returned.
         */
        @Override
        protected Void doInBackground(Void... v) {

            String status = "COMPLETED";

            // Update locations status
            database.updateLocationStatus(location_id, status);

            // Create empty installation data entry
            database.insertInstallationData(location_id);

            // Mark all images for upload
            database.markImagesForUpload(location_id);

            // Close database connection
            database.close();

            // Update location details
            locationDetails.status = status;

            // Start the Upload Service
            Intent intent = new Intent(getApplicationContext(), UploadService.class);
            // This is the same action MainActivity uses to start the service at launch.
            intent.setAction(MainActivity.START_UPLOAD_SERVICE_ACTION);
            startService(intent);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // This runs on the UI thread. With status now COMPLETED, setLocationLayout hides the
            // camera and upload buttons and turns the background orange.
            super.onPostExecute(v);

            // Update Layout Data
            setLocationLayout(locationDetails);

        }
    }


    /**
     * Private class to execute a background task which loads the location details and image data of a site.
     */
    private class DataLoader extends AsyncTask<Void, Integer, Void> {
        Context context;
        DataLoader(Context c){
            context = c;
        }
        /**
         * Location details are published as progress 1 before the image list is read, so the text
         * fields fill first.
         */
        @Override
        protected Void doInBackground(Void... v) {

            // Open a database connection
            database = new Database(context);

            // Obtain the location details
            locationDetails = database.getLocationData(location_id);

            // Update progress
            publishProgress(1);

            // Obtain the image details
            imageList = database.getImageData(location_id, context);

            // Close database connection
            database.close();

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            Integer result = progress[0];
            // Only the value 1 is ever published, right after the location details load.
            if(result==1){

                // Update Layout Data
                setLocationLayout(locationDetails);

            }

        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Set up the GridView
            gridView = findViewById(R.id.gridView);
            // ArrayAdapter keeps this same list, so later additions to imageList appear after
            // notifyDataSetChanged. The final setLocationLayout runs after the adapter is set, so the
            // five-photo count for the upload button is now correct.
            ImageAdapter imageAdapter = new ImageAdapter(context, R.layout.image_list_item, imageList);
            gridView.setAdapter(imageAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(LocationActivity.this, ImageZoom.class);
                    // The zoom screen receives the absolute file path and is started without
                    // expecting a result.
                    intent.putExtra("EXTRA_IMAGE_PATH", imageList.get(position).image_path.getAbsolutePath());
                    startActivity(intent);
                }
            });

            // Update Layout Data
            setLocationLayout(locationDetails);

        }

    }


}
