/*
 * Keeps a bounded in-memory queue of timestamped log lines and ships them as newline-separated
 * text POSTs. start runs its setup only once: it builds a device description, queues any crash
 * file left by the previous run, installs an uncaught-exception handler, schedules flush on a
 * single sender thread and records earlier process exits. log and error may be called from any
 * thread and share the lines lock with the timestamp formatter. Every network request goes through
 * post: batches from flush, direct crash reports and tombstone chunks.
 */
package ch.valvazo.webrelay;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Best-effort remote diagnostics: ships the app's log lines (including
 * uncaught Java crash reports, earlier exit reasons and native-crash
 * tombstones) to {@code <base>/api/diag}. Lines are batched on a single
 * sender thread and requeued while the server does not accept them.
 */
final class Diag {
    private static final String TAG = "webrelay";
    /**
     * Created once by start; while it is null, flushNow and sendWhole do nothing.
     */
    private static ScheduledExecutorService sender;
    /**
     * Read without the lock by flush and post; every start call overwrites it, even repeat calls.
     */
    private static volatile String endpoint;
    /**
     * elapsedRealtime milliseconds before which scheduled flushes skip; forced flushes ignore it.
     */
    private static volatile long retryAt;
    /**
     * Capped at 400 lines and also used as the lock that guards the shared formatter.
     */
    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    /**
     * SimpleDateFormat is not thread-safe, so every use of it sits inside synchronized (lines).
     */
    private static final SimpleDateFormat time =
            new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT);
    /**
     * Sent as a request header on each post; it stays empty until start runs.
     */
    private static String device = "";
    private static File crashFile;

    private Diag() {}

    /**
     * Synchronized so concurrent first calls install only one handler and one scheduler.
     */
    static synchronized void start(Context context, String diagUrl) {
        // Set before the early return, so a repeat call changes the target URL without
        // reinstalling anything.
        endpoint = diagUrl + "/api/diag";
        if (sender != null) {
            return;
        }
        // Stays "?" when the package lookup throws.
        String version = "?";
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        device = Build.MANUFACTURER + " " + Build.MODEL + ", Android "
                + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT
                + "), app " + version;
        // A crash file left by the previous run ships as its own line.
        crashFile = new File(context.getFilesDir(), "crash.txt");
        if (crashFile.exists()) {
            try {
                log("crash from the previous run:\n" + new String(
                        java.nio.file.Files.readAllBytes(crashFile.toPath()),
                        StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
            // Deleted even when reading failed, so a damaged file is not retried on every start.
            crashFile.delete();
        }
        // Java-side uncaught crash: persist first, send on a worker thread,
        // join shortly, then let the default handler kill the process.
        Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        // The report is written to crashFile before any network work, so it survives if the
        // process dies during the send.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            java.io.StringWriter trace = new java.io.StringWriter();
            throwable.printStackTrace(new java.io.PrintWriter(trace));
            String report = "CRASH in thread " + thread.getName() + ": " + trace;
            try (OutputStream out = new java.io.FileOutputStream(crashFile)) {
                out.write(report.getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
            // Also queued in memory, so the scheduled flush may carry it too if the process lives
            // long enough.
            log(report);
            // The send thread posts the report itself and deletes the file only when the server
            // took it; otherwise the file stays for the next start.
            Thread sendThread = new Thread(() -> {
                if (post(report)) {
                    crashFile.delete();
                }
            });
            sendThread.start();
            try {
                // Waits at most 2.5 s.
                sendThread.join(2500);
            } catch (InterruptedException ignored) {
            }
            // Hands the throwable to the handler that was installed before; when there was none,
            // nothing further happens here.
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
        // Fixed delay: the next flush starts 2 s after the previous one finishes, so slow posts
        // never overlap.
        sender = Executors.newSingleThreadScheduledExecutor();
        sender.scheduleWithFixedDelay(Diag::flush, 2, 2, TimeUnit.SECONDS);
        // Queued before the exit history, so it heads the first batch.
        log("app started: " + device);
        exitReasons(context);
        // Ship the accumulated history right away.
        flushNow();
    }

    /** Convert new exit-history entries (SDK 30+) into log lines + tombstones. */
    private static void exitReasons(Context context) {
        // ApplicationExitInfo exists only from SDK 30 on.
        if (Build.VERSION.SDK_INT < 30) {
            return;
        }
        try {
            android.app.ActivityManager am = context.getSystemService(
                    android.app.ActivityManager.class);
            android.content.SharedPreferences prefs =
                    context.getSharedPreferences("diag", Context.MODE_PRIVATE);
            // Newest exit timestamp already reported; older or equal entries are skipped, so each
            // exit is reported once across runs.
            long seen = prefs.getLong("exitSeen4", 0);
            long newest = seen;
            // A null package with pid 0 and maxNum 0 asks for every recorded exit of this app.
            for (android.app.ApplicationExitInfo info : am.getHistoricalProcessExitReasons(null, 0, 0)) {
                if (info.getTimestamp() <= seen) {
                    continue;
                }
                newest = Math.max(newest, info.getTimestamp());
                String ended;
                // The formatter is shared with log, which uses it under the lines lock.
                synchronized (lines) {
                    ended = time.format(new Date(info.getTimestamp()));
                }
                log("an earlier run ended at " + ended
                        + ": " + reason(info.getReason())
                        + ", status " + info.getStatus()
                        + ", importance " + info.getImportance()
                        + ", " + info.getDescription()
                        + ", pss " + info.getPss() + " kB, rss " + info.getRss() + " kB");
                if (info.getReason() == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE) {
                    tombstone(info);
                }
                if (info.getReason() == android.app.ApplicationExitInfo.REASON_ANR) {
                    try (java.io.InputStream trace = info.getTraceInputStream()) {
                        if (trace != null) {
                            byte[] buf = new byte[6000];
                            // Only one read of up to 6000 bytes; a single read may return less
                            // than the stream holds.
                            int n = trace.read(buf);
                            if (n > 0) {
                                log("ANR trace: " + new String(buf, 0, n, StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
            }
            // Reached only when the loop finishes; if it throws partway, the stored timestamp
            // stays unchanged and the same entries are read again on the next start.
            prefs.edit().putLong("exitSeen4", newest).apply();
        } catch (Throwable t) {
            log("exit reasons unavailable: " + t);
        }
    }

    /** Summary of a native crash's tombstone: key frames, then the full dump. */
    private static void tombstone(android.app.ApplicationExitInfo info) {
        try (java.io.InputStream in = info.getTraceInputStream()) {
            if (in == null) {
                log("tombstone: none kept");
                return;
            }
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            // The size check runs after each read, so the last chunk read once 1,000,000 bytes are
            // buffered is dropped.
            while ((n = in.read(buf)) > 0 && bos.size() < 1_000_000) {
                bos.write(buf, 0, n);
            }
            byte[] data = bos.toByteArray();
            // Key frames: long printable runs (symbol names, library paths).
            StringBuilder run = new StringBuilder();
            StringBuilder keys = new StringBuilder();
            int keysCount = 0;
            // Index data.length acts as a zero byte that ends the final run; scanning stops after
            // 160 key strings.
            for (int i = 0; i <= data.length && keysCount < 160; i++) {
                int c = i < data.length ? data[i] & 0xFF : 0;
                if (c >= 32 && c < 127) {
                    run.append((char) c);
                    continue;
                }
                String s = run.toString();
                run.setLength(0);
                // Keeps printable runs of at least 6 chars that are not pure hex, e.g. a library
                // path, but not a run like 0040a1f3.
                if (s.length() >= 6 && !s.matches("[0-9a-fA-F]+")) {
                    keys.append(s).append(" | ");
                    keysCount++;
                    // Emits a log line once the collected text passes 480 chars, so each line
                    // stays near that size.
                    if (keys.length() > 480) {
                        log("tombstone: " + keys);
                        keys.setLength(0);
                    }
                }
            }
            if (keys.length() > 0) {
                log("tombstone: " + keys);
            }
            log("tombstone: " + data.length + " bytes");
            sendWhole(data);
        } catch (Throwable t) {
            log("tombstone unreadable: " + t);
        }
    }

    /** Gzip + base64 the whole tombstone and ship it chunked on the sender
     *  as "tombstone-data <n> <total> <base64>" lines. */
    private static void sendWhole(byte[] data) {
        try {
            java.io.ByteArrayOutputStream gz = new java.io.ByteArrayOutputStream();
            try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(gz)) {
                out.write(data);
            }
            // NO_WRAP keeps newlines out of the text, since the server splits batches on newlines.
            String b64 = Base64.encodeToString(gz.toByteArray(), Base64.NO_WRAP);
            int chunk = 540;
            // Ceiling division: 1200 base64 chars give (1200 + 539) / 540 = 3 parts of 540, 540
            // and 120.
            int parts = (b64.length() + chunk - 1) / chunk;
            ArrayList<String> sent = new ArrayList<>();
            for (int i = 0; i < parts; i++) {
                sent.add("tombstone-data " + i + " " + parts + " "
                        + b64.substring(i * chunk, Math.min(b64.length(), (i + 1) * chunk)));
            }
            // Local copy, because the field could be read as null.
            ScheduledExecutorService s = sender;
            if (s == null) return;
            // One queued request per 100 lines.
            for (int i = 0; i < sent.size(); i += 100) {
                StringBuilder packet = new StringBuilder();
                for (String line : sent.subList(i, Math.min(sent.size(), i + 100))) {
                    packet.append(line).append('\n');
                }
                // Posted straight on the sender, outside the lines queue, so failed chunks are not
                // requeued and the 400-line cap does not apply.
                s.execute(() -> post(packet.toString()));
            }
        } catch (Throwable t) {
            log("tombstone not sent: " + t);
        }
    }

    /**
     * Unknown codes fall back to "reason N".
     */
    private static String reason(int code) {
        switch (code) {
            case android.app.ApplicationExitInfo.REASON_CRASH_NATIVE: return "native crash";
            case android.app.ApplicationExitInfo.REASON_CRASH: return "crash (Java)";
            case android.app.ApplicationExitInfo.REASON_ANR: return "ANR (not responding)";
            case android.app.ApplicationExitInfo.REASON_LOW_MEMORY: return "low memory";
            case android.app.ApplicationExitInfo.REASON_SIGNALED: return "killed by a signal";
            case android.app.ApplicationExitInfo.REASON_USER_REQUESTED: return "user requested";
            case android.app.ApplicationExitInfo.REASON_USER_STOPPED: return "user stopped";
            case android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "excessive resource use";
            case android.app.ApplicationExitInfo.REASON_EXIT_SELF: return "exited by itself";
            case android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "initialisation failure";
            case android.app.ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "package updated";
            case android.app.ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "package state change";
            case android.app.ApplicationExitInfo.REASON_OTHER: return "other";
            case android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "permission change";
            case android.app.ApplicationExitInfo.REASON_FREEZER: return "frozen";
            case android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "dependency died";
            default: return "reason " + code;
        }
    }

    static void flushNow() {
        ScheduledExecutorService s = sender;
        if (s != null) {
            // Forced, so it ignores the retryAt backoff but still returns at once when the queue
            // is empty or no endpoint is set.
            s.execute(() -> flush(true));
        }
    }

    static void log(String message) {
        Log.i(TAG, message);
        synchronized (lines) {
            lines.add(time.format(new Date()) + " " + message);
            // When more than 400 lines are queued, the oldest are dropped first.
            while (lines.size() > 400) {
                lines.poll(); // bound memory; drop oldest
            }
        }
    }

    static void error(String message, Throwable throwable) {
        java.io.StringWriter trace = new java.io.StringWriter();
        throwable.printStackTrace(new java.io.PrintWriter(trace));
        // The full stack trace follows the message in one queued line.
        log(message + ": " + trace);
    }

    private static void flush() {
        flush(false);
    }

    /**
     * Runs only on the sender thread, so two flushes never overlap.
     */
    private static void flush(boolean force) {
        String url = endpoint;
        StringBuilder batch;
        ArrayList<String> taken = new ArrayList<>();
        synchronized (lines) {
            if (lines.isEmpty() || url == null
                    || (!force && android.os.SystemClock.elapsedRealtime() < retryAt)) {
                return;
            }
            batch = new StringBuilder();
            // Size and line budget per request.
            while (!lines.isEmpty() && batch.length() < 48_000 && taken.size() < 150) {
                String next = lines.poll();
                taken.add(next);
                batch.append(next).append('\n');
            }
        }
        // The post happens outside the lock, so callers of log never wait on the network.
        if (post(batch.toString())) {
            return;
        }
        // Not accepted: requeue (bounded) and back off briefly.
        retryAt = android.os.SystemClock.elapsedRealtime() + 10_000;
        synchronized (lines) {
            // Reverse order with addFirst puts the lines back ahead of newer ones in their
            // original order.
            for (int i = taken.size() - 1; i >= 0; i--) {
                lines.addFirst(taken.get(i));
            }
            // Trims from the tail, so after a failed send the newest lines are dropped first.
            while (lines.size() > 400) {
                lines.pollLast();
            }
        }
    }

    /** Ship one newline-separated batch; false when the request failed or the
     *  server answered 5xx or 429. */
    private static boolean post(String text) {
        String url = endpoint;
        if (url == null) return false;
        HttpURLConnection connection = null;
        try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // 4 s each, so the crash handler's 2.5 s join can return before the request ends.
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                connection.setRequestProperty("X-Webrelay-Device", device);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Any code below 500 other than 429 counts as accepted, including 4xx, so rejected
                // batches are dropped rather than retried.
                if (code < 500 && code != 429) {
                    return true;
                }
            } catch (Exception e) {
                Log.w(TAG, "diag not sent: " + e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return false;
    }
}
