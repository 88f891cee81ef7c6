/*
 * Robolectric checks of the main activity's first screen. They cover what a fresh launch shows and
 * asks for, the help and cancel buttons, the launch taken when a user token is already stored, and
 * the Protected Apps prompt. Each test builds its own MainActivity. It then reads views, the
 * latest AlertDialog, the shadowed alarm, activity and package managers, and the "ProtectedApps"
 * shared preferences.
 */
package fi.misano.k_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivationScreenTest {

    @Test
    public void launchShowsActivationScreenAndAsksForLocation() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(activity.findViewById(R.id.editTextDialogPassword) instanceof EditText);
        assertTrue(activity.getActionBar().isShowing());
        // Only the last permission request is read, so fine and coarse location must come in one
        // request and in this order.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[1]);
        // No Protected Apps screen here: the prompt is turned off at once.
        assertTrue(activity.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE)
                .getBoolean("skipProtectedAppsMessage", false));
    }

    /**
     * Help must open a dialog whose title and message come from the help string resources, and
     * Cancel must finish the activity.
     */
    @Test
    public void helpShowsItsDialogAndCancelClosesTheScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.findViewById(R.id.btnHelp).performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.help_title), shadowOf(help).getTitle());
        assertEquals(activity.getString(R.string.help_message), shadowOf(help).getMessage());

        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * A stored "user" token makes setup skip the login form. The activity finishes at once, after
     * starting LocationService and scheduling an alarm.
     */
    @Test
    public void storedUserStartsTrackingAndRunningServiceIsUpdated() {
        Application app = RuntimeEnvironment.getApplication();
        Utility.appendToFile(app, "user", "Bearer token");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.isFinishing());
        assertEquals(LocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // Reports LocationService as already running, so the second launch takes the branch that
        // only forces a location update.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationService.class);
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setServices(List.of(running));
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("K-app is already running. Your location was updated.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(Utility.isForceLocUpdate(app));
        // getNextStartedService takes starts off a queue, and the first one was consumed above, so
        // this is the start made by the second launch.
        assertEquals(LocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * With a Protected Apps activity in the package manager, the prompt is shown and the skip flag
     * stays false. Clicking the prompt's own view turns the flag on.
     */
    @Test
    public void protectedAppsPromptCanBeTurnedOff() {
        Application app = RuntimeEnvironment.getApplication();
        // Adding this component is what makes the app find a Protected Apps screen to point at.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        Robolectric.setupActivity(MainActivity.class);

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Huawei Protected Apps", shadowOf(prompt).getTitle());
        assertFalse(app.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE)
                .getBoolean("skipProtectedAppsMessage", false));
        // The flag is set by clicking the dialog's custom view, not by one of its buttons.
        shadowOf(prompt).getView().performClick();
        assertTrue(app.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE)
                .getBoolean("skipProtectedAppsMessage", false));
    }
}
