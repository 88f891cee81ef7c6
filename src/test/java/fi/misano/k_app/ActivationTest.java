/*
 * Activation tests through the login form, run against a local KAppServer that accepts only the
 * numbers given to its constructor. A known number stores a Bearer token that the server issued,
 * then starts tracking. A wrong or empty number, or an unreachable server, shows its own error
 * dialog. The server field is stopped after each test; a test that stops it early sets it to null
 * so it is not stopped twice. Replies arrive on background tasks, so the Waits helpers poll while
 * idling the main looper.
 */
package fi.misano.k_app;

import static fi.misano.k_app.Waits.waitFor;
import static fi.misano.k_app.Waits.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import fi.misano.k_app.server.KAppServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private KAppServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds a fresh activity, types the number into the password field and presses Login. The
     * reply is left to the caller to wait for.
     */
    private static MainActivity login(String number) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.editTextDialogPassword)).setText(number);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void knownNumberActivatesAndStartsTracking() throws Exception {
        server = new KAppServer("123456").start();
        MainActivity activity = login("123456");

        AlertDialog dialog = waitForDialog("Device succesfully activated");
        // The token file may be written after the success dialog appears, so the test polls for it
        // before reading it.
        waitFor(() -> Utility.readFile(activity, "user") != null);
        String user = Utility.readFile(activity, "user");
        assertTrue(user.startsWith("Bearer "));
        // The stored value is "Bearer " plus the token, so stripping the 7-character prefix must
        // give a token that the server handed out.
        assertTrue(server.tokens.contains(user.substring("Bearer ".length())));
        assertEquals(LocationService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the OK button's handler, which is what finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overwriteReplacesOnlyTheNamedFile() {
        Context app = RuntimeEnvironment.getApplication();
        Utility.appendToFile(app, "user", "Bearer token");
        Utility.appendToFile(app, "data", "old");
        FileWriterTask writer = new FileWriterTask(app);
        // Writing "data" in overwrite mode must leave the "user" file alone.
        writer.writeFile("new", "data", "overwrite");
        assertEquals("Bearer token", Utility.readFile(app, "user"));
        // A mode read at runtime is not the same String object as the literal.
        writer.writeFile("newer", "data", new String("overwrite"));
        // Replacing the file with a non-literal mode string shows that the mode is compared by
        // content, not by reference.
        assertEquals("newer", Utility.readFile(app, "data"));
    }

    @Test
    public void refusedNumberAndMissingServerShowTheirErrors() throws Exception {
        server = new KAppServer("123456").start();
        login("654321");
        waitForDialog("Incorrect activation number!");
        // An empty number gets the same message as a wrong one.
        login("");
        waitForDialog("Incorrect activation number!");

        // With the server gone, the next login cannot connect. Setting the field to null keeps
        // stopServer from stopping it a second time.
        server.stop();
        server = null;
        MainActivity activity = login("123456");
        waitForDialog("Connection to server fail");
        // A failed connection must not leave a "user" file behind.
        assertFalse(activity.getFileStreamPath("user").exists());
    }
}
