/*
 * Shows the stored groups and opens the location list for the group that is tapped. onCreate sets
 * up the toolbar with an up button. ListLoader then reads all groups from Database on a background
 * thread. Back on the UI thread, it attaches a GroupAdapter and a click listener. The click hands
 * the tapped row's group id to LocationList as a string extra.
 */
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

public class GroupsList extends AppCompatActivity {

    Database database;

    ArrayList<GroupDetails> groupsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups_list);

        Toolbar myToolbar = findViewById(R.id.AppBar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        new ListLoader(this).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class ListLoader extends AsyncTask<Void, Void, Void> {

        Context context;

        ListLoader(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... parm) {

            // Opens, reads and closes the database in one background step. groupsList is set here,
            // and AsyncTask guarantees this finishes before onPostExecute reads it.
            database = new Database(context);
            groupsList = database.getGroupData();
            database.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            ListView listview = findViewById(R.id.ListView);
            // The layout id passed here only reaches ArrayAdapter; GroupAdapter inflates its own
            // row layout.
            GroupAdapter groupAdapter = new GroupAdapter(context, R.layout.location_list_item, groupsList);
            listview.setAdapter(groupAdapter);

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter, final View v, int position, long id) {

                    // The id is read from the row's text, not from groupsList, so LocationList
                    // receives it as a string such as "12".
                    TextView group_id = v.findViewById(R.id.group_id);

                    Intent intent = new Intent(GroupsList.this, LocationList.class);
                    intent.putExtra("EXTRA_GROUP_ID", group_id.getText().toString());
                    // onActivityResult only passes the result on to the superclass.
                    startActivityForResult(intent, MainActivity.REQUEST_LOCATION_LIST);
                }
            });
        }
    }
}
