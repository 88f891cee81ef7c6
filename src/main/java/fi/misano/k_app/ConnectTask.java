/*
 * Runs one HTTPS request off the UI thread and reports login results back to MainActivity.
 * doInBackground takes a POST body, an authorization value and an HTTP method. The length of the
 * authorization value chooses between a location-update request, which sends that value as a
 * header, and an authentication request, which also sets authRequest. Once a status code is read,
 * the task clears the buffered location file through Utility.deleteLocBuffer and returns either
 * the body of a 200 response or the code as text. onPreExecute shows a blocking progress dialog,
 * and onPostExecute passes the result on to handleResult, which acts only on authentication
 * requests.
 */
package fi.misano.k_app;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class ConnectTask extends AsyncTask<String, Void, String> {

    private ProgressDialog progressDialog;
    // 900 marks that no HTTP response was received.
    private int responseCode = 900;
    /**
     * Stays null when no request is attempted, and doInBackground then returns this null.
     */
    private String responseCodeText = null;
    private String responseBody = null;
    /**
     * Set on the background thread in doInBackground and read on the UI thread in handleResult;
     * AsyncTask runs handleResult after doInBackground has finished.
     */
    private boolean authRequest = false;

    /**
     * May be null; in that case no dialog is shown and no result is delivered.
     */
    MainActivity activity = null;

    public ConnectTask(MainActivity activity){
        this.activity=activity;
    }

    @Override
    protected String doInBackground(String... params) {

        final String TAG = "ConnectTask";

        String urlString;
        // Callers must pass all three values in this order. Passing fewer throws
        // ArrayIndexOutOfBoundsException.
        String postMessage = params[0];
        String authorization = params[1];
        String method = params[2];


        // A null authorization skips the network entirely and returns responseCodeText, which is
        // still null at that point.
        if(authorization != null) {

            HttpsURLConnection connect = null;
            try {
                // A value of 10 characters or fewer, empty included, selects authentication and
                // sends no Authorization header. A longer value selects the location update.
                if(authorization.length()>10){
                    urlString = "https://server.example/kapi/dev/location_update";
                }
                else {
                    urlString = "https://server.example/kapi/dev/authenticate";
                    authRequest = true;
                }
                URL url = new URL(urlString);

                connect = (HttpsURLConnection) url.openConnection();

                connect.setRequestMethod(method);

                connect.setRequestProperty("content-type","application/json");

                if(authorization.length()>10) {
                    connect.setRequestProperty("Authorization", authorization);
                }

                connect.setReadTimeout(8000);
                connect.setConnectTimeout(8000);

                connect.setDoOutput(true);
                // A chunk length of 0 lets the connection choose its default chunk size, so the
                // length of the body need not be known in advance.
                connect.setChunkedStreamingMode(0);

                if("POST".equals(method)) {
                    AppLog.logDebug(TAG+ ": Post", postMessage);
                    OutputStream stream = new BufferedOutputStream(connect.getOutputStream());
                    // getBytes encodes with the platform default charset, which is UTF-8 on
                    // Android.
                    byte[] postBytes = postMessage.getBytes();
                    stream.write(postBytes, 0, postBytes.length);
                    stream.flush();
                }

            } catch (IOException e) {
                AppLog.logError(TAG+": urlconnectionexeption:", e.toString());
                responseCode = 900;
            } finally {
                // Runs after every request and after an IOException, so the response code and body
                // are read in every case where a connection was opened.
                if(connect != null) {

                    try {
                        // getResponseCode sends the request if it has not gone out yet. If no
                        // response arrives it throws IOException, and responseCode keeps its value
                        // of 900.
                        responseCode = connect.getResponseCode();
                        responseCodeText = Integer.toString(responseCode);
                        AppLog.logDebug(TAG+": Response", Integer.toString(responseCode));

                        // Any status the server returns, error codes included, counts as delivered
                        // and removes the buffered "data" file.
                        if(responseCode != 900) {
                            Utility.deleteLocBuffer();
                        }


                        if (responseCode == 200) {

                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connect.getInputStream()));
                            StringBuilder stringBuilder = new StringBuilder();

                            String line;
                            // readLine drops line breaks, so a body of several lines comes back
                            // joined into one line.
                            while ((line = bufferedReader.readLine()) != null) {
                                stringBuilder.append(line);
                            }

                            bufferedReader.close();
                            responseBody = stringBuilder.toString();

                            if (responseBody != null && !responseBody.isEmpty()) {
                                AppLog.logDebug(TAG + ": Message", responseBody);
                            }
                        }
                        else {
                            // A response other than 200 returns its status code as text, for
                            // example "401", and handleResult treats that as an activation error.
                            responseBody = Integer.toString(responseCode);
                        }
                    }
                    catch(IOException exception) {
                        AppLog.logDebug(TAG + ": Response error", exception.toString());
                        responseBody = Integer.toString(responseCode);
                    }

                    connect.disconnect();
                }

            }


            // A 200 response with an empty body falls back to responseCodeText, which is "200".
            if (responseBody != null && !responseBody.isEmpty()){
                return responseBody;
            }
            else {
                return responseCodeText;
            }

        }

        else
        return responseCodeText;
    }



    /**
     * The length of the result decides the path. A body longer than 10 characters goes to
     * handleLoginResponse. Code strings such as "401", "900" or the "200" of an empty response go
     * to onActivationError with the numeric code.
     */
    protected void handleResult(String result) {
        super.onPostExecute(result);

            /*
                Login information.
             */
        if (authRequest && activity != null) {

            // The dialog exists here because onPreExecute creates it whenever activity is
            // non-null.
            progressDialog.dismiss();

            if (result.length() > 10) {
                activity.handleLoginResponse(result);
            } else {
                activity.onActivationError(responseCode);
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (activity != null) {
            progressDialog = new ProgressDialog(activity, 0);
            progressDialog.setMessage("Connecting...");
            // Not cancelable, so the user cannot close it before a result arrives; handleResult
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
