/*
 * Runs a two-step device registration against the server at the url_solar_users resource. The
 * first step posts the action REGISTER with the Android ID, name and phone number. A REQUESTED
 * reply stores the returned user_id, device_id, user_name and phone_no in shared preferences and
 * sets "requested". getLayout then swaps the request panel for the activation panel. The second
 * step posts the action ACTIVATE with the stored user_id and the typed code, and an ACTIVATED
 * reply sets "registered" and closes the activity.
 */
package com.cynedex.solar.planetsolarproject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends AppCompatActivity {
    /**
     * Set when a request is sent and cleared only in that request's onFinished, so taps made while
     * a request is pending are ignored.
     */
    protected boolean submitRequestClicked;
    /**
     * Same guard as submitRequestClicked, for the activation request.
     */
    protected boolean submitActivationClicked;
    SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Toolbar myToolbar = findViewById(R.id.AppBar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The file name is the string resource's value; UploadService uses the same name, and both
        // must match to share user_id.
        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.shared_pref), Context.MODE_PRIVATE);
        getLayout();
    }

    /**
     * Picks the panel from the stored "requested" flag. It runs at creation and again after a
     * successful request, so the screen switches without reopening the activity.
     */
    protected void getLayout() {
        boolean requested = sharedPref.getBoolean("requested", false);
        if (!requested) {
            findViewById(R.id.activateLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.requestLayout).setVisibility(View.VISIBLE);
        } else {
            // Falls back to "", which shows "User Id: " if the flag is set but no id was stored.
            String user_id = sharedPref.getString("user_id", "");
            TextView registrationDetails = findViewById(R.id.registrationDetails);
            registrationDetails.setText("User Id: " + user_id);
            findViewById(R.id.requestLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.activateLayout).setVisibility(View.VISIBLE);
        }
    }

    public void onSubmitRequestButtonClick(View v) {
        if (!submitRequestClicked) {
            submitRequestClicked = true;
            try {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus() is null when no view has focus. The empty catch absorbs the
                // resulting exception so the request is still sent.
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
            }
            findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
            String url = getResources().getString(R.string.url_solar_users);
            String deviceId = getAndroidId();
            EditText user_name = findViewById(R.id.user_name);
            EditText phone_no = findViewById(R.id.phone_no);
            JSONObject postDataParams = new JSONObject();
            try {
                postDataParams.put("action", "REGISTER");
                postDataParams.put("device_id", deviceId);
                postDataParams.put("user_name", user_name.getText());
                postDataParams.put("phone_no", phone_no.getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The listener handles the reply first, then hides the loader and clears the guard
            // flag, so the button works again only after the reply is processed.
            new SendPostRequest(new SendPostRequest.TaskListener() {
                @Override
                public void onFinished(String result) {
                    onSubmitRequestFinished(result);
                    findViewById(R.id.loaderLayout).setVisibility(View.INVISIBLE);
                    submitRequestClicked = false;
                }
            }).execute(url, postDataParams.toString());
        }
    }

    /**
     * errMsg starts empty, so any reply that is neither an error nor a failed parse clears the
     * previous error text. A status other than REQUESTED changes nothing else. A missing "error"
     * or "status" key raises JSONException and is shown as an error.
     */
    private void onSubmitRequestFinished(String result) {
        TextView errorText = findViewById(R.id.submitRequestErrorText);
        String errMsg = "";
        try {
            JSONObject response = new JSONObject(result);
            if (response.getBoolean("error")) {
                failedLayout();
                // For example, {"error":true,"message":"Invalid phone"} shows "ERROR: Invalid
                // phone".
                errMsg = "ERROR: " + response.getString("message");
            } else if (response.getString("status").equals("REQUESTED")) {
                // Stores the values echoed by the server, not the typed ones. apply() updates the
                // in-memory preferences at once, so the getLayout call below already sees
                // "requested" and the new user_id.
                SharedPreferences.Editor editor = sharedPref.edit();
                String user_id = response.getString("user_id");
                String device_id = response.getString("device_id");
                String user_name = response.getString("user_name");
                String phone_no = response.getString("phone_no");
                editor.putBoolean("requested", true);
                editor.putString("user_id", user_id);
                editor.putString("device_id", device_id);
                editor.putString("user_name", user_name);
                editor.putString("phone_no", phone_no);
                editor.apply();
                successLayout();
                getLayout();
            }
        } catch (JSONException e) {
            failedLayout();
            errMsg = "ERROR: " + e.getMessage();
        }
        errorText.setText(errMsg);
    }

    private void successLayout() {
        new Splash(findViewById(R.id.successLayout), 2000).execute();
    }

    private void failedLayout() {
        new Splash(findViewById(R.id.failedLayout), 2000).execute();
    }

    @SuppressLint("HardwareIds")
    private String getAndroidId() {
        // The Android ID is sent as device_id. The annotation silences the lint warning about
        // reading hardware identifiers.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void onSubmitActivationButtonClick(View v) {
        if (!submitActivationClicked) {
            submitActivationClicked = true;
            findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
            String url = getResources().getString(R.string.url_solar_users);
            // This is the id saved by a successful request. It is empty if none was stored.
            String user_id = sharedPref.getString("user_id", "");
            EditText code = findViewById(R.id.activationCode);
            JSONObject postDataParams = new JSONObject();
            try {
                postDataParams.put("action", "ACTIVATE");
                postDataParams.put("user_id", user_id);
                postDataParams.put("code", code.getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new SendPostRequest(new SendPostRequest.TaskListener() {
                @Override
                public void onFinished(String result) {
                    onSubmitActivateFinished(result);
                    findViewById(R.id.loaderLayout).setVisibility(View.INVISIBLE);
                    submitActivationClicked = false;
                }
            }).execute(url, postDataParams.toString());
        }
    }

    /**
     * Follows the same reply handling as onSubmitRequestFinished. Only an ACTIVATED status sets
     * "registered" and ends the activity; any other status leaves it open with the error text
     * cleared.
     */
    private void onSubmitActivateFinished(String result) {
        TextView errorText = findViewById(R.id.submitActivateErrorText);
        String errMsg = "";
        try {
            JSONObject response = new JSONObject(result);
            if (response.getBoolean("error")) {
                failedLayout();
                errMsg = "ERROR: " + response.getString("message");
            } else if (response.getString("status").equals("ACTIVATED")) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("registered", true);
                editor.apply();
                successLayout();
                // Runs after the success splash has been started on this activity's view.
                finish();
            }
        } catch (JSONException e) {
            failedLayout();
            errMsg = "ERROR: " + e.getMessage();
        }
        errorText.setText(errMsg);
    }
}
