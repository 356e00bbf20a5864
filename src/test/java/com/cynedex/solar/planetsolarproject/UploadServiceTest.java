package com.cynedex.solar.planetsolarproject;

import static com.cynedex.solar.planetsolarproject.TestSupport.storeCompletedSite;
import static com.cynedex.solar.planetsolarproject.TestSupport.storeSites;
import static com.cynedex.solar.planetsolarproject.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The upload service with no server to reach; ServerJobsTest uploads to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    private static ServiceController<UploadService> start(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadService.class).setAction(action);
        return Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
    }

    private static Notification notification(UploadService service) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(UploadService.NOTIFICATION_UPLOAD_SERVICE);
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void serviceStopsWhenNothingIsPendingOrWhenAskedTo() throws Exception {
        UploadService idle = start(MainActivity.START_UPLOAD_SERVICE_ACTION).get();
        idle.thread.join(10000);
        assertEquals("Nothing to Upload.", text(notification(idle)));
        assertTrue(shadowOf(idle).isStoppedBySelf());

        UploadService stopped = start(MainActivity.STOP_UPLOAD_SERVICE_ACTION).get();
        assertTrue(shadowOf(stopped).isStoppedBySelf());
    }

    @Test
    public void connectionFailureCountsDownToARetryAndKeepsTheUploadPending() throws Exception {
        Database database = storeSites();
        storeCompletedSite(database, 101, 1);

        UploadService service = start(MainActivity.START_UPLOAD_SERVICE_ACTION).get();
        waitUntil(() -> notification(service) != null && text(notification(service)).startsWith("Upload Failed. Retrying in "));
        service.thread.interrupt();
        service.thread.join(10000);

        assertEquals("Retry Now", notification(service).actions[0].title.toString());
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(1, (int) database.getInstallationUploadCount());
    }

    @Test
    public void secondStartDuringAnUploadSendsEachInstallationOnce() throws Exception {
        Database database = storeSites();
        storeCompletedSite(database, 101, 1);
        // A server on the app's port that holds the first upload until the second start is in.
        AtomicInteger uploads = new AtomicInteger();
        CountDownLatch secondStart = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(18089), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            if (uploads.incrementAndGet() == 1) {
                try {
                    secondStart.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] reply = "{\"error\": false, \"message\": \"Saved\"}".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        ServiceController<UploadService> controller = start(MainActivity.START_UPLOAD_SERVICE_ACTION);
        try {
            waitUntil(() -> uploads.get() == 1);
            controller.startCommand(0, 2);
            secondStart.countDown();
            controller.get().thread.join(10000);
        } finally {
            server.stop(0);
        }

        assertEquals(1, uploads.get());
        assertEquals(0, (int) database.getInstallationUploadCount());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
