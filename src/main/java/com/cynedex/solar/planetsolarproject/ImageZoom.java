package com.cynedex.solar.planetsolarproject;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/**
 * Shows one photo, given by its absolute file path in EXTRA_IMAGE_PATH, over the whole screen.
 */
public class ImageZoom extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoom);

        String imagePath = getIntent().getStringExtra("EXTRA_IMAGE_PATH");
        ImageView imageView = findViewById(R.id.zoomImage);
        imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
    }
}
