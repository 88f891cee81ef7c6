/*
 * Appends timestamped entries to one text file in the app's private files directory, found through
 * KAppApplication's application context on every call. Each public logging method writes two lines
 * through writeLine: first a header with the level and the local date-time, then the message, with
 * "tag: " in front when a tag is given. Every write reopens the file in append mode and closes it
 * again, so no writer is kept between calls, and nothing is written while the context is still
 * null. trimLogFile keeps the file's size bounded, and getLogFile gives callers its location.
 */
package fi.misano.k_app;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Calendar;

public class AppLog {

    private static final String logFileName = "k_app_log.txt";


    public static void logInfo(String message) {

        writeLine("INFO, " + getTimestamp());
        writeLine(message);
    }

    public static void logInfo(String tag, String message) {

        writeLine("INFO, " + getTimestamp());
        writeLine(tag + ": " + message);
    }

    public static void logDebug(String message) {

        writeLine("DEBUG, " + getTimestamp());
        writeLine(message);
    }

    public static void logDebug(String tag, String message) {

        writeLine("DEBUG, " + getTimestamp());
        writeLine(tag + ": " + message);
    }

    public static void logError(String message) {

        writeLine("ERROR, " + getTimestamp());
        writeLine(message);
    }

    public static void logError(String tag, String message) {

        writeLine("ERROR, " + getTimestamp());
        writeLine(tag + ": " + message);
    }

    /**
     * Log.getStackTraceString produces the whole printed trace, so the body of this entry spans
     * several lines.
     */
    public static void logError(Exception ex) {

        final String stackTraceString = Log.getStackTraceString(ex);
        writeLine("ERROR, " + getTimestamp());
        writeLine(stackTraceString);
    }


    /**
     * Returns null until the application context exists, so callers must check the result before
     * they open the file.
     */
    public static File getLogFile() {

        Context context = KAppApplication.getAppContext();
        if (context != null) {
            return new File(context.getFilesDir(), logFileName);
        } else {
            return null;
        }
    }

    // Keeps only the second half of the log once it grows past 10 MB.
    public static void trimLogFile() {

        Context context = KAppApplication.getAppContext();
        if (context != null) {
            File logFile = new File(context.getFilesDir(), logFileName);
            if (logFile != null) {

                try {
                    long size = logFile.length();
                    // The threshold is 10 * 1024 * 1024 = 10,485,760 bytes.
                    if (size > (10 * 1024 * 1024)) {

                        FileInputStream fis = null;
                        FileOutputStream fos = null;

                        try {

                            fis = context.openFileInput(logFileName);
                            // Private mode replaces a "temp" file left from an earlier failed run.
                            fos = context.openFileOutput("temp", Context.MODE_PRIVATE);

                            byte buf[] = new byte[1024 * 4];
                            long totalBytesRead = 0;

                            int bytesRead;
                            // The copy works in 4 KB chunks and begins with the first chunk whose
                            // running total passes size / 2. The kept tail can therefore start up
                            // to 4,095 bytes before the midpoint, and it may start in the middle
                            // of a line. For example, with size 12,000,000 and full 4 KB reads,
                            // the chunk that ends at byte 6,000,640 is the first one written.
                            while ((bytesRead = fis.read(buf)) != -1) {
                                totalBytesRead += bytesRead;
                                if (totalBytesRead > (size / 2)) {
                                    fos.write(buf, 0, bytesRead);
                                }
                            }

                        } finally {
                            if (fis != null) {
                                fis.close();
                            }
                            if (fos != null) {
                                fos.close();
                            }
                        }

                        // These lines run only when the copy finished without throwing. An
                        // exception jumps to the outer catch and leaves the original log as it
                        // was.
                        logFile.delete();
                        File tempLogFile = new File(context.getFilesDir(), "temp");
                        logFile = new File(context.getFilesDir(), logFileName);

                        // If the rename does not happen, the old log is already deleted, and the
                        // next writeLine starts a new file, because FileWriter in append mode
                        // creates a missing file.
                        if (tempLogFile.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            tempLogFile.renameTo(logFile);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    private static String getTimestamp() {
        // Uses the default locale's date and time style, so the text of the header differs from
        // one device locale to another.
        return DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
    }

    private static void writeLine(String line) {
        try {
            Context context = KAppApplication.getAppContext();
            if (context != null) {
                File logFile = new File(context.getFilesDir(), logFileName);
                // Append mode adds to the end of the existing file, and FileWriter encodes with
                // the platform default charset.
                BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));

                writer.write(line);
                writer.newLine();
                writer.flush();
                writer.close();
            }
        } catch (Exception ex) {
            // Logging failures are ignored.
        }
    }
}
