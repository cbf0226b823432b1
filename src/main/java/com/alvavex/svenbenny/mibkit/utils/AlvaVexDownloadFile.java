/*
 * Downloads a file from a URL passed in the launching intent to a local path, also from the
 * intent, and then opens it either in an external viewer or in AlvaVexSharePreviewActivity.
 * onCreate reads the extras and checks the network, then calls downloadFile. downloadFile shows a
 * non-cancelable spinner with the orientation locked, splits the URL into a Retrofit base and a
 * relative path, and enqueues the request. A successful response is written to disk on an
 * AsyncTask, and its onPostExecute closes the dialog, which also finishes this activity, before
 * starting the viewer. The steps share mFilePath, mDownloadedUrl, loadPDFExternally and
 * mProgressDialog, all set in onCreate except the dialog.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.activities.AlvaVexSharePreviewActivity;
import com.alvavex.svenbenny.mibkit.interfaces.DownloadInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class AlvaVexDownloadFile extends Activity {

    /**
     * Constants for Intent and Bundle keys
     */
    public static final String FILEPATH = "mFilePath";
    public static final String DOWNLOADURL = "mDownloadUrl";
    public static final String LOG_TAG = AlvaVexDownloadFile.class.getSimpleName();
    /**
     * Key for an optional boolean extra; when it is absent, loadPDFExternally keeps its default of
     * false and the file opens in AlvaVexSharePreviewActivity.
     */
    public static final String LOADPDFEXTERNALLY = "loadPdfExt";
    /**
     * File to Load its Content
     */
    public String mFilePath = null;
    /**
     * Full source URL copied from the DOWNLOADURL extra; downloadFile parses it, and it is
     * forwarded to the preview activity.
     */
    public String mDownloadedUrl = null;
    /**
     * True sends the saved file to an external viewer via ACTION_VIEW; false, the default, opens
     * the in-app preview.
     */
    public boolean loadPDFExternally;
    /**
     * File the download is written to
     */
    public File destinationFile;

    /**
     * Progress / Wait Dialog
     */
    public ProgressDialog mProgressDialog;

    /**
     * Function to create bundle
     */
    public static Bundle createBundle(final String mFilename, final String mDownloadURL) {
        // Leaves out LOADPDFEXTERNALLY, so an activity started with this bundle opens the in-app
        // preview.
        Bundle mBundle = null;

        mBundle = new Bundle();
        mBundle.putString(FILEPATH, mFilename);
        mBundle.putString(DOWNLOADURL, mDownloadURL);

        return mBundle;
    }

    public static Bundle createBundle(final String mFilename, final String mDownloadURL, boolean loadPdfExt) {
        Bundle mBundle = null;

        mBundle = new Bundle();
        mBundle.putString(FILEPATH, mFilename);
        mBundle.putString(DOWNLOADURL, mDownloadURL);
        mBundle.putBoolean(LOADPDFEXTERNALLY, loadPdfExt);

        return mBundle;
    }

    /**
     * Checks whether an active network connection is available
     **/
    public static boolean isNetworkAvailable(Context context) {
        // Returns true only when the manager exists, there is an active network, and it reports
        // connected or connecting; any missing piece gives false.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                if (activeNetworkInfo.isConnectedOrConnecting()) {
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Function to lock Orientation for View
     */
    @SuppressWarnings("deprecation")
    private void lockScreenOrientation() {
        // Pins the current orientation: portrait stays portrait and every other value, including
        // undefined, becomes landscape, so rotating mid-download does not recreate the activity
        // and land in onCreate with a saved state, which skips the download.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Function to unlock orientation
     */
    @SuppressWarnings("deprecation")
    private void unlockScreenOrientation() {
        // SENSOR hands the orientation back to the device sensor after the download ends.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Method to close Loading dialog box
     */
    public void closeProgressDialog() {
        // Acts only while the dialog is showing, and every completion path goes through here, so
        // this is also where the activity finishes; if onPause has already nulled the dialog, the
        // finish and unlock steps are skipped.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            this.finish();
            unlockScreenOrientation();
        }
    }

    /**
     * Downloads the file at mDownloadedUrl and opens it once saved
     */
    public void downloadFile() {
        // The dialog is opened before parsing so that the failure branch below has a dialog to
        // close.
        openProgressDialog();

        String mDownloadUrlWithoutProtocol = null;
        String mDomainWithProtocol = null;
        try {
            URL myUrl = new URL((mDownloadedUrl));

            mDomainWithProtocol = myUrl.getProtocol()
                    + "://" + myUrl.getHost()
                    + (myUrl.getPort() != -1 ? ":" + myUrl.getPort() : "")
                    + "/";

            mDownloadUrlWithoutProtocol = myUrl.getFile();
            // Dropping the leading slash makes the path relative, so Retrofit resolves it against
            // the base built above.
            mDownloadUrlWithoutProtocol = mDownloadUrlWithoutProtocol.substring(1);

        } catch (MalformedURLException ex) {
            // An unparseable URL ends the activity with an error toast and sends no request.
            closeProgressDialog();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.pdf_error_loading), Toast.LENGTH_LONG)
                    .show();
            LogUtils.e(LOG_TAG, ex.getMessage());
            return;
        }
        final Retrofit retrofit;
        DownloadInterface downloadService;
        Call<ResponseBody> call;

        // init the OKHttp Client
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // init Retrofit
        retrofit = new Retrofit.Builder()
                .baseUrl(mDomainWithProtocol)
                .client(builder.build())
                .build();
        // create the download service and request the file
        downloadService = retrofit.create(DownloadInterface.class);
        call = downloadService.downloadFileByUrl(mDownloadUrlWithoutProtocol);
        // Runs asynchronously; on Android, Retrofit delivers these callbacks on the main thread,
        // so the toasts and dialog calls inside are made on the UI thread.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // isSuccessful means an HTTP status from 200 to 299; any other status takes the
                // error branch at the end.
                if (response.isSuccessful()) {
                    LogUtils.d(LOG_TAG, "Got the body for the file");

                    // The body stream is read and written off the main thread in doInBackground,
                    // and onPostExecute returns to the main thread to update the UI and start the
                    // viewer.
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        public Boolean doInBackground(Void... voids) {
                            boolean isFileDownloadedSuccessfully = false;
                            isFileDownloadedSuccessfully = saveToDevice(response.body());
                            return isFileDownloadedSuccessfully;
                        }

                        @Override
                        public void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                            if (aBoolean) {
                                // The dialog is closed, and this activity finished, before the
                                // viewer is launched, so the viewer replaces this screen rather
                                // than stacking over it.
                                closeProgressDialog();
                                if (loadPDFExternally) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        File newfile = new File(mFilePath);
                                        Uri newPDFUri = FileProvider.getUriForFile(AlvaVexDownloadFile.this, AlvaVexDownloadFile.this.getPackageName() + ".provider", newfile);
                                        Intent intentPdfViewer = new Intent(Intent.ACTION_VIEW);
                                        intentPdfViewer.setData(newPDFUri);
                                        intentPdfViewer.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        AlvaVexDownloadFile.this.startActivity(intentPdfViewer);
                                    } else {
                                        // Before N, a plain file URI works; the MIME type is set
                                        // explicitly and a chooser lets the user pick the app, and
                                        // NEW_TASK is added because this activity is already
                                        // finishing.
                                        Intent intentUrl = new Intent(Intent.ACTION_VIEW);
                                        intentUrl.setDataAndType(Uri.fromFile(new File(mFilePath)), "application/pdf");
                                        intentUrl = Intent.createChooser(intentUrl, "Open File");
                                        intentUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        AlvaVexDownloadFile.this.startActivity(intentUrl);
                                    }
                                } else {
                                    // In-app path: the preview receives both the local path and
                                    // the source URL through its own createBundle.
                                    Intent intentPdfViewer = new Intent(getApplicationContext(), AlvaVexSharePreviewActivity.class);
                                    intentPdfViewer.putExtras(AlvaVexSharePreviewActivity.createBundle(
                                            mFilePath.toString(), mDownloadedUrl));
                                    intentPdfViewer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intentPdfViewer);
                                }
                            } else {
                                closeProgressDialog();
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.pdf_error_loading), Toast.LENGTH_LONG)
                                        .show();
                            }
                        }

                        @Override
                        public void onPreExecute() {
                            super.onPreExecute();

                        }
                    }.execute();
                } else {
                    // Non-2xx response: the error body is only logged, and the activity closes
                    // with the same error toast as the other failures.
                    closeProgressDialog();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.pdf_error_loading), Toast.LENGTH_LONG)
                            .show();
                    LogUtils.d(LOG_TAG, new StringBuilder("Connection failed ")
                            .append(response.errorBody()).toString());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Called for transport failures such as no connection or a timeout; no file has
                // been written on this path.
                closeProgressDialog();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.pdf_error_loading), Toast.LENGTH_LONG)
                        .show();
                if (t.getMessage() != null)
                    LogUtils.e(LOG_TAG, t.getMessage());
            }
        });

    }

    /**
     * Function to Save Downloaded File to device
     */
    private boolean saveToDevice(ResponseBody body) {
        try {
            // The parent directory is everything before the last '/'; for example,
            // "/sdcard/app/docs/a.pdf" gives "/sdcard/app/docs".
            String filePathSubstring = mFilePath.substring(0, mFilePath.lastIndexOf('/'));
            File filePath = new File(filePathSubstring);
            //Create Folder
            boolean isFolderCreated = true;
            if (!filePath.exists()) {
                // mkdir creates only the last directory level, so if its parent is missing, this
                // returns false and the save is reported as failed.
                isFolderCreated = filePath.mkdir();
            }
            if (isFolderCreated) {
                destinationFile = new File(mFilePath);

                InputStream is = null;
                OutputStream os = null;
                try {
                    LogUtils.d(LOG_TAG, "File Size=" + body.contentLength());
                    is = body.byteStream();

                    // Copies in 4096-byte chunks; progress is only logged, and contentLength can
                    // be -1 when the server sends no length, which makes the logged ratio
                    // negative.
                    byte[] data = new byte[4096];
                    int count;
                    int progress = 0;
                    os = new FileOutputStream(destinationFile);

                    while ((count = is.read(data)) != -1) {
                        os.write(data, 0, count);
                        progress += count;
                        LogUtils.d(LOG_TAG,
                                "Progress: " + progress + "/" + body.contentLength() + " >>>> " + (float) progress / body.contentLength());
                    }

                    // After the flush, the finally block closes both streams; if a close throws,
                    // that exception replaces the pending return of true and the outer catch
                    // returns false.
                    os.flush();

                    LogUtils.d(LOG_TAG, "File saved successfully!");
                    return true;
                } catch (IOException ex) {
                    LogUtils.d(LOG_TAG, "Failed to save the file!");
                    return false;
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                }
            } else {
                return false;
            }
        } catch (IOException ex) {
            // closing a stream failed
            LogUtils.d(LOG_TAG, "Failed to save the file!");
            return false;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mIntent = getIntent();
        Bundle mBundle = mIntent.getExtras();
        String mFilename = mBundle.getString(FILEPATH);
        String mDownloadUrl = mBundle.getString(DOWNLOADURL);
        // hasExtra guards the read so that an intent built with the two-argument createBundle
        // keeps the false default.
        if (mIntent.hasExtra(LOADPDFEXTERNALLY)) {
            loadPDFExternally = mBundle.getBoolean(LOADPDFEXTERNALLY);
        }
        mFilePath = mFilename;
        mDownloadedUrl = mDownloadUrl;
        // savedInstanceState is non-null only when the activity is being recreated, so a restored
        // instance does not start a second download.
        if (savedInstanceState == null) {
            if (isNetworkAvailable(getApplicationContext())) {
                downloadFile();
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        getResources()
                                .getString(R.string.pdf_check_internet_connection),
                        Toast.LENGTH_LONG).show();
                // Without a network, the activity shows a toast and finishes without opening a
                // dialog or locking the orientation.
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing here and nulling the field means that any later closeProgressDialog call
        // finds no dialog and does nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Method to open Loading dialog box
     */
    public void openProgressDialog() {
        // The orientation is locked before the dialog appears, and closeProgressDialog unlocks it.
        lockScreenOrientation();

        mProgressDialog = new ProgressDialog(this);

        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage("Loading Pdf...");
        mProgressDialog.setCanceledOnTouchOutside(false);
        // With both cancel options off, the user cannot dismiss the spinner; it closes only
        // through closeProgressDialog or onPause.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

    }

}
