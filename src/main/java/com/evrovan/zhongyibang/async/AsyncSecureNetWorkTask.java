/*
 * Runs a single HTTPS GET or POST on an AsyncTask background thread and reports back through
 * Callback with the caller's requestcode. Setters for body, timeouts and noReply must be called
 * before execute(). execute() silently drops the task when url is null or method is neither GET
 * nor POST. doInBackground returns the response bytes, the exception it caught, or null.
 * onPostExecute sends byte[] to onSecureTaskSuccess and a Throwable to onSecureTaskFailure, and
 * ignores null.
 */
package com.evrovan.zhongyibang.async;

import android.os.AsyncTask;

import com.evrovan.zhongyibang.utils.IOUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AsyncSecureNetWorkTask extends AsyncTask<Object, Object, Object> {

    public static final int GET = 0;
    public static final int POST = 1;

    private String url;
    private int method;
    private int requestcode;

    /**
     * Read only in onPostExecute. Setting it does not stop the request, it only suppresses the
     * callback.
     */
    private boolean stopped = false;
    Callback callback;
    private TrustManager[] tms;
    /**
     * True for the two-, three- and four-argument constructors, which all chain through the one
     * that sets it. The five-argument constructor leaves it false, so doInBackground builds an
     * SSLContext from tms.
     */
    private boolean isDefault = false;

    private HttpsURLConnection conn;

    private boolean doOutPut = false;
    private byte[] postData;
    /**
     * Milliseconds. doInBackground raises values below the floors (5000 connect, 10000 read) to
     * those floors.
     */
    private int connectTimeOut;
    private int readTimeOut;
    private boolean noReply = false;

    public void setDoOutPut(boolean doOutPut) {
        this.doOutPut = doOutPut;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public void setConnectTimeOut(int connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
    }

    public void setReadTimeOut(int readTimeOut) {
        this.readTimeOut = readTimeOut;
    }

    public void setNoReply(boolean noReply){
        this.noReply = noReply;
    }

    public AsyncSecureNetWorkTask(Callback callback, String url) {
        this(callback, url, GET);
    }

    public AsyncSecureNetWorkTask(Callback callback, String url, int method) {
        this(callback, url, method, 0);
    }

    public AsyncSecureNetWorkTask(Callback callback, String url, int method, int requestcode) {
        this(callback, url, method, requestcode, null);
        // Set after the chained constructor returns, so it is the only field the four-argument
        // path changes beyond the five-argument one.
        isDefault = true;
    }

    public AsyncSecureNetWorkTask(Callback callback, String url, int method, int requestcode, TrustManager[] tms) {
        this.callback = callback;
        this.url = url;
        this.method = method;
        this.requestcode = requestcode;
        this.tms = tms;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void execute() {
        if (url == null || !(method == GET || method == POST)) {
            return;
        }
        super.execute();
    }

    /**
     * Each check fetches the platform X509TrustManager again and delegates to it.
     * getAcceptedIssuers returns an empty array if that lookup fails.
     */
    private static TrustManager defaultTrustManager = new X509TrustManager() {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            platformTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            platformTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }
    };

    /**
     * Initialising the factory with a null KeyStore selects the system default trust store. The
     * first X509TrustManager it offers is returned. Lookup errors are rethrown as
     * CertificateException, as is the case where none exists.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("no X509TrustManager available");
    }

    private static HostnameVerifier defaultHostVerifier = new HostnameVerifier() {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Delegates to whatever default verifier HttpsURLConnection holds when verify is
            // called.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
    
    @Override
    protected Object doInBackground(Object... params) {
        Object o = null;
        try {
            URL u = new URL(url);
            conn = (HttpsURLConnection) u.openConnection();
            if (!isDefault) {
                SSLContext sc = SSLContext.getInstance("TLS");
                // With null key managers and random source, JSSE uses its defaults for those; the
                // trust side comes from tms.
                sc.init(null, tms, null);
                conn.setSSLSocketFactory(sc.getSocketFactory());
                conn.setHostnameVerifier(defaultHostVerifier);
            }
            conn.setDoOutput(doOutPut);
            conn.setUseCaches(false);
            // Any method other than GET is sent as POST, though execute() admits only GET and POST.
            conn.setRequestMethod(method == GET ? "GET" : "POST");
            // Example: an unset timeout of 0 becomes 5000, while 8000 is kept as is.
            conn.setConnectTimeout(connectTimeOut<=5000 ? 5000 : connectTimeOut);
            conn.setReadTimeout(readTimeOut<=10000 ? 10000 : readTimeOut);
            conn.connect();

            // Writing the body needs setDoOutPut(true) beforehand. Otherwise getOutputStream
            // throws, and the IOException is reported as a failure.
            if (method == POST && postData != null) {
                BufferedOutputStream output = new BufferedOutputStream(conn.getOutputStream(), 8192);
                final int pageSize = 4096;
                int maxSize = postData.length;
                int i = 0;
                // The body goes out in 4096-byte pieces and the remainder is written after the
                // loop. For 10000 bytes the loop writes at offsets 0 and 4096, then 1808 bytes
                // from 8192. For exactly 4096 bytes the loop is skipped and the final write sends
                // all 4096.
                for (; i + pageSize < maxSize; i += pageSize) {
                    output.write(postData, i, pageSize);
                    output.flush();
                }
                output.write(postData, i, maxSize - i);
                output.flush();
                output.close();
            }
            // The response is always asked for, so the request is sent. With noReply the result
            // stays null on success, so onPostExecute calls back only on failure.
            int code = conn.getResponseCode();
            if(!noReply) {
                if (code != 200) {
                    // A non-200 status, for example 404, becomes the message "404 errorcode". The
                    // generic catch below reports it as a failure without printing a stack trace.
                    throw (new Exception(code + " errorcode"));
                }
                byte[] input = IOUtil.readFromConn(conn);
                // A null read from IOUtil.readFromConn is turned into a failure instead of a
                // success with no data.
                if (input == null) {
                    throw (new Exception("io exception"));
                }
                o = input;
            }
        } catch (MalformedURLException e) {
            o = e;
            e.printStackTrace();
        } catch (IOException e) {
            o = e;
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            o = e;
            e.printStackTrace();
        } catch (KeyManagementException e) {
            o = e;
            e.printStackTrace();
        } catch (Exception e) {
            o = e;
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return o;
    }

    @Override
    protected void onPostExecute(Object data) {
        super.onPostExecute(data);
        // In order, a stopped task, a null result (noReply success) or a missing callback end it
        // here without any callback.
        if (stopped)
            return;
        if (data == null)
            return;
        if (callback == null)
            return;
        if (data instanceof Throwable) {
            callback.onSecureTaskFailure((Throwable) data, requestcode);
        } else if (data instanceof byte[]) {
            callback.onSecureTaskSuccess((byte[]) data, requestcode);
        }
    }

    /**
     * Both methods are called from onPostExecute, which AsyncTask runs on the main thread.
     */
    public interface Callback {

        void onSecureTaskSuccess(byte[] data, int requestcode);

        void onSecureTaskFailure(Throwable e, int requestcode);
    }

}
