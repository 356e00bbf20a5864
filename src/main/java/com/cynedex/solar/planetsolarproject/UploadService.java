/*
 * Foreground service that uploads each stored installation not yet marked uploaded, with its image
 * files, and reports progress in one notification. Each start action starts a new worker thread
 * and interrupts the previous one, and the `thread` field marks which worker is current. A worker
 * first waits for the one it replaced, then uploads in order. A connection failure starts a
 * 30-minute countdown, after which the worker restarts the service. When the upload finishes or
 * there is nothing to send, the worker leaves the final message visible and stops the service. The
 * stop action ends the service directly.
 */
package com.cynedex.solar.planetsolarproject;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service {
    SharedPreferences sharedPref;
    Database database;
    // Each worker compares this with itself to see whether a newer start has replaced it.
    volatile Thread thread;
    /**
     * The same id is used for startForeground and for every notify, so each update replaces the
     * one ongoing notification.
     */
    public static int NOTIFICATION_UPLOAD_SERVICE = 1101;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Both are reassigned on every start command. Workers read the fields, not a copy, so they
        // use the latest instances.
        sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.shared_pref), Context.MODE_PRIVATE);
        database = new Database(getApplicationContext());

        if (intent.getAction().equals(MainActivity.START_UPLOAD_SERVICE_ACTION)) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // Tapping the notification opens MainActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.planet_logo);
            final NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
            notification.setContentTitle("Planet Upload Manager");
            notification.setSmallIcon(R.drawable.planet_logo);
            notification.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false));
            notification.setContentIntent(pendingIntent);
            notification.setOngoing(true);
            startForeground(NOTIFICATION_UPLOAD_SERVICE, notification.build());
            if (thread != null && thread.isAlive()) {
                // Interrupting ends an older worker's retry countdown at once, because its sleep
                // returns.
                thread.interrupt();
            }
            // The old worker is captured before the field is replaced, so the new worker joins
            // exactly the worker it supersedes.
            final Thread previous = thread;
            thread = new Thread(new Runnable() {
                public void run() {
                    // An uploading worker stops only at its next installation, so this one waits
                    // for it, and no installation is uploaded by two workers at once.
                    while (previous != null && previous.isAlive()) {
                        try {
                            previous.join();
                        } catch (InterruptedException e) {
                            // Replaced while waiting: wait on, then stop at the checks below.
                        }
                    }
                    // uploaded becomes true only if the loop ends without a ConnectException.
                    // count stays 0 unless the list was loaded.
                    Boolean uploaded = false;
                    Integer count = 0;
                    String notificationMessage = "";
                    Intent startIntent = new Intent(getApplicationContext(), UploadService.class);
                    startIntent.setAction(MainActivity.START_UPLOAD_SERVICE_ACTION);
                    // Tapping Retry sends the same start action, which goes through onStartCommand
                    // and interrupts this worker's countdown.
                    PendingIntent retryPendingIntent = PendingIntent.getService(getApplicationContext(), 0, startIntent, 0);
                    try {
                        ArrayList<Database.Installations> installations = database.getInstallationUploadData(false);
                        count = installations.size();
                        for (Database.Installations installation : installations ) {
                            if (thread != Thread.currentThread()) {
                                return;
                            }
                            notificationMessage = "Uploading Location " + installation.location_id + "...";
                            notification.setContentText(notificationMessage);
                            notificationManager.notify(NOTIFICATION_UPLOAD_SERVICE, notification.build());
                            // Only a "Connection Error" reply throws here and ends the loop. Other
                            // server errors return a message, and the loop moves on to the next
                            // installation.
                            uploadInstallation(installation, database.getImageFilesData(installation.location_id));
                            notification.setContentText(notificationMessage + " Done.");
                            notificationManager.notify(NOTIFICATION_UPLOAD_SERVICE, notification.build());
                        }
                        uploaded = true;
                    } catch (ConnectException e) {
                        // notificationMessage names the location in progress. For location 7 this
                        // shows "Uploading Location 7... Failed."
                        notification.setContentText(notificationMessage + " Failed.");
                        notificationManager.notify(NOTIFICATION_UPLOAD_SERVICE, notification.build());
                    }
                    // A replaced worker leaves the notification and the service to the new one.
                    if (thread != Thread.currentThread()) {
                        return;
                    }
                    database.close();
                    if (count > 0) {
                        if (!uploaded) {
                            // The action is added to the shared builder, so every later notify in
                            // the countdown shows Retry Now.
                            notification.addAction(android.R.drawable.ic_menu_rotate, "Retry Now", retryPendingIntent);
                            // Count down 30 minutes before restarting the upload
                            for (Integer i = 30 * 60; i > 0; i--) {
                                // i runs from 1800 down to 1, giving 1800 updates one second
                                // apart.
                                notification.setContentText("Upload Failed. Retrying in " + i + "seconds");
                                notificationManager.notify(NOTIFICATION_UPLOAD_SERVICE, notification.build());
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    // An interrupt from a newer start ends this worker without
                                    // restarting the service.
                                    return;
                                }
                            }
                            // This re-enters onStartCommand with the start action, which creates a
                            // fresh worker that waits for this one to return.
                            startService(startIntent);
                        } else {
                            notification.setContentText("Uploads Completed.");
                            notificationManager.notify(NOTIFICATION_UPLOAD_SERVICE, notification.build());
                            // Passing false leaves the final notification on screen while the
                            // service leaves the foreground state.
                            stopForeground(false);
                            stopSelf();
                        }
                    } else {
                        notification.setContentText("Nothing to Upload.");
                        notificationManager.notify(NOTIFICATION_UPLOAD_SERVICE, notification.build());
                        stopForeground(false);
                        stopSelf();
                    }
                }
            });
            thread.start();
        } else if (intent.getAction().equals(MainActivity.STOP_UPLOAD_SERVICE_ACTION)) {
            stopForeground(false);
            stopSelf();
        }
        // The system will not recreate the service after killing it. Restarts come only from
        // explicit start intents.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started service commands are handled; binding is refused.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Sends the fields action, user_id, location_id and elapsed_time, plus one images[] part per
     * file. On success it marks the installation uploaded and returns the raw reply. A "Connection
     * Error" reply throws ConnectException. Any other server error returns "ERROR: " plus the
     * message, and an unparsable reply returns the parser's message.
     */
    private String uploadInstallation(Database.Installations installation, ArrayList<File> imageList) throws ConnectException {
        String url = getResources().getString(R.string.url_solar_assign);
        String user_id = sharedPref.getString("user_id", "");
        // An IOException leaves this default, which parses as error true with "Connection Error"
        // and so ends in ConnectException below. The org.json parser accepts the single quotes.
        String result = "{'error' : true, 'message' : 'Connection Error'}";
        try {
            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.addHeaderField("User-Agent", "Mozilla/5.0 (Linux; Android 4.2.1; en-us; Nexus 5 Build/JOP40D) AppleWebKit/535.19 (KHTML, like Gecko; googleweblight) Chrome/38.0.1025.166 Mobile Safari/535.19");
            httpRequest.addFormField("action", "UPLOAD");
            httpRequest.addFormField("user_id", user_id);
            httpRequest.addFormField("location_id", String.valueOf(installation.location_id));
            httpRequest.addFormField("elapsed_time", String.valueOf(installation.elapsed_time));
            for (int i=0; i < imageList.size(); i++) {
                httpRequest.addFilePart("images[]", imageList.get(i));
            }
            result = httpRequest.getResponse();
        } catch (IOException e) {
        }
        String errMsg = "";
        try {
            JSONObject response = new JSONObject(result);
            if (!response.getBoolean("error")) {
                database.updateInstallationUpload(installation.location_id);
                database.close();
                return result;
            } else {
                // Only this exact message is treated as a connection failure, which stops the
                // worker's loop and starts the retry countdown.
                if (response.getString("message").equals("Connection Error")) {
                    throw new ConnectException();
                } else {
                    errMsg = "ERROR: " + response.getString("message");
                }
            }
        } catch (JSONException e) {
            errMsg = e.getMessage();
        }
        result = errMsg;
        return result;
    }
}
