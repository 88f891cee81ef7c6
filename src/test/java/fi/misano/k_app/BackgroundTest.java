/*
 * Checks the work done outside the screens. This covers the repeating alarm that trims the app log
 * and restarts LocationService, the boot broadcast that starts the service and the alarm, and the
 * uncaught-exception handler installed by the application's onCreate. The app and alarms fields
 * come from Robolectric's application.
 */
package fi.misano.k_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    private String nextStartedService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void alarmTrimsLogAndRestartsService() throws Exception {
        // An 11 MiB log of 11534336 bytes: the first 5767168 bytes are 'a' and the last 5767168
        // are 'b'.
        int size = 11 * 1024 * 1024;
        byte[] half = new byte[size / 2];
        try (FileOutputStream log = new FileOutputStream(AppLog.getLogFile())) {
            Arrays.fill(half, (byte) 'a');
            log.write(half);
            Arrays.fill(half, (byte) 'b');
            log.write(half);
        }

        // Schedules the repeating alarm, whose interval must be 30 minutes, that is 1800000 ms.
        Utility.checkAndStartAlarm(app);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(30 * 60 * 1000, alarm.interval);
        // The alarm is fired by sending its PendingIntent by hand. Idling the main looper then
        // runs the receiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        File log = AppLog.getLogFile();
        // After trimming, the log must hold at least the newer 'b' half, plus at most 8191 bytes
        // of newer entries. It must also start with 'b', so the older 'a' half was dropped.
        assertTrue(log.length() >= size / 2 && log.length() < size / 2 + 8192);
        assertEquals('b', new FileReader(log).read());
        assertEquals(LocationService.class.getName(), nextStartedService());
    }

    @Test
    public void bootStartsServiceAndAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LocationService.class.getName(), nextStartedService());
        // The alarm's saved intent must target AlarmReceiver, the receiver the previous test
        // fired.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm()
                .operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
        // The default handler is process-wide, so it is saved here and restored in finally, even
        // if a step fails.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        try {
            // This recording handler becomes the "previous" handler that onCreate wraps.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
            app.onCreate();
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("lost on a thread");
            });
            thread.start();
            // Joining ensures the uncaught exception has reached the handler before the assertions
            // run.
            thread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        // The exception must be passed on to the wrapped handler after being logged.
        assertEquals("lost on a thread", handedOn.get(0).getMessage());
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "k_app_log.txt").toPath()));
        assertTrue(log.contains("java.lang.IllegalStateException: lost on a thread"));
    }
}
