package com.cynedex.solar.planetsolarproject;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry screen. It starts the upload service, then shows either the register prompt or, for a
 * registered device, syncs user, group and location data from the server before showing the
 * continue screen.
 */
public class MainActivity extends AppCompatActivity {

    // Activity Request Codes
    final static int REQUEST_REGISTER_DEVICE = 1001;
    final static int REQUEST_LOCATION_LIST = 1002;
    final static int REQUEST_GROUP_LIST = 1003;

    // Upload Service Intent Actions
    public final static String START_UPLOAD_SERVICE_ACTION = "com.cynedex.planetsolarproject.action.startuploadservice";
    /**
     * UploadService is started with START_UPLOAD_SERVICE_ACTION, both here at launch and by
     * LocationActivity after completion.
     */
    public final static String STOP_UPLOAD_SERVICE_ACTION = "com.cynedex.planetsolarproject.action.stopuploadservice";

    SharedPreferences sharedPref;
    Database database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize the Upload Service
        startUploadService();

        // Initialize Shared Preference object.
        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.shared_pref), 0);

        // This is kept for the activity's lifetime and used by onGetUpdatesFinished for the sync
        // writes.
        database = new Database(this);

        // Layout the activity
        getLayout();
    }

    private void startUploadService() {
        Intent intent = new Intent(this, UploadService.class);
        intent.setAction(START_UPLOAD_SERVICE_ACTION);
        startService(intent);
    }

    /**
     * Sets the layout of the activity based on the device registration status.
     *
     */
    protected void getLayout() {

        View unregisteredLayout = findViewById(R.id.UnregisteredLayout);
        View registeredLayout = findViewById(R.id.RegisteredLayout);

        // Both layouts start hidden. For a registered device the registered layout stays hidden
        // until the update response has been handled, whether it succeeded or not.
        unregisteredLayout.setVisibility(View.INVISIBLE);
        registeredLayout.setVisibility(View.INVISIBLE);

        // Check if device is already registered
        boolean registered = sharedPref.getBoolean("registered", false);

        // A missing "registered" preference counts as unregistered.
        if(!registered){

            // Layout for an unregistered device.
            unregisteredLayout.setVisibility(View.VISIBLE);

        } else {

            // Check for updates on server
            getUpdates();

        }

    }

    /**
     * Checks for user, group and location data updates on server.
     *
     */
    protected void getUpdates() {

        // Set Loading Layout
        View loaderLayout = findViewById(R.id.loaderLayout);
        // The loader stays visible until onGetUpdatesFinished runs.
        loaderLayout.setVisibility(View.VISIBLE);

        // Getting HTTP call details.
        String url = getResources().getString(R.string.url_solar_check_updates);

        // Get Timestamp and User Id
        String timestamp = sharedPref.getString("timestamp", "");
        // Both values default to empty strings when nothing has been stored yet. The timestamp
        // sent is the one saved by the last successful update.
        String user_id = sharedPref.getString("user_id", "");

        // Prepare POST Data
        JSONObject postDataParams = new JSONObject();
        try {
            postDataParams.put("action", "REGISTER");
            postDataParams.put("timestamp", timestamp);
            postDataParams.put("user_id", user_id);
        } catch (JSONException e) {
            // A JSONException here is only logged, and the request is still sent with whatever
            // keys were put.
            e.printStackTrace();
        }

        // Send Post Request
        SendPostRequest task = new SendPostRequest(new SendPostRequest.TaskListener() {
            @Override
            public void onFinished(String result) {
                onGetUpdatesFinished(result);
            }
        });
        // The URL goes first, then the JSON body as a string.
        task.execute(new String[]{url, postDataParams.toString()});

    }


    /**
     * Processes the results from the updates server.
     *
     * @param result  result from server.
     */
    protected void onGetUpdatesFinished(String result) {

        // Processing error message
        String errMsg = "";

        // A malformed body or a missing key jumps to the catch and becomes the toast text. Rows
        // already synced before the failure stay in the database, but no preference is changed,
        // because apply runs last.
        try {

            // Processing response object
            JSONObject response = new JSONObject(result);

            // Processing server error message
            if(response.getBoolean("error")) {
                // When error is true nothing else is read. When update is false, the database and
                // preferences are left untouched and no message is shown.
                errMsg = "ERROR: " + response.getString("message");
            } else if(response.getBoolean("update")) {

                // Editor for storing retrieved preferences
                SharedPreferences.Editor editor = sharedPref.edit();

                // Processing user data
                if(response.getBoolean("user_update")) {

                    // Update shared preferences
                    String user_name = response.getString("user_name");
                    editor.putString("user_name", user_name);

                }

                // Processing groups data
                if(response.getBoolean("group_update")) {

                    // Get and Process Group Data
                    JSONArray data = response.getJSONArray("group_data");
                    // Each row makes one syncGroupData call, so an empty array changes nothing.
                    for (int i = 0; i < data.length(); i++) {

                        // Get Group Data
                        JSONObject row = data.getJSONObject(i);
                        int group_id = row.getInt("group_id");
                        String group_name = row.getString("group_name");
                        String status = row.getString("status");

                        // Update in Database
                        database.syncGroupData(group_id, group_name, status);

                    }
                }

                // Processing locations data
                if(response.getBoolean("location_update")) {

                    // Get and Process Location Data
                    JSONArray data = response.getJSONArray("location_data");
                    for (int i = 0; i < data.length(); i++) {

                        // Get Location Data
                        JSONObject row = data.getJSONObject(i);
                        // getInt and getString throw on a missing key, which ends the loop with
                        // earlier rows already written.
                        int location_id = row.getInt("location_id");
                        int group_id = row.getInt("group_id");
                        String circle = row.getString("circle");
                        String region = row.getString("region");
                        String division = row.getString("division");
                        String sub_division = row.getString("sub_division");
                        String ho = row.getString("ho");
                        String bo = row.getString("bo");
                        String pin_code = row.getString("pin_code");
                        String bpm_name = row.getString("bpm_name");
                        String bpm_number = row.getString("bpm_number");
                        String status = row.getString("status");

                        // Update in Database
                        database.syncLocationData(location_id, group_id, circle, region, division, sub_division,
                                ho, bo, pin_code, bpm_name, bpm_number, status);

                    }
                }

                // Update Timestamp
                String timestamp = response.getString("timestamp");
                // The new timestamp is saved only together with the other edits and only when the
                // whole response parsed. A failed update is therefore retried from the previous
                // timestamp.
                editor.putString("timestamp", timestamp);

                // Commit Changes
                editor.apply();

            }

        } catch (JSONException e) {
            errMsg = "ERROR: " + e.getMessage();
        }

        // Show error message if errors occurred in an update
        if(!errMsg.equals("")) {

            // Show Toast Message
            Toast.makeText(this, "Unable to update: "+errMsg, Toast.LENGTH_SHORT).show();

        }

        // Set Loading Layout
        View loaderLayout = findViewById(R.id.loaderLayout);
        // The loader is hidden and the registered layout shown on every outcome, including errors.
        loaderLayout.setVisibility(View.INVISIBLE);

        // Set Registered Layout
        activateRegisteredLayout();

    }


    /**
     * Sets the registered layout from the user details.
     */
    protected void activateRegisteredLayout() {

        // Get user details.
        String user_id = sharedPref.getString("user_id", "");
        String user_name = sharedPref.getString("user_name", "");

        TextView registeredUser = findViewById(R.id.registeredUser);
        // The name and id fall back to empty strings if they were never stored.
        registeredUser.setText("Hello "+user_name+"!");

        TextView registeredUserId = findViewById(R.id.registeredUserId);
        registeredUserId.setText("User Id: "+user_id);

        View registeredLayout = findViewById(R.id.RegisteredLayout);
        registeredLayout.setVisibility(View.VISIBLE);

    }


    /**
     * Hooked to the register click event. Takes the activity to the registration page.
     *
     * @param v The view to which this is associated.
     */
    public void onRegisterButtonClick(View v) {
        Intent intent = new Intent(this, Register.class);
        startActivityForResult(intent, REQUEST_REGISTER_DEVICE);
    }


    /**
     * Hooked to the continue click event. Takes the activity to the groups list page.
     *
     * @param v The view to which this is associated.
     */
    public void onContinueButtonClick(View v) {
        Intent intent = new Intent(this, GroupsList.class);
        startActivityForResult(intent, REQUEST_GROUP_LIST);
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
        // resultCode is ignored. Returning from registration or the group list reruns getLayout,
        // which starts another update check when the device is registered.
        switch(requestCode) {
            case REQUEST_REGISTER_DEVICE:
                getLayout();
                break;
            case REQUEST_GROUP_LIST:
                getLayout();
                break;
            default:
                break;
        }
    }


}
