/*
 * Shows one thumbnail for each ImageDetails in a list, using each item's already decoded bitmap.
 */
package com.cynedex.solar.planetsolarproject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

class ImageAdapter extends ArrayAdapter<ImageDetails> {

    ArrayList<ImageDetails> imageList = new ArrayList<>();

    Context context;

    public ImageAdapter (Context context, int textViewResourceId, ArrayList<ImageDetails> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        imageList = objects;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * Inflates a new image_list_item row on each call and shows the item's image field. An
     * ImageDetails from the new-photo constructor has no bitmap yet, so its row stays blank until
     * UpdateImage runs.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.image_list_item, null);

        ImageView imageView = v.findViewById(R.id.imageView);
        imageView.setImageBitmap(imageList.get(position).image);

        return v;
    }
}
