/*
 * Keeps the app's local SQLite store of groups, their locations, the photos taken at each location
 * and installation records, and maps rows to GroupDetails, LocationDetails, ImageDetails and the
 * inner Installations objects. Each method gets the helper's database, runs one query or write and
 * closes any cursor it opened. None of them closes the connection; that is left to the caller. The
 * sync methods look a row up by id first and then call the matching update or insert, so the same
 * record can be synced repeatedly without a duplicate-id failure. Upload progress lives in the
 * uploaded columns: images hold the ImageDetails constants, and installations hold 0 or 1.
 */
package com.cynedex.solar.planetsolarproject;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

class Database extends SQLiteOpenHelper {

    /**
     * Kept for getImageFilesData, which builds ImageDetails without a context from its caller.
     */
    Context context;

    Database (Context c) {
        // The file name comes from a string resource. Version 3 makes SQLiteOpenHelper call
        // onUpgrade when an older file is first opened.
        super(c, c.getString(R.string.database), null, 3);
        context = c;
    }

    /**
     * Runs when the database file is first created, and again from onUpgrade; IF NOT EXISTS makes
     * the second run skip tables that already exist.
     */
    @Override
    public void onCreate(SQLiteDatabase sqlDb) {

        // group_id is UNIQUE, so a second insert of the same id fails, which syncGroupData avoids
        // by checking first.
        sqlDb.execSQL("CREATE TABLE IF NOT EXISTS groups " +
                "(group_id INTEGER UNIQUE, " +
                "group_name TEXT, " +
                "status TEXT)");

        // location_id is UNIQUE; group_id ties a location to a group, but no foreign key enforces
        // it.
        sqlDb.execSQL("CREATE TABLE IF NOT EXISTS locations " +
                "(location_id INTEGER UNIQUE, " +
                "group_id INTEGER, " +
                "circle TEXT, " +
                "region TEXT, " +
                "division TEXT, " +
                "sub_division TEXT, " +
                "ho TEXT, " +
                "bo TEXT, " +
                "pin_code VARCHAR(6), " +
                "bpm_name TEXT, " +
                "bpm_number TEXT, " +
                "status TEXT)");

        // No key here, so several rows may share an image_name or location_id; timestamp fills
        // from CURRENT_TIMESTAMP because no insert sets it.
        sqlDb.execSQL("CREATE TABLE IF NOT EXISTS images " +
                "(location_id INTEGER, " +
                "image_name TEXT, " +
                "uploaded INTEGER, " +
                "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP)");

        // installation_time receives epoch milliseconds from insertInstallationData. SQLite's type
        // affinity stores that number as an integer despite DATETIME, which the subtraction in
        // getInstallationUploadData relies on.
        sqlDb.execSQL("CREATE TABLE IF NOT EXISTS installations " +
                "(location_id INTEGER, " +
                "uploaded INTEGER, " +
                "installation_time DATETIME)");

    }

    /**
     * Only re-runs onCreate: tables missing from an older file are added, while existing tables
     * keep their columns and rows unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqlDb, int oldVersion, int newVersion) {
        onCreate(sqlDb);
    }

    /************************************** Group Methods *************************************/

    ArrayList<GroupDetails> getGroupData() {

        // Reads every groups row, ordered by group_id, into a new list; an empty table gives an
        // empty list, not null. Columns are found by name, so their order in the table does not
        // matter.
        SQLiteDatabase sqlDb = this.getReadableDatabase();
        String query = "SELECT * FROM groups ORDER BY group_id";
        Cursor cursor = sqlDb.rawQuery(query, null);

        GroupDetails groupDetails;
        ArrayList<GroupDetails> groupList = new ArrayList<>();

        while (cursor.moveToNext()) {
            groupDetails = new GroupDetails(
                    cursor.getInt(cursor.getColumnIndex("group_id")),
                    cursor.getString(cursor.getColumnIndex("group_name")),
                    cursor.getString(cursor.getColumnIndex("status"))
            );

            groupList.add(groupDetails);
        }

        cursor.close();
        return groupList;
    }

