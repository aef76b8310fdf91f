package com.privebex.sdk.core;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Internal app connectivity prober.
 *
 * <p>Every {@link #PROBE_INTERVAL_MS}ms it probes in parallel:
 * <ul>
 *   <li>network — raw TCP connect to {@link #GOOGLE_PROBE_HOST};</li>
 *   <li>server  — HTTP GET on the configured server base URL.</li>
 * </ul>
 * Every probe logs its result every time, so the log shows a heartbeat of
 * both results. Connect and read each use {@link #PROBE_TIMEOUT_MS}; a
 * timeout is reported as down.
 *
 * <p>After each probe result a fresh snapshot is published to an optional
 * {@link Sink}. The snapshot is read-only.
 */
public final class AppConnectivityMonitor {

    public static final String STATUS_UP = "up";
    public static final String STATUS_DOWN = "down";
    public static final String STATUS_UNKNOWN = "unknown";

    /** Probe one cycle every 3 seconds, independent of timeout. */
    public static final long PROBE_INTERVAL_MS = 3000L;
    /** Connect and read timeout of one probe. */
    public static final int PROBE_TIMEOUT_MS = 3000;

    /** Public host probed over TCP to judge the raw network. */
    public static final String GOOGLE_PROBE_HOST = "www.google.com";
    public static final int GOOGLE_PROBE_PORT = 443;

    /**
     * The initial snapshot has sequence 0, so the first recorded probe result publishes sequence
     * 1.
     */
    private static final Snapshot INITIAL = new Snapshot(
            STATUS_UNKNOWN, STATUS_UNKNOWN, "", "", 0L
    );

    /** Receives a fresh snapshot after every probe result (on the probe thread). */
    public interface Sink {
        void onSnapshot(Snapshot snapshot);
    }

    private final String serverBaseUrl;
    private final String appId;

    /**
     * Each target's status and detail are stored separately, so one probe's result is merged with
     * the other probe's latest result.
     */
    private final AtomicReference<String> networkStatus = new AtomicReference<>(STATUS_UNKNOWN);
    private final AtomicReference<String> serverStatus = new AtomicReference<>(STATUS_UNKNOWN);
    private final AtomicReference<String> networkDetail = new AtomicReference<>("");
    private final AtomicReference<String> serverDetail = new AtomicReference<>("");
    private final AtomicReference<Snapshot> snapshot = new AtomicReference<>(INITIAL);
    private final AtomicLong sequence = new AtomicLong(0L);

    private volatile Sink sink;

    private ExecutorService schedulerExecutor;
    private ExecutorService httpExecutor;

    AppConnectivityMonitor(String serverBaseUrl, String appId) {
        // Null arguments become "" so the isEmpty checks below never see null.
        this.serverBaseUrl = serverBaseUrl == null ? "" : serverBaseUrl;
        this.appId = appId == null ? "" : appId;
    }

    /**
     * Probes the configured server base URL. When it is empty the target is
     * reported as down with detail {@code no_target} and no HTTP request is
     * made.
     */
    private void probeServer() {
        // With no base URL, no request is made and the server is reported down on every cycle.
        if (serverBaseUrl.isEmpty()) {
            SdkLogger.i("connectivity probe result: server=down (no_target)");
            recordStatus("server", false, "no_target", 0);
            return;
        }
        // elapsedRealtime is monotonic milliseconds, so costMs is not affected by wall-clock
        // changes.
        final long startMs = SystemClock.elapsedRealtime();
        final String url = buildProbeUrl();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(PROBE_TIMEOUT_MS);
            connection.setReadTimeout(PROBE_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            // Any HTTP status counts as up, including 4xx and 5xx: a reply proves the server is
            // reachable.
            final int code = connection.getResponseCode();
            // The body is drained before disconnect() in the finally block.
            drainResponse(connection);
            final long costMs = SystemClock.elapsedRealtime() - startMs;
            SdkLogger.i("connectivity probe result: server=up (http " + code
                    + ", " + extractPath(url) + ", " + costMs + "ms)");
            recordStatus("server", true, "http_" + code, code);
        } catch (Throwable error) {
            final long costMs = SystemClock.elapsedRealtime() - startMs;
            SdkLogger.i("connectivity probe result: server=down ("
                    + classifyError(error) + ", " + costMs + "ms)");
            recordStatus("server", false, classifyError(error), 0);
        } finally {
            if (connection != null) {
                try { connection.disconnect(); } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * Probe loop: each cycle runs the TCP network probe and the server HTTP
     * probe in parallel, then sleeps out the rest of the interval.
     *
     * <p>Probed endpoints (logged every cycle):
     * <ul>
     *   <li>network — {@code tcp {host}:{port}}</li>
     *   <li>server  — {@code http GET {server_base_url}/api/v1/legal/bundle?app_id=…&locale=en}</li>
     * </ul>
     */
    private void runProbeLoop(ExecutorService scheduler) {
        // The loop's own scheduler is checked once per cycle. After stop(), the loop exits at the
        // next check even when start() has already made a new scheduler, and shutdownNow
        // interrupts its sleep.
        while (!scheduler.isShutdown()) {
            final long tickStartMs = SystemClock.elapsedRealtime();
            try {
                // Dispatch both probes in parallel on the shared pool and wait
                // for each at most PROBE_TIMEOUT_MS.
                final List<Future<?>> futures = submitProbes();
                for (Future<?> future : futures) {
                    try {
                        // A get timeout only stops waiting. The probe keeps running and records
                        // its result later. An unfinished probe keeps its worker busy, so the next
                        // cycle's tasks queue behind it in the two-thread pool.
                        future.get(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    } catch (Throwable ignored) {
                        // Per-probe outcome is already logged inside the probe.
                    }
                }
            } catch (Throwable error) {
                // A failure in one cycle must not kill the scheduler thread.
                SdkLogger.w("connectivity probe cycle failed: "
                        + error.getClass().getSimpleName());
            }
            // Example: a cycle that took 1200ms sleeps 1800ms, and one that took 3500ms starts the
            // next cycle at once.
            sleepRemainder(SystemClock.elapsedRealtime() - tickStartMs);
        }
    }

    /**
     * Submit both probe tasks on the dedicated HTTP pool; empty when the pool
     * is gone.
     */
    private List<Future<?>> submitProbes() {
        // The field is read once so the check and both submits use the same pool. If stop() shuts
        // that pool down in between, submit throws RejectedExecutionException, which the cycle
        // catch absorbs.
        final ExecutorService pool = httpExecutor;
        if (pool == null || pool.isShutdown()) {
            return Collections.emptyList();
        }
        SdkLogger.i("connectivity probe cycle: "
                + "network=" + GOOGLE_PROBE_HOST + ":" + GOOGLE_PROBE_PORT
                + ", server=" + describeServerTarget());
        final List<Future<?>> futures = new ArrayList<>(2);
        futures.add(pool.submit(new Callable<Void>() {
            @Override
            public Void call() {
                probeNetwork();
                return null;
            }
        }));
        futures.add(pool.submit(new Callable<Void>() {
            @Override
            public Void call() {
                probeServer();
                return null;
            }
        }));
        return futures;
    }

    /** Server probe target string for logs; {@code <unavailable>} when no url. */
    private String describeServerTarget() {
        return serverBaseUrl.isEmpty() ? "<unavailable>" : buildProbeUrl();
    }

    /** Sleep out the remainder so cycles keep a steady interval. */
    private void sleepRemainder(long consumedMs) {
        final long remainder = PROBE_INTERVAL_MS - consumedMs;
        if (remainder <= 0L) {
            return;
        }
        try {
            Thread.sleep(remainder);
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored. The loop then exits because stop() has already shut
            // its scheduler down.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * TCP connect to a public host to judge raw network availability. A
     * successful connect means the device has a usable network path; any
     * failure means it does not.
     */
    private void probeNetwork() {
        final long startMs = SystemClock.elapsedRealtime();
        Socket socket = null;
        try {
            socket = new Socket();
            // Success means only that the TCP handshake completed. No TLS handshake is made and no
            // data is sent.
            socket.connect(
                    new InetSocketAddress(GOOGLE_PROBE_HOST, GOOGLE_PROBE_PORT),
                    PROBE_TIMEOUT_MS
            );
            socket.setSoTimeout(PROBE_TIMEOUT_MS);
            final long costMs = SystemClock.elapsedRealtime() - startMs;
            SdkLogger.i("connectivity probe result: network=up (tcp "
                    + GOOGLE_PROBE_HOST + ":" + GOOGLE_PROBE_PORT + ", " + costMs + "ms)");
            recordStatus("network", true, "tcp_ok", 0);
        } catch (Throwable error) {
            final long costMs = SystemClock.elapsedRealtime() - startMs;
            SdkLogger.i("connectivity probe result: network=down ("
                    + classifyError(error) + ", " + costMs + "ms)");
            recordStatus("network", false, classifyError(error), 0);
        } finally {
            closeQuietly(socket);
        }
    }

    private static void closeQuietly(Object handle) {
        if (handle == null) {
            return;
        }
        try {
            if (handle instanceof Socket) {
                ((Socket) handle).close();
            } else if (handle instanceof InputStream) {
                ((InputStream) handle).close();
            }
        } catch (Throwable ignored) {
            // closing a broken handle is irrelevant here
        }
    }

    /**
     * Publish the outcome, refresh the snapshot and hand it to the sink
     * right away.
     */
    private void recordStatus(String target, boolean up, String detail, int httpCode) {
        final Snapshot next;
        // Both probes may record at once. Recording and publishing under one lock keeps the
        // stored snapshot the latest, carrying both probes' newest values; the sink may still
        // receive two snapshots out of order.
        synchronized (snapshot) {
            // Any target other than "network" is recorded as the server.
            if ("network".equals(target)) {
                networkStatus.set(up ? STATUS_UP : STATUS_DOWN);
                // On success the fixed detail replaces whatever detail was passed in.
                networkDetail.set(up ? "tcp_ok" : detail);
            } else {
                serverStatus.set(up ? STATUS_UP : STATUS_DOWN);
                serverDetail.set(up ? "http_" + httpCode : detail);
            }
            next = new Snapshot(
                    networkStatus.get(),
                    serverStatus.get(),
                    networkDetail.get(),
                    serverDetail.get(),
                    sequence.incrementAndGet()
            );
            snapshot.set(next);
        }
        notifySink(next);
    }

    private void notifySink(Snapshot next) {
        // The field is read once so a concurrent setSink cannot null it between the check and the
        // call.
        final Sink current = sink;
        if (current == null) {
            return;
        }
        try {
            current.onSnapshot(next);
        } catch (RuntimeException error) {
            // a faulty sink must not break the probe thread
            SdkLogger.w("connectivity sink failed: " + error.getClass().getSimpleName());
        }
    }

    /**
     * Read one chunk of the response body and close it. Uses the error stream
     * when the input stream is unavailable; read failures are ignored.
     */
    private static void drainResponse(HttpURLConnection connection) {
        InputStream body = null;
        try {
            body = connection.getInputStream();
        } catch (Throwable ignored) {
            // getInputStream throws for HTTP error codes; the error stream then holds the body.
            body = connection.getErrorStream();
        }
        if (body == null) {
            return;
        }
        try {
            // Reads at most 256 bytes in a single call; the rest of the body is discarded when the
            // stream closes.
            body.read(new byte[256]);
        } catch (Throwable ignored) {
            // read failures are fine: the probe already resolved the code
        } finally {
            closeQuietly(body);
        }
    }

    /**
     * The subtype checks must come before the IOException check, because SocketTimeoutException,
     * UnknownHostException, ConnectException and SSLException are all IOExceptions.
     */
    private static String classifyError(Throwable error) {
        if (error instanceof SocketTimeoutException) {
            return "timeout";
        }
        if (error instanceof UnknownHostException) {
            return "dns";
        }
        if (error instanceof ConnectException) {
            return "connect";
        }
        if (error instanceof SSLException) {
            return "tls";
        }
        if (error instanceof IOException) {
            return "io";
        }
        return error.getClass().getSimpleName();
    }

    private static ThreadFactory daemonThreadFactory(final String threadName) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                final Thread thread = new Thread(runnable, threadName);
                // Daemon threads do not keep the process alive.
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /** Best-effort strip of query string for compact logs. */
    private static String extractPath(String url) {
        final int schemeEnd = url.indexOf("://");
        final int pathStart = schemeEnd < 0 ? 0 : url.indexOf('/', schemeEnd + 3);
        if (pathStart < 0) {
            return "/";
        }
        final String path = url.substring(pathStart);
        final int queryStart = path.indexOf('?');
        return queryStart < 0 ? path : path.substring(0, queryStart);
    }

    private String buildProbeUrl() {
        // Only one trailing slash is removed, so a base ending in // keeps one slash.
        final String base = serverBaseUrl.endsWith("/")
                ? serverBaseUrl.substring(0, serverBaseUrl.length() - 1)
                : serverBaseUrl;
        // An empty app id is sent as "probe".
        final String effectiveAppId = appId.isEmpty() ? "probe" : appId;
        String url = base;
        // UTF-8 support is guaranteed by the Java platform, so the bare-base fallback is not
        // expected to run.
        try {
            url = base + "/api/v1/legal/bundle?app_id="
                    + URLEncoder.encode(effectiveAppId, "UTF-8") + "&locale=en";
        } catch (Exception ignored) {
            // fall back to the bare base url
        }
        return url;
    }

    /** Inject the report sink. */
    void setSink(Sink sink) {
        this.sink = sink;
    }

    /** Start the scheduler thread and the two-thread probe pool; no-op while running. */
    public synchronized void start() {
        // start() does nothing while running. After stop(), it creates fresh executors.
        if (isRunning()) {
            return;
        }
        SdkLogger.i("connectivity probe started"
                + " (interval=" + PROBE_INTERVAL_MS + "ms"
                + ", timeout=" + PROBE_TIMEOUT_MS + "ms)");
        SdkLogger.i("connectivity probe target: "
                + "network=" + GOOGLE_PROBE_HOST + ":" + GOOGLE_PROBE_PORT
                + ", server=" + describeServerTarget());
        schedulerExecutor = Executors.newSingleThreadExecutor(
                daemonThreadFactory("chsdk-conn-probe")
        );
        final ExecutorService scheduler = schedulerExecutor;
        // Two daemon workers shared by network + server probes, submitted per cycle.
        httpExecutor = Executors.newFixedThreadPool(2, daemonThreadFactory("chsdk-conn-http"));
        schedulerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runProbeLoop(scheduler);
            }
        });
    }

    public synchronized void stop() {
        // stop() is idempotent, and calling it before start() does nothing.
        if (schedulerExecutor == null && httpExecutor == null) {
            return;
        }
        SdkLogger.i("connectivity probe stopped");
        final ExecutorService scheduler = schedulerExecutor;
        final ExecutorService http = httpExecutor;
        // The fields are cleared first so isRunning() reports false. shutdownNow then interrupts
        // the loop's sleep and any probe still in flight.
        schedulerExecutor = null;
        httpExecutor = null;
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        if (http != null) {
            http.shutdownNow();
        }
    }

    public synchronized boolean isRunning() {
        // This is synchronized, so it takes the same lock as start() and stop().
        return schedulerExecutor != null && !schedulerExecutor.isShutdown();
    }

    public Snapshot snapshot() {
        return snapshot.get();
    }

    /** Immutable view of the latest probe results. */
    public static final class Snapshot {
        public final String networkStatus;
        public final String serverStatus;
        public final String networkDetail;
        public final String serverDetail;
        public final long sequence;

        Snapshot(
                String networkStatus,
                String serverStatus,
                String networkDetail,
                String serverDetail,
                long sequence
        ) {
            this.networkStatus = networkStatus;
            this.serverStatus = serverStatus;
            this.networkDetail = networkDetail;
            this.serverDetail = serverDetail;
            this.sequence = sequence;
        }

        /**
         * sequence is not included in the JSON output.
         */
        public JSONObject toJson() {
            return Json.object()
                    .put("networkStatus", networkStatus)
                    .put("serverStatus", serverStatus)
                    .put("networkDetail", networkDetail)
                    .put("serverDetail", serverDetail);
        }

        public String toJsonString() {
            return toJson().toString();
        }

        @Override
        public String toString() {
            return toJsonString();
        }
    }
}
