package ch.valvazo.webrelay;

/**
 * The app's own audio processing of the sent microphone (echo cancelling, noise suppression, gain control),
 * done by the native library "webrelay-apm".
 *
 * <p>{@link #far} is fed with what the speaker plays, {@link #near} with what the mic caught, which is
 * filtered in place.
 */
final class Apm {
    /** Why the native library could not be loaded, or null when it was. */
    static final String MISSING;
    /** The block size the native side works in, as it reports it. */
    final int frames;
    /** Blocks filtered, and how many calls the native side reported as failed. */
    long blocks;
    long errors;
    private long handle;

    static {
        String missing = null;
        // System.loadLibrary throws an UnsatisfiedLinkError, an Error rather than an Exception, so
        // only a Throwable catch keeps this class loadable and records the reason in MISSING.
        try { System.loadLibrary("webrelay-apm"); } catch (Throwable t) { missing = t.toString(); }
        MISSING = missing;
    }

    static boolean available() {
        return MISSING == null;
    }

    Apm(int rate, boolean echoCancellation, int noiseSuppression, boolean gainControl) {
        handle = nCreate(rate, echoCancellation ? 1 : 0, noiseSuppression, gainControl ? 1 : 0);
        // A zero handle means the native side made nothing for this rate, so no object exists to
        // close.
        if (handle == 0) throw new IllegalStateException("no audio processing at " + rate + " Hz");
        frames = nFrames(handle);
    }

    /** Switches the filters live, while the mic runs. */
    synchronized void set(boolean echoCancellation, int noiseSuppression, boolean gainControl) {
        if (handle != 0) nConfig(handle, echoCancellation ? 1 : 0, noiseSuppression, gainControl ? 1 : 0);
    }

    /** What comes out the speaker; a non-zero status counts as an error. */
    synchronized void far(short[] block, int samples) {
        if (handle != 0 && nFar(handle, block, samples) != 0) errors++;
    }

    /** The mic's block, cleaned in place; a non-zero status counts as an error. */
    synchronized void near(float[] block, int samples) {
        // After close the handle is 0 and blocks are passed through untouched and uncounted.
        if (handle == 0) return;
        blocks++;
        // The delay between far and near is always passed as 0 ms.
        if (nNear(handle, block, samples, 0) != 0) errors++;
    }

    synchronized void close() {
        if (handle != 0) nDestroy(handle);
        // Zeroing the handle makes a second close, or any later call, do nothing.
        handle = 0;
    }

    private static native long nCreate(int rate, int echoCancellation, int noiseSuppression, int gainControl);
    private static native void nConfig(long h, int echoCancellation, int noiseSuppression, int gainControl);
    private static native int nFrames(long h);
    private static native int nFar(long h, short[] block, int samples);
    private static native int nNear(long h, float[] block, int samples, int delayMs);
    private static native void nDestroy(long h);
}
