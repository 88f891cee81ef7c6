/*
 * Tests LocationService against a local KAppServer. Before each test, the server issues a token,
 * the token is stored as "Bearer <token>", location permissions are granted, and the service is
 * created and started. Fixes are injected through the shadowed LocationManager. reportLocation
 * also idles the service's locationThread, so the send is done before the assertions. Tests script
 * the server's replies through its interval, idle, deactivated and reportRequested fields. They
 * read what arrived from points, keyed by token, and from reports, keyed by report id.
 */
package fi.misano.k_app;

import static fi.misano.k_app.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import fi.misano.k_app.server.KAppServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private KAppServer server;
    private String token;
    private LocationService service;

    @Before
    public void activatedAndTracking() throws Exception {
        server = new KAppServer().start();
        token = server.issueToken();
        Utility.appendToFile(app, "user", "Bearer " + token);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A fix from the GPS provider, a minute after the last one. */
    private void simulateLocation(double lat, double lon) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        // Idling the main looper delivers the fix to the service's listener. Work the service
        // queues on its own thread is left to the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fix, once the service has handled it. */
    private void reportLocation(double lat, double lon) {
        simulateLocation(lat, lon);
        // Running the locationThread looper until idle finishes the handling queued there, so the
        // server has the point before the assertions.
        shadowOf(service.locationThread.getLooper()).idle();
    }

    private List<JSONObject> sent() {
        return server.points.get(token);
    }

    @Test
    public void locationReachesServerAndItsIntervalIsKept() throws Exception {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Location tracking is on", shadowOf(notification).getContentText());

        // The next reply carries an interval of 15, which the app must store.
        server.interval = 15;
        reportLocation(60.17, 24.94);

        assertEquals(1, sent().size());
        assertEquals(60.17, sent().get(0).getDouble("lat"), 0);
        assertEquals(24.94, sent().get(0).getDouble("lon"), 0);
        // The time must be sent as a date-time string that starts with a year-month-day date and a
        // "T".
        assertTrue(sent().get(0).getString("time").matches("\\d{4}-\\d\\d-\\d\\dT.*"));
        assertEquals(15, Utility.getLocUpdateInterval(app));

        // A reply without an interval keeps the interval, and the sent location is not queued.
        server.interval = null;
        reportLocation(60.18, 24.95);
        assertEquals(2, sent().size());
        assertNull(Utility.readFile(app, "data"));
        assertEquals(15, Utility.getLocUpdateInterval(app));
    }

    @Test
    public void samePositionIsSentOnce() {
        reportLocation(60.17, 24.94);
        Location same = new Location(LocationManager.GPS_PROVIDER);
        same.setLatitude(60.17);
        same.setLongitude(24.94);
        // The same coordinates are passed straight to onLocationChanged, with no time advance, and
        // must not produce a second send.
        service.onLocationChanged(same);

        assertEquals(1, sent().size());
    }

    @Test
    public void repliesSwitchIdleActiveAndDeactivate() {
        // A reply marking the token idle must set the device inactive. Removing the mark makes the
        // next reply set it active again.
        server.idle.add(token);
        reportLocation(60.17, 24.94);
        assertFalse(Utility.isDeviceActive(app));

        server.idle.remove(token);
        reportLocation(60.18, 24.95);
        assertTrue(Utility.isDeviceActive(app));

        // A reply that deactivates the token must delete the stored "user" file.
        server.deactivated.add(token);
        reportLocation(60.19, 24.96);
        assertFalse(app.getFileStreamPath("user").exists());
    }

    @Test
    public void unsentLocationIsQueuedAndGoesOutFirst() throws Exception {
        server.stop();
        // A server that never answers holds the send, but not the main thread.
        try (ServerSocket silent = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
            long start = System.currentTimeMillis();
            simulateLocation(60.17, 24.94);
            // The fix must be handled in under 4000 ms, which shows the blocked send runs off the
            // main thread.
            assertTrue(System.currentTimeMillis() - start < 4000);
        }
        // Once the send fails, the location must be queued in the "data" file.
        waitFor(() -> Utility.readFile(app, "data") != null);
        assertTrue(Utility.readFile(app, "data").contains("\"lat\":60.17"));

        // With the server back, the queued 60.17 fix must be sent before the new 60.18 fix, and
        // the queue file must then be removed.
        server.start();
        reportLocation(60.18, 24.95);
        assertEquals(2, sent().size());
        assertEquals(60.17, sent().get(0).getDouble("lat"), 0);
        assertEquals(60.18, sent().get(1).getDouble("lat"), 0);
        assertNull(Utility.readFile(app, "data"));
    }

    @Test
    public void requestedErrorReportUploadsTheLog() {
        // A reply that carries report id 42 must make the app upload its log under that id. The
        // log must include entries written from onLocationChanged.
        server.reportRequested = 42;
        reportLocation(60.17, 24.94);

        waitFor(() -> server.reports.containsKey(42L));
        assertTrue(server.reports.get(42L).contains("onLocationChanged"));
    }

    @Test
    public void startAgainReplacesTheApiClientAndForcesTheNextLocation() {
        reportLocation(60.17, 24.94);
        GoogleApiClient first = service.apiClient;
        Utility.setForceLocUpdate(app, true);
        // A second start command must disconnect the earlier API client. Because the forced update
        // flag is set, the same position must then be sent again, giving 2 points.
        service.onStartCommand(null, 0, 2);
        assertFalse(first.isConnected());

        reportLocation(60.17, 24.94);
        assertEquals(2, sent().size());
    }

    /** A report from activity recognition, through the PendingIntent that the service gave. */
    private void recognize(int type, int confidence) throws Exception {
        // Clearing the started services makes the next one read the intent delivered by the
        // recognition report.
        shadowOf(app).clearStartedServices();
        ActivityRecognition.ActivityRecognitionApi.report(app, new ActivityRecognitionResult(
                List.of(new DetectedActivity(type, confidence))));
        // The recognition intent service is built from that intent and run on this thread, so its
        // effect is visible at once.
        Robolectric.buildIntentService(ActivityRecognitionService.class,
                shadowOf(app).getNextStartedService()).create().handleIntent();
    }

    @Test
    public void twoStillReportsDropLocationsUntilMovement() throws Exception {
        // One STILL report at confidence 100 is not enough; the second one marks the device still.
        recognize(DetectedActivity.STILL, 100);
        assertFalse(Utility.isDeviceStill(app));
        recognize(DetectedActivity.STILL, 100);
        assertTrue(Utility.isDeviceStill(app));
        // While the device is still, only one of these two fixes reaches the server.
        reportLocation(60.17, 24.94);
        reportLocation(60.18, 24.95);
        assertEquals(1, sent().size());

        // A WALKING report at confidence 90 must clear the still state and start LocationService
        // again. After that, the next fix is sent.
        recognize(DetectedActivity.WALKING, 90);
        assertFalse(Utility.isDeviceStill(app));
        assertEquals(LocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        reportLocation(60.19, 24.96);
        assertEquals(2, sent().size());
    }
}
