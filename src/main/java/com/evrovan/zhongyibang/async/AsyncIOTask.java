/*
 * Runs one read or one write on AsyncTask's background thread. For READ it loads all bytes from
 * the Uri through the application's ContentResolver. For WRITE it writes outputData to outputFile,
 * so both setters must be called before execute(). The result reaches Callback.onIOComplete with
 * the request code on the main thread, unless the task was marked stopped.
 */
package com.evrovan.zhongyibang.async;

import android.net.Uri;
import android.os.AsyncTask;

import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.utils.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads the bytes behind a Uri, or writes bytes to a file, off the main thread; the callback gets
 * the bytes read (null for a write or a failure) on the main thread.
 */
public class AsyncIOTask extends AsyncTask<Object, Object, byte[]> {

    public static final int READ = 0;
    public static final int WRITE = 1;

    private Uri uri;
    private int requestcode;
    private int mode;
    /**
     * Checked only when the result is delivered; setting it doesn't halt IO already under way.
     */
    private boolean stopped = false;
    private Callback callback;

    private byte[] outputData;
    private File outputFile;

    public AsyncIOTask(Callback callback, Uri uri) {
        this(callback, uri, 0, READ);
    }

    public AsyncIOTask(Callback callback, Uri uri, int requestcode, int mode) {
        this.callback = callback;
        this.uri = uri;
        this.requestcode = requestcode;
        this.mode = mode;
    }

    public void setOutputData(byte[] outputData) {
        this.outputData = outputData;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Passes no parameters, since doInBackground takes everything from fields.
     */
    public void execute() {
        super.execute();
    }

    @Override
    protected byte[] doInBackground(Object... params) {
        try {
            if (mode == WRITE) {
                FileOutputStream out = new FileOutputStream(outputFile);
                out.write(outputData);
                out.close();
                // A successful write delivers null as well, so for WRITE the callback can't tell
                // success from failure.
                return null;
            }
            // The resolver comes from the application instance, so the read holds no activity.
            return IOUtil.readFromInputStream(ZhongYiBangApplication.getInstance()
                    .getContentResolver().openInputStream(uri));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(byte[] data) {
        // AsyncTask calls this on the main thread; a stopped task or a missing callback drops the
        // result.
        if (!stopped && callback != null) {
            callback.onIOComplete(data, requestcode);
        }
    }

    public interface Callback {
        void onIOComplete(byte[] data, int requestcode);
    }
}