    /**
     * Upserts one group: a lookup by group_id picks updateGroupData or insertGroupData, and
     * whichever ran supplies the result. group_id is unboxed for the query, so it must not be
     * null. The quoted id still matches the INTEGER column because SQLite converts the literal
     * with the column's affinity.
     */
    boolean syncGroupData(Integer group_id, String group_name, String status) {

        boolean okay;
        SQLiteDatabase sqlDb = this.getReadableDatabase();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM groups WHERE group_id = '" + Integer.toString(group_id) + "'", null);

        if (cursor.getCount() > 0) {
            okay = updateGroupData(new GroupDetails(group_id, group_name, status));
        }
        else {
            okay = insertGroupData(new GroupDetails(group_id, group_name, status));
        }

        // The cursor was needed only for its row count, so it can be closed after the write.
        cursor.close();
        return okay;
    }

    /**
     * Returns false when insert reports -1, which includes a repeated group_id rejected by the
     * UNIQUE constraint.
     */
    boolean insertGroupData(GroupDetails groupDetails) {

        SQLiteDatabase sqlDb = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("group_id", groupDetails.group_id);
        contentValues.put("group_name", groupDetails.group_name);
        contentValues.put("status", groupDetails.status);

        long result = sqlDb.insert("groups", null, contentValues);
        return result != -1;
    }

    /**
     * Rewrites all three columns of the row with this group_id, including the id itself with the
     * same value. Returns true when at least one row changed and false when no such group exists.
     */
    boolean updateGroupData(GroupDetails groupDetails) {

        SQLiteDatabase sqlDb = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("group_id", groupDetails.group_id);
        contentValues.put("group_name", groupDetails.group_name);
        contentValues.put("status", groupDetails.status);

        long result = sqlDb.update("groups", contentValues, String.format("%s = ?", "group_id"),
                new String[]{String.valueOf(groupDetails.group_id)});

        return result > 0;
    }

    /************************************** Location Methods *************************************/

    boolean insertLocationData(LocationDetails locationDetails) {

        // Writes all twelve LocationDetails fields as a new row; a repeated location_id fails the
        // UNIQUE constraint and returns false.
        SQLiteDatabase sqlDb = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("location_id", locationDetails.location_id);
        contentValues.put("group_id", locationDetails.group_id);
        contentValues.put("circle", locationDetails.circle);
        contentValues.put("region", locationDetails.region);
        contentValues.put("division", locationDetails.division);
        contentValues.put("sub_division", locationDetails.sub_division);
        contentValues.put("ho", locationDetails.ho);
        contentValues.put("bo", locationDetails.bo);
        // SQLite does not enforce the VARCHAR(6) length, so a longer string is stored as given.
        contentValues.put("pin_code", locationDetails.pin_code);
        contentValues.put("bpm_name", locationDetails.bpm_name);
        contentValues.put("bpm_number", locationDetails.bpm_number);
        contentValues.put("status", locationDetails.status);

        long result = sqlDb.insert("locations", null, contentValues);
        return result != -1;
    }

    /**
     * Changes only the status column of one location and leaves its other fields as they are;
     * returns false when no row has that location_id.
     */
    boolean updateLocationStatus(Integer location_id, String status) {

        SQLiteDatabase sqlDb = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("status", status);

        long result = sqlDb.update("locations", contentValues, String.format("%s = ?", "location_id"),
                new String[]{String.valueOf(location_id)});

        return result > 0;
    }

    boolean updateLocationData(LocationDetails locationDetails) {

        // Replaces every column except location_id, which serves only as the key, so a location
        // cannot be renumbered through this method.
        SQLiteDatabase sqlDb = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("group_id", locationDetails.group_id);
        contentValues.put("circle", locationDetails.circle);
        contentValues.put("region", locationDetails.region);
        contentValues.put("division", locationDetails.division);
        contentValues.put("sub_division", locationDetails.sub_division);
        contentValues.put("ho", locationDetails.ho);
        contentValues.put("bo", locationDetails.bo);
        contentValues.put("pin_code", locationDetails.pin_code);
        contentValues.put("bpm_name", locationDetails.bpm_name);
        contentValues.put("bpm_number", locationDetails.bpm_number);
        contentValues.put("status", locationDetails.status);

        long result = sqlDb.update("locations", contentValues, String.format("%s = ?", "location_id"),
                new String[]{String.valueOf(locationDetails.location_id)});

        return result > 0;
    }

