/*
 * Runs one HTTP request on a background thread and reports the result on the main thread. Set
 * every field through the constructors and setters before execute(), because doInBackground reads
 * them there. doInBackground returns either the reply bytes or the caught exception as one Object,
 * and onPostExecute sorts that by type into onSuccess or onFailure, passing the requestcode back
 * unchanged.
 */
package com.evrovan.zhongyibang.async;

import android.os.AsyncTask;

import com.evrovan.zhongyibang.utils.IOUtil;

import java.io.BufferedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The plain-HTTP twin of AsyncSecureNetWorkTask: GET or POST (post data is the body itself), the
 * reply bytes or the failure handed to the callback on the main thread.
 */
public class AsyncNetWorkTask extends AsyncTask<Object, Object, Object> {

    public static final int GET = 0;
    public static final int POST = 1;

    private String url;
    private int method;
    private int requestcode;

    /**
     * Checked only when the result is delivered: setting it drops the callback but does not cut
     * the request short.
     */
    private boolean stopped = false;
    Callback callback;

    private byte[] postData;
    private int connectTimeOut;
    private int readTimeOut;

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public void setConnectTimeOut(int connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
    }

    public void setReadTimeOut(int readTimeOut) {
        this.readTimeOut = readTimeOut;
    }

    public AsyncNetWorkTask(Callback callback, String url) {
        this(callback, url, GET);
    }

    public AsyncNetWorkTask(Callback callback, String url, int method) {
        this(callback, url, method, 0);
    }

    public AsyncNetWorkTask(Callback callback, String url, int method, int requestcode) {
        this.callback = callback;
        this.url = url;
        this.method = method;
        this.requestcode = requestcode;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void execute() {
        // A null URL, or a method other than GET or POST, starts nothing, so the callback is never
        // called.
        if (url == null || !(method == GET || method == POST)) {
            return;
        }
        super.execute();
    }

    @Override
    protected Object doInBackground(Object... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // A POST with no post data is still sent as POST, just without a body.
            boolean post = method == POST && postData != null;
            conn.setDoOutput(post);
            conn.setUseCaches(false);
            conn.setRequestMethod(method == GET ? "GET" : "POST");
            // Both timeouts have floors. The unset 0, or anything up to 5000 ms, connects with
            // 5000 ms, and a read timeout up to 10000 ms becomes 10000 ms; a connect timeout of
            // 8000 ms stays 8000.
            conn.setConnectTimeout(connectTimeOut <= 5000 ? 5000 : connectTimeOut);
            conn.setReadTimeout(readTimeOut <= 10000 ? 10000 : readTimeOut);
            conn.connect();
            if (post) {
                BufferedOutputStream output = new BufferedOutputStream(conn.getOutputStream(), 8192);
                output.write(postData);
                output.close();
            }
            int code = conn.getResponseCode();
            // Any status but 200 fails, other 2xx codes included; a 404 becomes an exception with
            // the message "404 errorcode".
            if (code != 200) {
                throw (new Exception(code + " errorcode"));
            }
            byte[] input = IOUtil.readFromConn(conn);
            if (input == null) {
                throw (new Exception("io exception"));
            }
            return input;
        } catch (Exception e) {
            // The exception is returned, not thrown, so onPostExecute can tell it from the byte[]
            // by its type.
            return e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object data) {
        super.onPostExecute(data);
        if (stopped || callback == null)
            return;
        if (data instanceof Throwable) {
            callback.onFailure((Throwable) data, requestcode);
        } else {
            callback.onSuccess((byte[]) data, requestcode);
        }
    }

    /**
     * Both methods run on the main thread, since onPostExecute calls them.
     */
    public interface Callback {

        void onSuccess(byte[] data, int requestcode);

        void onFailure(Throwable e, int requestcode);
    }
}
