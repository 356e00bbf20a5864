/*
 * Turns a list of GroupDetails into rows on the groups screen.
 */
package com.cynedex.solar.planetsolarproject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class GroupAdapter extends ArrayAdapter<GroupDetails> {

    private ArrayList<GroupDetails> groupList = new ArrayList<>();

    GroupAdapter(Context context, int textViewResourceId, ArrayList<GroupDetails> objects) {
        super(context, textViewResourceId, objects);
        // Keeps the same list ArrayAdapter was given, so the positions used in getView line up
        // with getCount.
        groupList = objects;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * Each call inflates a new group_list_item row, ignoring convertView and the layout id given
     * to the constructor. GroupsList's click handler reads the id text back as EXTRA_GROUP_ID, so
     * it must stay the bare number.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.group_list_item, null);

        GroupDetails groupDetails = groupList.get(position);

        TextView group_id = v.findViewById(R.id.group_id);
        group_id.setText(String.valueOf(groupDetails.group_id));

        TextView groupName = v.findViewById(R.id.group_name);
        groupName.setText(groupDetails.group_name);

        TextView status = v.findViewById(R.id.status);
        status.setText(groupDetails.status);

        return v;
    }
}
