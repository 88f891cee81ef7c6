/*
 * Writes a string to an app-private file on a background thread. The caller passes the content,
 * the file name and a mode string. The mode "overwrite" deletes any existing file and writes a
 * fresh one; any other value appends. The content is returned unchanged whether or not the write
 * succeeded, and onPostExecute does nothing further with it.
 */
package fi.misano.k_app;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;

/*
    Async task for disc access. Runs in background.
 */
class FileWriterTask extends AsyncTask<String, Void, String> {

    private Context context;

    public FileWriterTask(Context context){
        this.context=context;
    }

    protected String writeFile(String... params) {

        final String TAG = "FileWriterTask";

        int operatingMode = 0;

        // params must hold at least three entries: [0] the content, [1] the file name and [2] the
        // mode.
        String buffer = params[0];
        String fileName = params[1];


        // Create new file and prevent previously written file to be read.
        if("overwrite".equals(params[2])) {

            File file = context.getFileStreamPath(fileName);

            if(file.exists()) {
                AppLog.logError(TAG, "File delete: " + file.toString());
                file.delete();
            }
        } else {
            operatingMode = Context.MODE_APPEND;
        }

        // Mode 0 is Context.MODE_PRIVATE, which truncates the file. MODE_APPEND keeps the existing
        // content. Both modes create the file if it is absent.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, operatingMode))) {
            outputStreamWriter.write(buffer);
        }
        catch (FileNotFoundException e) {
            AppLog.logError(TAG, "File not found: " + e.toString());
        }
        catch (IOException e) {
            AppLog.logError(TAG, "Can not read file: " + e.toString());
        }

        return buffer;
    }

    protected void handleResult(String result) {
        super.onPostExecute(result);
    }

    @Override
    protected String doInBackground(String... params) {
        return writeFile(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }
}
