/*
 * Activation screen and entry point for tracking. If LocationService is already running, it forces
 * one location update and shows a dialog. Otherwise it shows the login layout, checks Play
 * services, offers a protected-apps prompt and requests location permissions. A stored user token
 * means the device was activated earlier, so the service is started and the activity closes.
 * Without a token, the OK button sends the entered number through ConnectTask. handleLoginResponse
 * and onActivationError are the public entry points for the outcome. Static fields hold the token,
 * the login reply and this activity as a shared context.
 */
package fi.misano.k_app;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static String token = null;
    private static boolean activated;
    private static JSONObject loginResponse;
    /**
     * Set to the activity itself in onCreate, so getAppContext returns an Activity that can host
     * dialogs.
     */
    private static Context appContext;
    private static void setAppContext(Context appContext) {
        MainActivity.appContext = appContext;
    }
    private static void setToken(String value) {
        token = value;
    }

    public static Context getAppContext() {
        return appContext;
    }

    private EditText passwordField;

    /**
     * Matches by fully qualified class name among the services ActivityManager reports.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void setupButtons(Context context) {
        Button buttonOK = (Button) findViewById(R.id.btnLogin);
        Button buttonCancel = (Button) findViewById(R.id.btnCancel);
        Button buttonInfo = (Button) findViewById(R.id.btnHelp);

        //for setting the ok button
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without Play services the login is abandoned; checkGooglePlayServices has
                // already shown the system dialog where one exists.
                if (checkGooglePlayServices() != ConnectionResult.SUCCESS) {
                    return;
                }
                //Dismiss the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                EditText passwordField = (EditText) findViewById(R.id.editTextDialogPassword);
                // The raw number is kept as the token for now; handleLoginResponse later replaces
                // it with the server's id_token.
                setToken(passwordField.getText().toString());
                // JSONObject.quote escapes the input, so a typed ab"c goes into the body as
                // "ab\"c".
                String json = "{\"token\":" + JSONObject.quote(passwordField.getText().toString()) + "}";
                AppLog.logInfo("Connect", "start");
                ConnectTask task = new ConnectTask(MainActivity.this);
                // The entered number goes both in the body and in the second argument, where
                // LocationService passes its stored token.
                task.execute(json, passwordField.getText().toString(), "POST");
            }
        });

        //for setting the cancel button
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder adb = new AlertDialog.Builder(v.getContext());
                adb.setTitle(getString(R.string.help_title));
                adb.setMessage(getString(R.string.help_message));
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
                adb.create().show();
            }
        });
    }

    /**
     * True when at least one activity can handle the intent; used to check that the vendor
     * settings screen exists before offering it.
     */
    private boolean isIntentResolvable(Intent intent) {
        final PackageManager packageManager = getPackageManager();

        // Check whether the intent can be resolved.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds on the static context, which is this activity, because an AlertDialog needs an
     * activity window.
     */
    private void showMessage(String message) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getAppContext());
        adb.setTitle(message);
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        adb.create().show();
    }

    // Asks the user to enable the app in Huawei's Protected Apps settings
    private void showProtectedAppsDialog() {
        SharedPreferences settings = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
        // Once the user ticks the box, or the screen is found to be absent, the prompt is not
        // shown again.
        boolean skipMessage = settings.getBoolean("skipProtectedAppsMessage", false);
        if (!skipMessage) {
            final SharedPreferences.Editor editor = settings.edit();
            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity");
            if (isIntentResolvable(intent)) {
                AppCompatCheckBox checkBox = new AppCompatCheckBox(this);
                checkBox.setText("Do not show again");
                // The choice is saved as soon as the box changes, even if the dialog is then
                // closed with Cancel.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        editor.putBoolean("skipProtectedAppsMessage", isChecked);
                        editor.apply();
                    }
                });
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Huawei Protected Apps")
                        .setMessage(String.format("%s requires to be enabled in 'Protected Apps' to function properly.%n",
                                getString(R.string.app_name)))
                        .setView(checkBox)
                        .setPositiveButton("Protected Apps", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                openProtectedAppsSettings();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                // With no such settings screen, the skip flag is stored at once, so the lookup is
                // not repeated on later launches.
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            }
        }
    }

    /**
     * Opens the screen through the am shell command instead of startActivity. On API 17 and later
     * it adds --user with this process's user serial. An IOException from exec is ignored, so a
     * failure shows nothing.
     */
    private void openProtectedAppsSettings() {
        try {
            String cmd;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerialNumber();
            } else {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            }
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    /**
     * Reaches Process.myUserHandle and UserManager.getSerialNumberForUser by reflection. A missing
     * UserManager, a failed lookup or a failed invocation leaves the empty string.
     */
    private String getUserSerialNumber() {
        String userSerial = "";
        Object userManager = getSystemService(Context.USER_SERVICE);
        if (userManager == null) return userSerial;
        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle",
                    (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser",
                    myUserHandle.getClass());
            Long result = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (result != null) {
                userSerial = String.valueOf(result);
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException |
                IllegalAccessException ignored) {
        }
        return userSerial;
    }

    /**
     * Returns the availability code; only SUCCESS lets the login continue.
     */
    private int checkGooglePlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        AppLog.logDebug("isGooglePlayServicesAvailable return " + result);
        if (result != ConnectionResult.SUCCESS) {
            // Shows the system dialog to resolve the problem, where the user can; 9000 is the
            // request code for its result.
            Dialog dialog = googleAPI.getErrorDialog(this, result, 9000);
            if (dialog != null) {
                dialog.show();
            }
        }
        return result;
    }

    /**
     * Used both after a fresh activation and when a stored token is found at launch.
     */
    private void startLocationService() {
        Intent intent = new Intent(this, LocationService.class);
        startService(intent);
        Utility.checkAndStartAlarm(this);
    }

    private final int permissionRequestCode = 1;
    private final int secondaryRequestCode = 2;

    /**
     * Asks only for the permissions not yet granted, and makes no request when both are held; the
     * answer comes back under request code 1.
     */
    private void requestLocationPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            String[] permissions = listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]);
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
            }
            case secondaryRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
            }
        }
    }

    /**
     * Not cancelable, so OK is the only way out, and it finishes the activity passed in.
     */
    void showAlreadyRunningDialog(final MainActivity context) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("K-app is already running. Your location was updated.").setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        context.finish();
                    }
                });
        AlertDialog ad = adb.create();
        ad.show();
    }

    /**
     * Takes id_token from the JSON reply and writes it with a "Bearer " prefix to the user file,
     * replacing any earlier content; LocationService reads that file as its token. The service and
     * alarm then start, and the activated dialog is shown.
     */
    public void handleLoginResponse(String response) {
            try {
                MainActivity.loginResponse = new JSONObject(response);
                token = loginResponse.getString("id_token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // For example, an id_token abc is stored as "Bearer abc".
            token = "Bearer " + token;
            AppLog.logDebug("loginDialog: Filewriter start");
            FileWriterTask fwTask = new FileWriterTask(this);
            fwTask.execute(token, "user", "overwrite");
            activated = true;
            startLocationService();
            // An empty view replaces the login form behind the dialog.
            setContentView(new View(this));
            showActivatedDialog(this);
            Utility.logVersionInfo(this);
    }

    void showActivatedDialog(final MainActivity context) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Device succesfully activated");
        adb.setMessage("K-app will move to background").setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        context.finish();
                    }
                });
        AlertDialog ad = adb.create();
        ad.show();
    }

    /**
     * Only 401 and 900 are handled, each deleting the user file and showing a message; other codes
     * change nothing here.
     */
    public void onActivationError(int responseCode) {
        if (responseCode == 401) {
            //Delete generated token
            appContext.getFileStreamPath("user").delete();
            showMessage("Incorrect activation number!");
        } else if (responseCode == 900) {
            //Delete generated token
            appContext.getFileStreamPath("user").delete();
            showMessage("Connection to server fail");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activated is static, so each create resets it before the token check decides it again.
        activated = false;
        setAppContext(this);

        AppLog.logDebug("MainActivity.onCreate");
        Utility.logVersionInfo(this);
        Utility.setForceLocUpdate(this, false);
        // -1 matches no DetectedActivity type, so the first STILL result after a launch cannot
        // mark the device still on its own.
        Utility.setLastActivity(this, -1);
        Utility.setDeviceStill(this, false);

        if (isServiceRunning(LocationService.class, getApplicationContext())) {
            AppLog.logDebug("LocationService already running");
            Utility.checkAndStartAlarm(this);
            AppLog.logDebug("MainActivity.onCreate: sending one loc udate...");
            // Raising the force flag before startService makes onStartCommand rebuild the
            // connection, and the next fix skips filtering, so one location is sent.
            Utility.setForceLocUpdate(this, true);
            startService(new Intent(this, LocationService.class));
            showAlreadyRunningDialog(this);
        } else {
            setContentView(R.layout.activity_main);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setIcon(R.mipmap.ic_launcher);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            passwordField = (EditText) findViewById(R.id.editTextDialogPassword);

            checkGooglePlayServices();
            showProtectedAppsDialog();
            requestLocationPermissions();

            //Check if there exists a token stored in storage
            activated = (Utility.readFile(this, "user") != null);

            // A stored token means activation happened earlier, so the activity only starts the
            // service and closes.
            if (!activated) {
                AppLog.logDebug("First launch", "OK");
                setupButtons(appContext);
            } else {
                startLocationService();
                finish();
            }
        }
    }
}