    /**
     * Follows the same lookup-then-update-or-insert pattern as syncGroupData, keyed by
     * location_id. The twelve arguments are packed into one LocationDetails for whichever write
     * runs.
     */
    boolean syncLocationData(Integer location_id, Integer group_id, String circle, String region,
                             String division, String sub_division, String ho, String bo, String pin_code,
                             String bpm_name, String bpm_number, String status) {

        boolean okay;
        SQLiteDatabase sqlDb = this.getReadableDatabase();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM locations WHERE location_id = '" + Integer.toString(location_id) + "'", null);

        if (cursor.getCount() > 0) {
            okay = updateLocationData(new LocationDetails(
                    location_id, group_id, circle, region, division, sub_division,
                    ho, bo, pin_code, bpm_name, bpm_number, status));
        }
        else {
            okay = insertLocationData(new LocationDetails(
                    location_id, group_id, circle, region, division, sub_division,
                    ho, bo, pin_code, bpm_name, bpm_number, status));
        }

        cursor.close();
        return okay;
    }

    LocationDetails getLocationData(Integer location_id) {

        // Returns the location with this id, or null when there is none, so callers must check for
        // null. Because location_id is UNIQUE, moveToFirst reaches the only possible row.
        SQLiteDatabase sqlDb = this.getReadableDatabase();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM locations WHERE location_id = '" + Integer.toString(location_id) + "'", null);

        LocationDetails locationDetails = null;

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();
            locationDetails = new LocationDetails(
                    cursor.getInt(cursor.getColumnIndex("location_id")),
                    cursor.getInt(cursor.getColumnIndex("group_id")),
                    cursor.getString(cursor.getColumnIndex("circle")),
                    cursor.getString(cursor.getColumnIndex("region")),
                    cursor.getString(cursor.getColumnIndex("division")),
                    cursor.getString(cursor.getColumnIndex("sub_division")),
                    cursor.getString(cursor.getColumnIndex("ho")),
                    cursor.getString(cursor.getColumnIndex("bo")),
                    cursor.getString(cursor.getColumnIndex("pin_code")),
                    cursor.getString(cursor.getColumnIndex("bpm_name")),
                    cursor.getString(cursor.getColumnIndex("bpm_number")),
                    cursor.getString(cursor.getColumnIndex("status"))
            );
        }

