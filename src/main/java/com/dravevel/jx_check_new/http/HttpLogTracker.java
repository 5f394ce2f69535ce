/*
 * Writes each xUtils HTTP request's lifecycle to the Android log as delimited, numbered blocks.
 * The library calls the tracker hooks: onWaiting and onStart record the params, and onStart also
 * records the start time. The first call to onRequestCreated or to any outcome hook writes the
 * request block, and only once. Each outcome hook (cache, success, cancel, error) then writes a
 * response block, and onFinished adds one only if none was written. Blocks from all instances are
 * serialized on the class lock and tagged with the instance's number.
 */
package com.dravevel.jx_check_new.http;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.xutils.common.util.KeyValue;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.http.app.RequestTracker;
import org.xutils.http.body.RequestBody;
import org.xutils.http.body.StringBody;
import org.xutils.http.body.UrlEncodedParamsBody;
import org.xutils.http.request.UriRequest;

/**
 * The flags and start time are never reset, so after its first request block an instance writes no
 * more request blocks, and every block it writes carries the same id.
 */
public final class HttpLogTracker implements RequestTracker {

    public static final String TAG = "HttpLog";
    /**
     * Maximum characters per log line; a 1500-character block is written as pages of 700, 700 and
     * 100.
     */
    private static final int CHUNK_SIZE = 700;
    /**
     * Counter shared by all instances, so the first instance gets id 1, the next 2, and so on.
     */
    private static final AtomicLong IDS = new AtomicLong();

    private final long id = IDS.incrementAndGet();
    private RequestParams params;
    private boolean requestLogged;
    private boolean responseLogged;
    /**
     * Stays 0 if onStart is never called, and Elapsed then shows the whole elapsedRealtime value.
     */
    private long started;

    @Override
    public void onWaiting(RequestParams params) {
        this.params = params;
    }

    @Override
    public void onStart(RequestParams params) {
        this.params = params;
        started = SystemClock.elapsedRealtime();
    }

    @Override
    public void onRequestCreated(UriRequest request) {
        // Takes the params from the request so the block reflects the params the request was built
        // from.
        this.params = request.getParams();
        logRequest(request);
    }

    private void logRequest(UriRequest request) {
        // Guard needed because logResponse also calls this, and the request must be logged only
        // once per instance.
        if (requestLogged) {
            return;
        }
        requestLogged = true;

        StringBuilder b = new StringBuilder();
        b.append("Method: ").append(params == null ? "unknown" : params.getMethod());
        // The URL comes from the request if present, otherwise from params, otherwise "unknown".
        b.append("\nURL: ").append(request == null ? (params == null ? "unknown" : params.getUri()) : request.getRequestUri());
        if (params != null) {
            b.append("\nCustom request headers:\n");
            for (KeyValue h : params.getHeaders()) {
                // Only these two header names are copied, compared without regard to case; all
                // other custom headers are left out.
                if ("app-token".equalsIgnoreCase(h.key) || "app-sign".equalsIgnoreCase(h.key)) {
                    b.append(h.key).append(": ").append(h.getValueStr()).append('\n');
                }
            }
            try {
                RequestBody body = params.getRequestBody();
                if (body == null) {
                    b.append("Body: (empty)");
                } else {
                    b.append("Body:\n");
                    // Only these body types are written into memory and decoded with the params
                    // charset; any other body is named by class and never read.
                    if (body instanceof StringBody || body instanceof UrlEncodedParamsBody) {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        body.writeTo(os);
                        b.append(os.toString(params.getCharset()));
                    } else {
                        b.append("Streaming body: ").append(body.getClass().getName());
                    }
                }
                List<KeyValue> bodyParams = params.getBodyParams();
                if (!bodyParams.isEmpty()) {
                    b.append("\nBody parameters (before URL encoding):\n");
                    for (KeyValue kv : bodyParams) {
                        b.append(kv.key).append('=').append(kv.getValueStr()).append('\n');
                    }
                }
            } catch (Exception e) {
                b.append("\nBody logging error: ").append(e);
            }
        }
        block("REQUEST", b.toString());
    }

