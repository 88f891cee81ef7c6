/*
 * Uploads the app log to the server's error-report endpoint and returns the HTTP status code. The
 * body is a JSON object holding the report id given to the constructor and the whole log text.
 * doInBackground reads the log through readLog, builds the JSON, and POSTs it in chunked mode,
 * with the Authorization header taken from the first task parameter. It disconnects in every case.
 * A failure while reading the log, building the JSON or talking to the server is written to the
 * app log and leaves the result at 900.
 */
package fi.misano.k_app;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app log for the error report that the server asked for; the param is the
 * Authorization value.
 */
class ErrorReportTask extends AsyncTask<String, Void, Integer> {

    /**
     * The id the server gave when it asked for the report; it is sent back as "reportRequested" so
     * the server can match the upload to its request.
     */
    private final long reportRequested;

    public ErrorReportTask(long reportRequested) {
        this.reportRequested = reportRequested;
    }

    /**
     * Reads the whole log file into memory, 4096 bytes at a time, and decodes it with the platform
     * default charset. Any read error reaches doInBackground as an IOException.
     */
    private static String readLog() throws IOException {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        InputStream inputStream = new FileInputStream(AppLog.getLogFile());
        byte[] buf = new byte[1024 * 4];
        int bytesRead;
        while ((bytesRead = inputStream.read(buf)) != -1) {
            log.write(buf, 0, bytesRead);
        }
        inputStream.close();
        return log.toString();
    }

    @Override
    protected Integer doInBackground(String... params) {

        final String TAG = "ErrorReportTask";
        // 900 marks that no HTTP response was received.
        int responseCode = 900;
        HttpsURLConnection connect = null;
        try {
            JSONObject report = new JSONObject();
            report.put("reportRequested", reportRequested);
            // The log is read before any connection is opened, so a missing or unreadable log
            // sends nothing and the task returns 900.
            report.put("log", readLog());

            URL url = new URL("https://server.example/kapi/dev/error_report");
            connect = (HttpsURLConnection) url.openConnection();
            connect.setRequestMethod("POST");
            connect.setRequestProperty("content-type", "application/json");
            // Callers must pass the Authorization value as the first parameter; it is sent exactly
            // as given.
            connect.setRequestProperty("Authorization", params[0]);
            connect.setReadTimeout(8000);
            connect.setConnectTimeout(8000);
            connect.setDoOutput(true);
            // A chunk length of 0 lets the connection pick its default chunk size, so the body is
            // streamed without a Content-Length being set first.
            connect.setChunkedStreamingMode(0);

            OutputStream stream = new BufferedOutputStream(connect.getOutputStream());
            stream.write(report.toString().getBytes());
            stream.close();
            // A 4xx or 5xx status is returned as a number like any other; only I/O failures go to
            // the catch.
            responseCode = connect.getResponseCode();
        } catch (IOException | JSONException e) {
            AppLog.logError(TAG, e.toString());
        } finally {
            // connect stays null if the failure came before openConnection, so this check is what
            // keeps the finally block from throwing.
            if (connect != null) {
                connect.disconnect();
            }
        }
        AppLog.logDebug(TAG + ": Response", Integer.toString(responseCode));
        return responseCode;
    }
}