        cursor.close();
        return locationDetails;
    }

    ArrayList<LocationDetails> getGroupLocationData(Integer group_id) {

        // Lists all locations of one group in SQLite's own order, since no ORDER BY is given; an
        // unknown group gives an empty list.
        SQLiteDatabase sqlDb = this.getReadableDatabase();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM locations WHERE group_id = '" + Integer.toString(group_id) + "'", null);

        LocationDetails locationDetails;
        ArrayList<LocationDetails> locationList = new ArrayList<>();

        while (cursor.moveToNext()) {

            locationDetails = new LocationDetails(
                    cursor.getInt(cursor.getColumnIndex("location_id")),
                    cursor.getInt(cursor.getColumnIndex("group_id")),
                    cursor.getString(cursor.getColumnIndex("circle")),
                    cursor.getString(cursor.getColumnIndex("region")),
                    cursor.getString(cursor.getColumnIndex("division")),
                    cursor.getString(cursor.getColumnIndex("sub_division")),
                    cursor.getString(cursor.getColumnIndex("ho")),
                    cursor.getString(cursor.getColumnIndex("bo")),
                    cursor.getString(cursor.getColumnIndex("pin_code")),
                    cursor.getString(cursor.getColumnIndex("bpm_name")),
                    cursor.getString(cursor.getColumnIndex("bpm_number")),
                    cursor.getString(cursor.getColumnIndex("status"))
            );

            locationList.add(locationDetails);
        }

        cursor.close();
        return locationList;
    }

    Integer getLocationCount() {

        // Counts every location across all groups by loading the whole table into a cursor and
        // reading its row count.
        SQLiteDatabase sqlDb = this.getReadableDatabase();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM locations", null);
        Integer count = cursor.getCount();

        cursor.close();
        return count;
    }

    /************************************* Images Methods ***************************************/

    boolean insertImageData(ImageDetails imageDetails) {

        // Adds a photo row with its name, location and upload flag. Nothing prevents two rows from
        // sharing an image_name.
        SQLiteDatabase sqlDb = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("image_name", imageDetails.image_name);
        contentValues.put("location_id", imageDetails.location_id);
        contentValues.put("uploaded", imageDetails.uploaded);

        long result = sqlDb.insert("images", null, contentValues);
        return result != -1;
    }

    /**
     * Matches rows by image_name, not by location_id, so every row with that file name takes the
     * new location_id and uploaded value. Returns false when the name is unknown.
     */
    boolean updateImageData(ImageDetails imageDetails) {

        SQLiteDatabase sqlDb = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("image_name", imageDetails.image_name);
        contentValues.put("location_id", imageDetails.location_id);
        contentValues.put("uploaded", imageDetails.uploaded);

        long result = sqlDb.update("images", contentValues, String.format("%s = ?", "image_name"), new String[]{imageDetails.image_name});
        return result > 0;
    }

    /**
     * Sets uploaded to TO_UPLOAD (2) on every image of the location, whatever its earlier value;
     * getImageUploadCount later counts these. Example: a location with three images, one of them
     * UPLOADED (1), ends with all three at 2, and the method returns true.
     */
    boolean markImagesForUpload(Integer location_id) {

        SQLiteDatabase sqlDb = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("uploaded", ImageDetails.TO_UPLOAD);

        long result = sqlDb.update("images", contentValues, String.format("%s = ?", "location_id"),
                new String[]{String.valueOf(location_id)});

        return result > 0;
    }

    /**
     * Looks an image up by file name, bound as a parameter, and returns the first match or null.
     * Building the ImageDetails decodes the file from disk, so this call does file I/O as well as
     * the query.
     */
    ImageDetails getImageData(String image_name, Context context) {

        SQLiteDatabase sqlDb = this.getReadableDatabase();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM images WHERE image_name = ?",
                new String[]{String.valueOf(image_name)});

        ImageDetails imageDetails = null;

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();
            imageDetails = new ImageDetails(
                    cursor.getString(cursor.getColumnIndex("image_name")),
                    cursor.getInt(cursor.getColumnIndex("location_id")),
                    cursor.getInt(cursor.getColumnIndex("uploaded")),
                    context
            );
        }

        cursor.close();
        return imageDetails;
    }

    /**
     * Returns every image of a location, each decoded at size 100 by the ImageDetails constructor.
     * File paths are built from the context passed in, not from the helper's stored one.
     */
    ArrayList<ImageDetails> getImageData(Integer location_id, Context context) {

        SQLiteDatabase sqlDb = this.getReadableDatabase();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM images WHERE location_id = '" + location_id + "'", null);

        ImageDetails imageDetails;
        ArrayList<ImageDetails> imagesList = new ArrayList<>();

        while (cursor.moveToNext()) {
            imageDetails = new ImageDetails(
                    cursor.getString(cursor.getColumnIndex("image_name")),
                    cursor.getInt(cursor.getColumnIndex("location_id")),
                    cursor.getInt(cursor.getColumnIndex("uploaded")),
                    context
            );

            imagesList.add(imageDetails);
        }

        cursor.close();
        return imagesList;
    }

    /**
     * Keeps only each row's image_path, the file in the location's pictures folder. Each row still
     * goes through the full constructor, so its bitmap is decoded and then dropped.
     */
    ArrayList<File> getImageFilesData(Integer location_id) {

        SQLiteDatabase sqlDb = this.getReadableDatabase();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM images WHERE location_id = '" + location_id + "'", null);

        ImageDetails imageDetails;
        ArrayList<File> imagesList = new ArrayList<>();

        while (cursor.moveToNext()) {
            imageDetails = new ImageDetails(
                    cursor.getString(cursor.getColumnIndex("image_name")),
                    cursor.getInt(cursor.getColumnIndex("location_id")),
                    cursor.getInt(cursor.getColumnIndex("uploaded")),
                    context
            );

            imagesList.add(imageDetails.image_path);
        }

        cursor.close();
        return imagesList;
    }

    /**
     * Counts only images queued as TO_UPLOAD; rows marked NOT_UPLOADED or UPLOADED are left out.
     */
    Integer getImageUploadCount() {
        SQLiteDatabase sqlDb = this.getReadableDatabase();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM images WHERE uploaded = " + ImageDetails.TO_UPLOAD, null);
        Integer count = cursor.getCount();

        cursor.close();
        return count;
    }

    /************************************ Installations Methods **********************************/

    boolean insertInstallationData(Integer location_id) {

        // Records an installation as not yet uploaded (0), stamped with the device clock in epoch
        // milliseconds. Repeated calls for one location add more rows.
        SQLiteDatabase sqlDb = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("location_id", location_id);
        contentValues.put("uploaded", 0);
        contentValues.put("installation_time", System.currentTimeMillis());

        long result = sqlDb.insert("installations", null, contentValues);
        return result != -1;
    }

    /**
     * Flags every installation row of the location as uploaded (1); returns false when the
     * location has none.
     */
    boolean updateInstallationUpload(Integer location_id) {

        SQLiteDatabase sqlDb = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("uploaded", 1);

        long result = sqlDb.update("installations", contentValues, String.format("%s = ?", "location_id"), new String[]{String.valueOf(location_id)});
        return result > 0;
    }

    /**
     * Returns the installations whose flag matches the argument, with true mapped to 1 and false
     * to 0; uploaded must not be null because it is unboxed. elapsed_time is whole seconds since
     * installation_time: a stored 1,000,000 ms with the clock at 1,065,500 ms gives 65,500 / 1000
     * = 65.
     */
    ArrayList<Installations> getInstallationUploadData(Boolean uploaded) {

        SQLiteDatabase sqlDb = this.getReadableDatabase();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM installations WHERE uploaded = " + (uploaded ? 1 : 0), null);

        Installations installations;
        ArrayList<Installations> installationsList = new ArrayList<>();

        while (cursor.moveToNext()) {
            installations = new Installations(
                    cursor.getInt(cursor.getColumnIndex("location_id")),
                    cursor.getInt(cursor.getColumnIndex("uploaded")),
                    (System.currentTimeMillis() - cursor.getLong(cursor.getColumnIndex("installation_time")))/1000
            );

            installationsList.add(installations);
        }

        cursor.close();
        return installationsList;
    }

    /**
     * Counts installations still at 0, the same rows getInstallationUploadData(false) returns.
     */
    Integer getInstallationUploadCount() {
        SQLiteDatabase sqlDb = this.getReadableDatabase();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM installations WHERE uploaded = 0", null);
        Integer count = cursor.getCount();

        cursor.close();
        return count;
    }

    /**
     * Row holder for installations. It is a non-static inner class, so each instance belongs to
     * the Database that created it.
     */
    class Installations {

        public Integer location_id;
        public Boolean uploaded;
        public Long elapsed_time;

        Installations (Integer location_id, Integer uploaded, Long elapsed_time) {

            this.location_id = location_id;
            // Any nonzero stored flag becomes true and only 0 becomes false; the Integer is
            // unboxed, so it must not be null.
            this.uploaded = uploaded != 0;
            this.elapsed_time = elapsed_time;
        }
    }
}
