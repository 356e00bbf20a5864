/*
 * End-to-end tests of registration, activation, site sync and photo upload against a server run as
 * a separate process from stubs/SolarServer.java. The server starts once for the whole class and
 * is destroyed after it. A daemon thread copies the server's output lines into console. The tests
 * read activation codes and upload confirmations from those lines through consoleLine. The tests
 * drive Register, MainActivity and UploadService directly and poll with waitUntil until the
 * background work is done.
 */
package com.cynedex.solar.planetsolarproject;

import static com.cynedex.solar.planetsolarproject.TestSupport.preferences;
import static com.cynedex.solar.planetsolarproject.TestSupport.storeCompletedSite;
import static com.cynedex.solar.planetsolarproject.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Registration, activation, sync and upload against the server stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Shared by every test in the class. Output from earlier tests stays in console, so patterns
     * include the user id.
     */
    static Process server;
    /**
     * The reader thread appends while the test thread iterates in consoleLine.
     * CopyOnWriteArrayList lets that iteration run over a snapshot, without a
     * ConcurrentModificationException.
     */
    static final List<String> console = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Uses the java binary of the JVM running the tests to launch the single source file.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Started as the README says, on its default port, the one of the app's URLs.
        server = new ProcessBuilder(java, "stubs/SolarServer.java").redirectErrorStream(true).start();
        // Reads until the process's output ends. Any exception simply ends the thread.
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    console.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // Being a daemon, the reader cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Waits up to 30 s for the first line of output and stops as soon as one arrives. The
        // message includes everything read, so a failed start shows the server's output.
        long end = System.currentTimeMillis() + 30000;
        while (console.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("server stand-in did not start: " + console, console.toString().contains("SolarServer on port"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Waiting for the process to exit frees its port before anything else runs.
        server.destroy();
        server.waitFor();
    }

    /**
     * Polls until any console line contains a match and returns the match's last capture group.
     * For "Activation code for user 12: (\\d+)" and the line "Activation code for user 12: 4821",
     * this returns "4821". With no groups it returns the whole match, so it also works as a plain
     * wait.
     */
    private static String consoleLine(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        // A one-element array lets the lambda hand its result out.
        String[] found = new String[1];
        waitUntil(() -> {
            for (String line : console) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    found[0] = matcher.group(matcher.groupCount());
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Calls the click handler directly with a null view. It then waits until Register clears
     * submitRequestClicked, which marks the reply as handled.
     */
    private static void requestRegistration(Register register, String name, String phone) throws Exception {
        ((EditText) register.findViewById(R.id.user_name)).setText(name);
        ((EditText) register.findViewById(R.id.phone_no)).setText(phone);
        register.onSubmitRequestButtonClick(null);
        waitUntil(() -> !register.submitRequestClicked);
    }

    private static void activate(Register register, String code) throws Exception {
        ((EditText) register.findViewById(R.id.activationCode)).setText(code);
        register.onSubmitActivationButtonClick(null);
        waitUntil(() -> !register.submitActivationClicked);
    }

    /** Registers and activates this device through the Register screen; returns its user id. */
    private static String registerDevice(Register register, String name) throws Exception {
        // A successful request stores user_id in the preferences. The activation code is then read
        // from the server's output for that user.
        requestRegistration(register, name, "9800012345");
        String userId = preferences().getString("user_id", "");
        activate(register, consoleLine("Activation code for user " + userId + ": (\\d+)"));
        return userId;
    }

    private static MainActivity syncedMainActivity() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitUntil(() -> main.findViewById(R.id.RegisteredLayout).getVisibility() == View.VISIBLE);
        return main;
    }

    @Test
    public void registrationRequestShowsTheActivationFormOrTheServersError() throws Exception {
        Register register = Robolectric.setupActivity(Register.class);

        // An empty name makes the server refuse the request. The error stays on screen until 2000
        // ms of looper time pass, and requested stays false.
        requestRegistration(register, "", "9800012345");
        assertEquals("ERROR: Name and phone number are required.", text(register, R.id.submitRequestErrorText));
        assertEquals(View.VISIBLE, register.findViewById(R.id.failedLayout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.INVISIBLE, register.findViewById(R.id.failedLayout).getVisibility());
        assertFalse(preferences().getBoolean("requested", false));

        // A valid request stores a numeric user id and the name, then switches from the request
        // form to the activation form.
        requestRegistration(register, "Field Team 7", "9800012345");
        String userId = preferences().getString("user_id", "");
        assertTrue(userId.matches("\\d+"));
        assertEquals("Field Team 7", preferences().getString("user_name", ""));
        assertEquals(View.VISIBLE, register.findViewById(R.id.activateLayout).getVisibility());
        assertEquals(View.INVISIBLE, register.findViewById(R.id.requestLayout).getVisibility());
        assertEquals("User Id: " + userId, text(register, R.id.registrationDetails));
        assertEquals(View.VISIBLE, register.findViewById(R.id.successLayout).getVisibility());
    }

    @Test
    public void activationRegistersTheDeviceAndMainActivitySyncsItsSites() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.onRegisterButtonClick(null);
        // Register is opened by MainActivity for a result, so it is built from the intent
        // MainActivity started.
        Intent registerIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Register register = Robolectric.buildActivity(Register.class, registerIntent).setup().get();
        requestRegistration(register, "Field Team 8", "9800012346");
        String userId = preferences().getString("user_id", "");

        // A wrong code shows the server's error and leaves Register open; the code the server
        // printed registers the device and finishes the screen.
        activate(register, "wrong");
        assertEquals("ERROR: Invalid activation code.", text(register, R.id.submitActivateErrorText));
        assertFalse(register.isFinishing());

        activate(register, consoleLine("Activation code for user " + userId + ": (\\d+)"));
        assertTrue(preferences().getBoolean("registered", false));
        assertTrue(register.isFinishing());

        // MainActivity gets the result with RESULT_CANCELED. The checks below rely only on the
        // stored registered flag.
        shadowOf(main).receiveResult(registerIntent, Activity.RESULT_CANCELED, null);
        waitUntil(() -> main.findViewById(R.id.RegisteredLayout).getVisibility() == View.VISIBLE);
        assertEquals("Hello Field Team 8!", text(main, R.id.registeredUser));
        assertEquals("User Id: " + userId, text(main, R.id.registeredUserId));
        Database database = new Database(main);
        assertTrue(main.getDatabasePath(main.getString(R.string.database)).exists());
        // The sync stores the server's 3 groups and 7 locations, together with location 101's
        // details and a sync timestamp.
        assertEquals(3, database.getGroupData().size());
        assertEquals(7, (int) database.getLocationCount());
        assertEquals("Asha Rao", database.getLocationData(101).bpm_name);
        assertFalse(preferences().getString("timestamp", "").isEmpty());
    }

    @Test
    public void completedLocationIsUploadedAndComesBackUploadedOnTheNextSync() throws Exception {
        // Registering and syncing first gives location 201 in state ASSIGNED. storeCompletedSite
        // then completes it with 2 photos and a pending upload.
        String userId = registerDevice(Robolectric.setupActivity(Register.class), "Field Team 9");
        syncedMainActivity();
        Database database = new Database(RuntimeEnvironment.getApplication());
        assertEquals("ASSIGNED", database.getLocationData(201).status);
        storeCompletedSite(database, 201, 2);

        Intent start = new Intent(RuntimeEnvironment.getApplication(), UploadService.class)
                .setAction(MainActivity.START_UPLOAD_SERVICE_ACTION);
        // The service runs its upload on its own thread; join waits up to 30 s for it to end.
        UploadService service = Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1).get();
        service.thread.join(30000);

        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // A finished upload leaves the "Uploads Completed." notification, stops the service and
        // clears the pending installation upload.
        assertEquals("Uploads Completed.", shadowOf(notifications).getNotification(UploadService.NOTIFICATION_UPLOAD_SERVICE)
                .extras.getCharSequence("android.text").toString());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, (int) database.getInstallationUploadCount());
        // The trailing space stops a longer user id that starts with this one from matching.
        consoleLine("Saved 2 photos of location 201 by user " + userId + " ");

        // The next sync reports 201 as UPLOADED and leaves 101 ASSIGNED.
        syncedMainActivity();
        assertEquals("UPLOADED", database.getLocationData(201).status);
        assertEquals("ASSIGNED", database.getLocationData(101).status);
    }
}
