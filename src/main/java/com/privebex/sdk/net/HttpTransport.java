/*
 * Performs one blocking HttpURLConnection exchange per call and reports it as an HttpResult. get
 * and postJson both route to request, and postJson adds a JSON Content-Type when the caller set
 * none. Any exception, including timeouts and malformed URLs, becomes a failure named by the
 * exception's simple class name. Each request logs its method, its path without the query, its
 * status and the elapsed time.
 */
package com.privebex.sdk.net;

import android.os.SystemClock;

import com.privebex.sdk.core.SdkLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Minimal HttpURLConnection transport. All calls are synchronous and must run off the
 * main thread. Failures return {@link HttpResult#failure}; the connection is
 * disconnected after every request.
 */
public final class HttpTransport implements HttpTransportPort {
    /**
     * Applied separately to connecting and to reading.
     */
    private final int timeoutMillis;

    public HttpTransport(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    private static String pathFromUrl(String url) {
        int schemeEnd = url.indexOf("://");
        int pathStart = schemeEnd < 0 ? 0 : url.indexOf('/', schemeEnd + 3);
        if (pathStart < 0) return "/";
        String path = url.substring(pathStart);
        int query = path.indexOf('?');
        return query < 0 ? path : path.substring(0, query);
    }

    private static String readStreamToString(InputStream in) {
        // getErrorStream can return null when there is no body, and that becomes "".
        if (in == null) return "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A read error yields "", so the status is still reported, with an empty body.
            return "";
        } finally {
            try { in.close(); } catch (Exception ignored) {}
        }
    }

    @Override
    public HttpResult get(String url, Map<String, String> headers) {
        return request("GET", url, headers, null);
    }

    @Override
    public HttpResult postJson(String url, Map<String, String> headers, String body) {
        // A caller's map gets Content-Type added in place, while a null map is replaced by a fresh
        // one.
        Map<String, String> all = headers == null ? new LinkedHashMap<String, String>() : headers;
        if (!all.containsKey("Content-Type")) all.put("Content-Type", "application/json");
        return request("POST", url, all, body);
    }

    @Override
    public HttpResult request(String method, String url, Map<String, String> headers, String body) {
        HttpURLConnection conn = null;
        long begin = SystemClock.elapsedRealtime();
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
            }
            // A body is written only for a non-GET call with non-empty text. Fixed-length mode
            // sends the UTF-8 byte count as the length instead of chunking.
            if (body != null && !body.isEmpty() && !"GET".equalsIgnoreCase(method)) {
                conn.setDoOutput(true);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.flush();
                out.close();
            }
            int status = conn.getResponseCode();
            // 2xx and 3xx are read from the input stream and all other statuses from the error
            // stream, so error bodies are kept too.
            InputStream stream = status >= 200 && status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = readStreamToString(stream);
            long elapsed = SystemClock.elapsedRealtime() - begin;
            // text is never null here, because readStreamToString returns "" at worst.
            SdkLogger.v(method + " " + pathFromUrl(url) + " -> " + status + " (" + elapsed + "ms, "
                    + (text == null ? 0 : text.length()) + " chars)");
            return HttpResult.success(status, text);
        } catch (Exception e) {
            long elapsed = SystemClock.elapsedRealtime() - begin;
            SdkLogger.v(method + " " + pathFromUrl(url) + " -> network failure (" + elapsed + "ms)");
            // Only the exception's class name is kept, e.g. "SocketTimeoutException".
            return HttpResult.failure(e.getClass().getSimpleName());
        } finally {
            // Runs on both success and failure, so the connection is always released.
            if (conn != null) conn.disconnect();
        }
    }

}
