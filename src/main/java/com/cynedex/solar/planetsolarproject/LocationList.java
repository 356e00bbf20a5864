package com.cynedex.solar.planetsolarproject;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Activity which shows the list of sites under a particular group.
 *
 */
public class LocationList extends AppCompatActivity {

    Integer group_id;
    Database database;
    ArrayList<LocationDetails> locationsList;

    final static int REQUEST_LOCATION_DETAILS = 2001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_list);

        // Set the App Toolbar
        Toolbar myToolbar = findViewById(R.id.AppBar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // The group id arrives as a string. Integer.valueOf throws NumberFormatException if the
        // extra is missing or not numeric.
        group_id = Integer.valueOf(intent.getStringExtra("EXTRA_GROUP_ID"));

        // Execute the data loader
        new ListLoader(this).execute();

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
        // Results from LocationActivity are not acted on. The list keeps the statuses loaded in
        // onCreate until the activity is created again.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Private class to execute a background task which loads a list of sites under a particular group.
     */
    private class ListLoader extends AsyncTask<Void, Void, Void> {
        Context context;
        ListLoader(Context c){
            context = c;
        }
        /**
         * This runs off the UI thread. locationsList is only used in onPostExecute, after this
         * returns.
         */
        @Override
        protected Void doInBackground(Void... v) {

            // Open a database connection
            database = new Database(context);

            // Obtain the location list
            locationsList = database.getGroupLocationData(group_id);

            // Close database connection
            database.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            ListView listview = findViewById(R.id.ListView);
            LocationAdapter locationAdapter = new LocationAdapter(context, R.layout.location_list_item, locationsList);
            listview.setAdapter(locationAdapter);
            listview.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The id is read back from the row's text, which LocationAdapter set
                            // with String.valueOf(location_id). LocationActivity parses it back
                            // with Integer.valueOf, so that text must stay a plain number.
                            TextView locationId = view.findViewById(R.id.locationId);
                            Intent intent = new Intent(LocationList.this, LocationActivity.class);
                            intent.putExtra("EXTRA_LOCATION_ID", locationId.getText().toString());
                            // The result comes back to onActivityResult, which passes it straight
                            // to super.
                            startActivityForResult(intent, REQUEST_LOCATION_DETAILS);
                        }
                    }
            );
        }

    }


}