    @Override
    public void onCache(UriRequest request, Object result) {
        logResponse(request, result, "CACHE", null);
    }

    @Override
    public void onSuccess(UriRequest request, Object result) {
        logResponse(request, result, "RESPONSE", null);
    }

    @Override
    public void onCancelled(UriRequest request) {
        logResponse(request, null, "CANCELLED", null);
    }

    @Override
    public void onError(UriRequest request, Throwable ex, boolean callbackError) {
        // For an HttpException the server's result becomes the logged body; any other throwable
        // logs an empty body.
        Object httpResult = ex instanceof HttpException ? ((HttpException) ex).getResult() : null;
        logResponse(request, httpResult, callbackError ? "CALLBACK ERROR" : "ERROR", ex);
    }

    private void logResponse(UriRequest request, Object result, String phase, Throwable error) {
        // Writes the request block first if onRequestCreated did not run, so a request block
        // always precedes the response block.
        logRequest(request);
        // Set before the text is built so onFinished does not add a second block.
        responseLogged = true;
        StringBuilder b = new StringBuilder();
        b.append("URL: ").append(request == null ? (params == null ? "unknown" : params.getUri()) : request.getRequestUri());
        b.append("\nElapsed: ").append(SystemClock.elapsedRealtime() - started).append(" ms");
        if ("CACHE".equals(phase)) {
            b.append("\nStatus: cache hit (no HTTP response)");
        } else if (error == null || error instanceof HttpException) {
            if (request != null) {
                try {
                    b.append("\nStatus: ").append(request.getResponseCode()).append(' ').append(request.getResponseMessage());
                    b.append("\nHeaders:\n");
                    Map<String, List<String>> headers = request.getResponseHeaders();
                    if (headers != null) {
                        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
                            b.append(h.getKey()).append(": ").append(h.getValue()).append('\n');
                        }
                    }
                } catch (Exception e) {
                    b.append("\nResponse metadata unavailable: ").append(e);
                }
            }
        } else {
            b.append("\nStatus: no HTTP response / callback error");
        }
        b.append("\nBody:\n");
        if (result instanceof byte[]) {
            // Byte results are Base64 encoded without line breaks, giving one continuous string
            // for paging.
            b.append(Base64.encodeToString((byte[]) result, Base64.NO_WRAP));
        } else if (result instanceof File) {
            File file = (File) result;
            // For a downloaded file only its path and length are logged, not its contents.
            b.append("Downloaded file: ").append(file.getAbsolutePath()).append(" (bytes=").append(file.length()).append(')');
        } else {
            b.append(result == null ? "(empty)" : result.toString());
        }
        if (error != null) {
            b.append("\nException:\n").append(Log.getStackTraceString(error));
        }
        block(phase, b.toString());
    }

    @Override
    public void onFinished(UriRequest request) {
        if (!responseLogged) {
            logResponse(request, null, "FINISHED WITHOUT RESPONSE", null);
        }
    }

    private void block(String section, String text) {
        // Locking on the class keeps the lines of blocks from different instances from
        // interleaving.
        synchronized (HttpLogTracker.class) {
            Log.i(TAG, "==================== HTTP #" + id + ' ' + section + " BEGIN ====================");
            int page = 1;
            for (int i = 0; i < text.length(); page++) {
                int end = Math.min(i + CHUNK_SIZE, text.length());
                // Avoids splitting a surrogate pair: if a chunk's last char is a high surrogate
                // and text remains, the chunk ends one char early, so a pair at positions 699 and
                // 700 starts the next page.
                if (end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) {
                    end--;
                }
                Log.i(TAG, "#" + id + " [" + page + "] " + text.substring(i, end));
                i = end;
            }
            Log.i(TAG, "==================== HTTP #" + id + ' ' + section + " END ======================");
        }
    }
}
