/*
 * Describes one photo of a location: its file name, upload state, file path, and a scaled,
 * orientation-corrected bitmap. The first constructor prepares a new photo: it generates a file
 * name and creates an empty file under the app's external Pictures folder, in a subfolder named
 * after the location id. The second rebuilds an entry from a database row and decodes its
 * thumbnail at size 100.
 */
package com.cynedex.solar.planetsolarproject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

class ImageDetails {

    /**
     * Values of the uploaded column: markImagesForUpload sets TO_UPLOAD, and getImageUploadCount
     * counts it.
     */
    public static final Integer NOT_UPLOADED = 0;
    public static final Integer UPLOADED = 1;
    public static final Integer TO_UPLOAD = 2;

    public Integer location_id;
    public String image_name;
    public Integer uploaded;
    public Bitmap image;
    public File image_path;

    /**
     * Order matters here. location_id must be set before generateFileName and createNewImagePath
     * read it, and image_name before it is used in the path. image_path is null if the file could
     * not be created, and image stays null.
     */
    ImageDetails (Integer location_id, Context context) {
        this.location_id = location_id;
        this.image_name = generateFileName();
        this.uploaded = NOT_UPLOADED;
        this.image_path = createNewImagePath(context);
    }

    ImageDetails(String image_name, Integer location_id, Integer uploaded, Context context) {
        this.image_name = image_name;
        this.location_id = location_id;
        this.uploaded = uploaded;
        this.image_path = getImagePath(context);
        this.image = getImage(100);
    }

    private File createNewImagePath(Context context) {

        File imagePath;
        try {
            imagePath = getStoragePath(context);
            imagePath.mkdirs();
            imagePath = new File(imagePath, image_name);
            imagePath.createNewFile();
        } catch (IOException e) {
            imagePath = null;
        }

        return imagePath;
    }

    private String generateFileName() {
        // Example: location 7 with the clock at 1500 ms gives Location_7_1500.jpg.
        return "Location_" + location_id + "_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
    }

    private File getImagePath(Context context) {
        return new File(getStoragePath(context), this.image_name);
    }

    private File getStoragePath(Context context) {
        return new File (context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), String.valueOf(location_id));
    }

    void UpdateImage(Integer size) {
        this.image = getImage(size);
    }

    /**
     * Decodes the whole file, scales it with LocationActivity.getResizedBitmap, then rotates it by
     * the EXIF orientation. Other orientation values, flips included, leave it unrotated, and an
     * EXIF read error returns the scaled image as it is.
     */
    private Bitmap getImage(Integer size) {

        Bitmap img = BitmapFactory.decodeFile(image_path.getAbsolutePath());
        img = LocationActivity.getResizedBitmap(img, size);

        try {
            ExifInterface ei = new ExifInterface(image_path.getAbsolutePath());
            Integer orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            Integer rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

            if (rotationAngle != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return img;
    }
}
