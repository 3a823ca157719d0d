/*
 * Stand-in for the image-cache library's file downloader (com.imagecache). The real library is
 * not available here; this one does the same job plainly: it downloads the URL into the app's
 * cache directory and returns the file. It blocks, so call it off the main thread.
 */
package com.imagecache.core.disk.loader;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ImageFileDownloader {
    private static final int TIMEOUT_MS = 15000;

    private ImageFileDownloader() {
    }

    /**
     * Downloads url into a cache file named from its hash. An IO failure (bad URL, HTTP error
     * status, broken connection, full disk) is thrown as a RuntimeException.
     */
    public static File download(Context ctx, String url) {
        File dir = ctx.getCacheDir();
        File target = new File(dir, "img_" + sha1(url));
        File partial = new File(dir, target.getName() + ".part");
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection instanceof HttpURLConnection) {
                int status = ((HttpURLConnection) connection).getResponseCode();
                if (status < 200 || status >= 300) {
                    throw new IOException("HTTP " + status + " for " + url);
                }
            }
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (target.exists() && !target.delete() || !partial.renameTo(target)) {
                throw new IOException("Can't move the download to " + target);
            }
            return target;
        } catch (IOException e) {
            partial.delete();
            throw new RuntimeException("Download failed: " + url, e);
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
