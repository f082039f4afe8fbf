package com.evrovan.zhongyibang.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class IOUtil {

    /**
     * The whole reply body, or null when it cannot be read.
     */
    public static byte[] readFromConn(URLConnection conn) {
        try {
            return readFromInputStream(conn.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The file's bytes, or null when it is missing or unreadable.
     */
    public static byte[] readFromFile(File file) {
        try {
            return readFromInputStream(new FileInputStream(file));
        } catch (IOException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readFromInputStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
