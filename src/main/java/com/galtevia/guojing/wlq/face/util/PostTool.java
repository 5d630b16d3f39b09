/*
 * Thin HttpURLConnection wrappers. Each call opens a fresh connection with the same connect and
 * read timeout, performs one request and disconnects in a finally block. get and post share read,
 * which turns the status into either the UTF-8 body or an exception, with 503 split out as
 * BusyException so callers can tell a busy server from other IO failures. getHttpBitmap instead
 * catches every error and returns null.
 */
package com.galtevia.guojing.wlq.face.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP 工具：下载图片、GET 文本、POST 字节。
 */
public class PostTool {

    /**
     * Milliseconds, applied to both the connect and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    /** 服务器返回 503（繁忙） */
    public static class BusyException extends IOException {
        public BusyException() {
            super("HTTP 503");
        }
    }

    /**
     * 按地址下载图片，地址为空、"null" 或下载失败时返回 null
     */
    public static Bitmap getHttpBitmap(String url) {
        if (TextUtils.isEmpty(url) || "null".equals(url)) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = open(url, "GET");
            // Any status other than 200 gives null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                // decodeStream itself returns null for bytes it cannot decode, so callers get null
                // in that case too.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** GET 请求，返回响应文本 */
    public static String get(String url) throws IOException {
        HttpURLConnection conn = open(url, "GET");
        try {
            return read(conn);
        } finally {
            conn.disconnect();
        }
    }

    /** POST 请求，body 为请求体字节，返回响应文本 */
    public static String post(String url, byte[] body, String contentType) throws IOException {
        HttpURLConnection conn = open(url, "POST");
        try {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // Fixed-length mode sends a Content-Length header and streams the body rather than
            // buffering it; body must be non-null here.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // The output stream is closed first; getResponseCode inside read then completes the
            // request.
            return read(conn);
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    /** 读取响应文本（UTF-8）；503 抛出 BusyException，出错且无响应体时抛出 IOException */
    private static String read(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        if (code == HttpURLConnection.HTTP_UNAVAILABLE) {
            throw new BusyException();
        }
        // Statuses below 400 read the normal stream; 4xx and other 5xx read the error stream, so a
        // 404 that carries a body returns that body as text instead of failing.
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        // getErrorStream gives null when the server sent no error body.
        if (in == null) {
            throw new IOException("HTTP " + code);
        }
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two 4096-byte reads stays intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
