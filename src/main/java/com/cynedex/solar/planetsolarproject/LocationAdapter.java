/*
 * Builds one row view per LocationDetails in a list, showing its id, status, office names and
 * contact, and colors the row by status. The list given to the constructor goes both to
 * ArrayAdapter and to locationList, so getCount, which comes from the superclass, and getView read
 * the same list. getView inflates a fresh row on every call.
 */
package com.cynedex.solar.planetsolarproject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Custom array adapter for displaying a list of locations.
 *
 */
class LocationAdapter extends ArrayAdapter<LocationDetails> {

    private ArrayList<LocationDetails> locationList = new ArrayList<LocationDetails>();

    LocationAdapter(Context context, int textViewResourceId, ArrayList<LocationDetails> objects) {
        super(context, textViewResourceId, objects);
        // Replaces the initializer's empty list with a reference to the caller's list, so changes
        // made to that list are what getView reads.
        locationList = objects;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        // Set Layout Template
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused, so each call inflates a new row even when a recycled view is
        // offered.
        View v = inflater.inflate(R.layout.location_list_item, null);

        // Get Location Details
        LocationDetails locationDetails = locationList.get(pos);

        // Set TextView Values
        TextView locationId = v.findViewById(R.id.locationId);
        // The Integer id is shown as digits, for example 42 becomes "42"; LocationList reads this
        // text back when a row is tapped to pick the site to open.
        locationId.setText(String.valueOf(locationDetails.location_id));
        TextView status = v.findViewById(R.id.status);
        status.setText(locationDetails.status);
        TextView ho = v.findViewById(R.id.ho);
        ho.setText(locationDetails.ho);
        TextView bo = v.findViewById(R.id.bo);
        bo.setText(locationDetails.bo);
        TextView bpm_name = v.findViewById(R.id.bpmName);
        bpm_name.setText(locationDetails.bpm_name);
        TextView bpm_number = v.findViewById(R.id.bpmNumber);
        bpm_number.setText(locationDetails.bpm_number);

        // Set Background Color
        if(locationDetails.status.equals("ASSIGNED")) {
            v.setBackgroundColor(getContext().getResources().getColor(R.color.materialLightGrey));
        } else if(locationDetails.status.equals("REVOKED")) {
            v.setBackgroundColor(getContext().getResources().getColor(R.color.materialRed));
        } else if(locationDetails.status.equals("COMPLETED")) {
            v.setBackgroundColor(getContext().getResources().getColor(R.color.materialOrange));
        } else if(locationDetails.status.equals("UPLOADED")) {
            v.setBackgroundColor(getContext().getResources().getColor(R.color.materialGreen));
        } else if(locationDetails.status.equals("INSTALLED")) {
            v.setBackgroundColor(getContext().getResources().getColor(R.color.materialBlue));
        } else if(locationDetails.status.equals("DAMAGED")) {
            v.setBackgroundColor(getContext().getResources().getColor(R.color.materialPurple));
        }

        // A status matching none of the six strings leaves the row with the layout's own
        // background.
        return v;

    }


}
