package ch.valvazo.webrelay;

import java.util.ArrayDeque;

/**
 * Timing rules for the voice the relay plays out: when it counts as quiet, when a sound was heard,
 * how large gaps and queues are, and when a queue is to be left out.
 */
final class VoiceTiming {

    static final long BEACON_MS = 300;
    static final long BEACON_TAIL_NS = 500_000_000L;
    static final long DRY_MS = 200;
    static final long GAP_SPAN_NS = 3_000_000_000L;
    static final int HARD_MS = 400;
    static final int QUEUE_WINDOW_MS = 2000;
    /** below this level the voice counts as quiet */
    static final int QUIET = 33;
    static final long STAMP_STALE_NS = 1_000_000_000L;
    static final long STUCK_MS = 1000;
    static final int TARGET_MS = 100;
    static final int TRIM_ABOVE_MS = 60;
    static final long WRAP_FRAMES = 1L << 31;

    /** (time, queued ms) pairs of the last QUEUE_WINDOW_MS */
    private final ArrayDeque<long[]> queues = new ArrayDeque<>();
    /**
     * Half of Long.MIN_VALUE keeps now - beaconAt from overflowing, so a fresh state counts as
     * having no recent beacon.
     */
    private long beaconAt = Long.MIN_VALUE / 2;

    /** quiet while the level is below QUIET (dbov, a distance below full scale, above it) and no beacon came
     * within BEACON_MS */
    boolean quiet(int dbov, boolean beacon, long now) {
        if (beacon) beaconAt = now;
        return dbov > QUIET && now - beaconAt > BEACON_MS;
    }

    /** when a frame was heard: the base time plus the frames since the base frame at the given rate */
    static long heardNs(long baseFrame, long baseNs, long frame, int rate) {
        // Multiplying before dividing keeps precision. For example, 480 frames at 48000 Hz add 10
        // ms.
        return baseNs + (frame - baseFrame) * 1_000_000_000L / rate;
    }

    /** when a beacon will have been heard: after the frames still ahead of it, plus a tail */
    static long beaconHeardBy(long nowNs, long framesAhead, int rate) {
        return nowNs + Math.max(0L, framesAhead) * 1_000_000_000L / rate + BEACON_TAIL_NS;
    }

    /** the frames missing between the expected and the actual frame, or -1 when it cannot be told */
    static long gapFrames(long lastFrame, long lastNs, long frame, long nowNs, int rate) {
        if (nowNs > lastNs) {
            long span = nowNs - lastNs;
            if (span <= GAP_SPAN_NS && frame >= lastFrame) {
                // The expected frame is lastFrame plus span times rate. For example, 20 ms at
                // 48000 Hz is 960 frames, so with lastFrame 1000 and frame 1500 the result is 460.
                // A negative result means more frames arrived than expected.
                return Math.round(lastFrame + (double) span * rate / 1E09 - frame);
            }
        }
        return -1L;
    }

    /** the frames written but not yet played out, never below 0 */
    static long queued(long written, long baseFrame, long baseNs, long nowNs, int rate) {
        // The played-out position is taken from elapsed time. For example, with written 4800 and
        // base frame 0, 50 ms at 48000 Hz has played 2400 frames, leaving 2400 queued.
        return Math.max(0L, written - (baseFrame + (nowNs - baseNs) * rate / 1_000_000_000L));
    }

    static int peak(short[] samples) {
        if (samples == null) return 0;
        int loudest = 0;
        // s is widened to int before Math.abs, so -32768 gives 32768.
        for (short s : samples) loudest = Math.max(loudest, Math.abs(s));
        return loudest;
    }

    /** true when the queue is to be left out: above HARD_MS at once, or with fullBand when it stayed
     * above TARGET_MS + TRIM_ABOVE_MS over nearly the whole window */
    boolean leaveOut(long now, int queuedMs, boolean fullBand) {
        // The entry just added is never older than the window, so peekFirst() below is never null.
        queues.addLast(new long[]{now, queuedMs});
        while (!queues.isEmpty() && queues.peekFirst()[0] < now - QUEUE_WINDOW_MS) queues.pollFirst();
        if (queuedMs > HARD_MS) return true;
        if (!fullBand) return false;
        // This needs the oldest entry to lie within 100 ms of the window's start, that is about
        // 1.9 s of history.
        if (queues.peekFirst()[0] > now - QUEUE_WINDOW_MS + 100) return false;   // not enough history yet
        long drained = Long.MAX_VALUE;
        for (long[] s : queues) drained = Math.min(drained, s[1]);
        // The queue is left out only when even the smallest queue in the window was above 160 ms.
        return drained > TARGET_MS + TRIM_ABOVE_MS;
    }

    void reset() {
        queues.clear();
        beaconAt = Long.MIN_VALUE / 2;
    }

    /** the sum of two samples, clamped to the range of a short */
    static short mix(int a, int b) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, a + b));
    }

    static boolean plausible(long position, long stampNs, long written, long nowNs) {
        // A stamp may be up to 1 ms ahead of now and must be less than 1 s old.
        return position >= 0 && position <= written && stampNs <= 1_000_000L + nowNs && nowNs - stampNs < STAMP_STALE_NS;
    }
}
