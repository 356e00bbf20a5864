package com.cynedex.solar.planetsolarproject;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Helpers shared by the tests. */
final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.shared_pref), 0);
    }

    /** Groups 1 and 2, and group 1's locations 101 (ASSIGNED) and 102 (UPLOADED), as a sync stores them. */
    static Database storeSites() {
        Database database = new Database(RuntimeEnvironment.getApplication());
        database.syncGroupData(1, "Hillside Batch 1", "ACTIVE");
        database.syncGroupData(2, "Riverside Batch 2", "ACTIVE");
        database.syncLocationData(101, 1, "East", "Hills", "Hillside", "North", "Hillside HO", "Ashford BO",
                "560101", "Asha Rao", "9800000101", "ASSIGNED");
        database.syncLocationData(102, 1, "East", "Hills", "Hillside", "North", "Hillside HO", "Birchwood BO",
                "560102", "Bala Nair", "9800000102", "UPLOADED");
        return database;
    }

    /** A photo of the location as the camera leaves it: a JPEG file and its images row. */
    static ImageDetails storePhoto(Database database, int locationId) throws Exception {
        ImageDetails photo = new ImageDetails(locationId, RuntimeEnvironment.getApplication());
        writeJpeg(photo.image_path, 640, 480);
        database.insertImageData(photo);
        // Photo names hold the time in milliseconds.
        Thread.sleep(2);
        return photo;
    }

    /** A location with its photos, completed as LocationActivity completes it: its upload is pending. */
    static void storeCompletedSite(Database database, int locationId, int photos) throws Exception {
        for (int i = 0; i < photos; i++) {
            storePhoto(database, locationId);
        }
        database.updateLocationStatus(locationId, "COMPLETED");
        database.insertInstallationData(locationId);
        database.markImagesForUpload(locationId);
    }

    static void writeJpeg(File file, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.ORANGE);
        graphics.fillRect(0, 0, width / 2, height / 2);
        ImageIO.write(image, "jpg", file);
    }
}
