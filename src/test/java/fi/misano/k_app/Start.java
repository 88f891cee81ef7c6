/*
 * Starts the app the way a launcher does, with a local KAppServer, and prints the action bar, the
 * view tree, any permission request and any showing dialog. It asserts nothing. When the
 * activation property is set, it also logs in and prints the reply, the stored user and the app
 * log. The server is stopped in finally, so a failure in any step still frees it.
 */
package fi.misano.k_app;

import static fi.misano.k_app.Waits.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fi.misano.k_app.server.KAppServer;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts K-app as a phone's launcher would, with the K-app server stand-in up, and prints what the
 * screen shows. -Dkapi.numbers=a,b are the numbers that the server activates; -Dactivation=n types
 * n, presses Login and prints the answer, the stored user and the app log.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // If kapi.numbers is unset, "".split(",") gives an array of one empty string rather than
        // an empty array.
        KAppServer server = new KAppServer(System.getProperty("kapi.numbers", "").split(",")).start();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("fi.misano.k_app");
            // The activity class is resolved by name from the launch intent, so the run follows
            // whatever activity the manifest marks as the launcher.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();

            ActionBar actionBar = activity.getActionBar();
            System.out.println("Action bar: " + actionBar.getTitle() + ", icon shown: "
                    + ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_HOME) != 0));
            print(activity.findViewById(android.R.id.content), "");
            // This is null when the activity made no permission request, which is why it is
            // checked before printing.
            if (shadowOf(activity).getLastRequestedPermission() != null) {
                System.out.println("Asks for: " + Arrays.toString(
                        shadowOf(activity).getLastRequestedPermission().requestedPermissions));
            }
            printDialog();

            String number = System.getProperty("activation");
            if (number != null) {
                ((EditText) activity.findViewById(R.id.editTextDialogPassword)).setText(number);
                activity.findViewById(R.id.btnLogin).performClick();
                // A ProgressDialog is itself an AlertDialog and shows while the request runs.
                // Waiting past it reaches the answer dialog.
                waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
                printDialog();
                System.out.println("user: " + Utility.readFile(activity, "user"));
                System.out.println("App log:\n" + new String(
                        Files.readAllBytes(AppLog.getLogFile().toPath())));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Prints the view tree depth-first, indenting two spaces per level. Any TextView, including
     * its subclasses such as EditText and Button, has its text in quotes.
     */
    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void printDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing is printed, so a dismissed earlier one is skipped.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
    }
}
