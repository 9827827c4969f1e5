package ch.valvazo.webrelay;

import android.util.Base64;

/**
 * The app's own connection to the relay for the sound, kept by the native library "webrelay-quic".
 * Every call does nothing while the library is missing or the connection is not up.
 */
final class QuicSound {

    /** why the native library could not be loaded, or null when it was */
    static final String MISSING;
    static {
        String missing = null;
        try {
            // Catching Throwable is needed because a missing library raises UnsatisfiedLinkError,
            // an Error and not an Exception. The class then still loads and every call does
            // nothing.
            System.loadLibrary("webrelay-quic");
        } catch (Throwable problem) {
            missing = problem.toString();
        }
        MISSING = missing;
    }

    private static long handle;
    private static String aimedAt = "";   // the target last handed to the library, "" for none

    static boolean available() {
        return MISSING == null;
    }

    /**
     * Points the connection at the given target ("" or null for none). The connection is started the
     * first time there is a target to aim at.
     */
    static synchronized void aim(String room) {
        if (!available()) return;
        String aimed = room == null ? "" : room;
        // A connection is only started for a non-empty target. A start that returns 0 leaves
        // handle at 0, so the next non-empty aim tries again.
        if (handle == 0 && !aimed.isEmpty() && (handle = start()) != 0)
            Diag.log("sound: the app's own connection made (its library loaded)");
        if (handle == 0) return;
        // Only the log line depends on a change of target. The target itself is handed to the
        // library on every call.
        if (!aimed.equals(aimedAt))
            Diag.log("sound: the app's own connection " + (aimed.isEmpty() ? "aimed nowhere" : "aimed at the session's relay"));
        aimedAt = aimed;
        target(handle, aimed);
    }

    /** Hands a base64 config record to the library. */
    static synchronized void config(String wirePacket) {
        if (handle != 0 && wirePacket != null) config(handle, Base64.decode(wirePacket, Base64.DEFAULT));
    }

    /** Hands a base64 audio record to the library. */
    static synchronized void record(String wireFrame) {
        if (handle != 0 && wireFrame != null) record(handle, Base64.decode(wireFrame, Base64.DEFAULT));
    }

    /** Whether the connection is up and aimed at a target. */
    static synchronized boolean aimed() {
        return handle != 0 && !aimedAt.isEmpty();
    }

    /** Sends an audio record over the connection; false when it is not up or not aimed. */
    static synchronized boolean recordOwn(byte[] frame) {
        if (handle == 0 || aimedAt.isEmpty() || frame == null) return false;
        record(handle, frame);
        return true;
    }

    /** Hands a config record to the library while the connection is up. */
    static synchronized void configOwn(byte[] config) {
        if (handle != 0 && config != null) config(handle, config);
    }

    static synchronized String stats() {
        if (handle == 0) return "{}";
        return stats(handle);
    }

    static synchronized void shutdown() {
        if (handle == 0) return;
        stop(handle);
        // Clearing both fields makes every later call return early until an aim with a target
        // starts a fresh connection.
        handle = 0;
        aimedAt = "";
    }

    private static native long start();
    private static native void target(long handle, String aimedAt);
    private static native void config(long handle, byte[] wirePacket);
    private static native void record(long handle, byte[] wireFrame);
    private static native String stats(long handle);
    private static native void stop(long handle);
}
