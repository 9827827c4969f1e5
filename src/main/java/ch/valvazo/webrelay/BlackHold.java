package ch.valvazo.webrelay;

import java.nio.ByteBuffer;

/**
 * Tracks a picture gone black or dimmed and how long it is held: a dim reading for DIM_HOLD, a black one for
 * HOLD, counting the frames held meanwhile.
 */
final class BlackHold {
    /** The highest level taken as black. */
    static final int LEVEL = 0x10;
    /** The lowest level a pixel needs to count as lit content. */
    static final int LIT = 0x30;
    private static final int NONE = 0;
    private static final int DIM = 1, BLACK = 2;
    /** How long a dim reading is held, in nanoseconds. */
    static final long DIM_HOLD = 500000000L;
    /** How long a black reading is held, in nanoseconds. */
    static final long HOLD = 1500000000L;

    private int dark = NONE;
    private long since;
    private long began;
    private int held;
    private boolean over;
    private boolean went;

    /** The brightest colour channel among the first count pixels of a 4-byte-per-pixel frame. */
    static int brightest(ByteBuffer bgra, int count) {
        int max = 0;
        // Only the first three bytes of each pixel are read, and the fourth is skipped. Absolute
        // gets leave the buffer's position as it was.
        for (int i = 0; i < count * 4; i += 4)
            max = Math.max(max, Math.max(bgra.get(i) & 0xff, Math.max(bgra.get(i + 1) & 0xff, bgra.get(i + 2) & 0xff)));
        return max;
    }

    /**
     * Whether a frame is the previous one dimmed: no channel got lighter by more than 8, at least a fiftieth of
     * the pixels are lit, the lit ones are at least one percent darker on the whole, and three quarters of them
     * fell by one percent or more — counted on the rim alone when the rim holds enough lit pixels.
     */
    static boolean dimmed(ByteBuffer now, ByteBuffer previous, int w, int h) {
        int px = w * h;
        // For example, 640x480 gives a rim of 64 columns and 48 rows on each side.
        int x0 = Math.max(1, w / 10), y0 = Math.max(1, h / 10); // a tenth of each side is the rim
        long was = 0, falls = 0;
        int whole = 0, whole_down = 0, ring = 0, ring_down = 0;
        for (int i = 0; i < px; i++) {
            int before = 0, fallen = 0;
            for (int c = 0; c < 3; c++) {
                int was_c = previous.get(i * 4 + c) & 0xff, now_c = now.get(i * 4 + c) & 0xff;
                // Rises of up to 8 are allowed. One pixel rising more ends the test at once.
                if (now_c > was_c + 8) return false; // a pixel got lighter: not a dimming
                before = Math.max(before, was_c); fallen = Math.max(fallen, now_c);
            }
            if (before < LIT) continue; // only lit pixels count
            whole++; was += before; falls += fallen;
            // Comparing in whole numbers avoids a division: before 100 and fallen 99 counts as
            // fallen.
            boolean fell = fallen * 100 <= before * 99; // at least one percent darker
            if (fell) whole_down++;
            int x = i % w, y = i / w;
            if (x < x0 || x >= w - x0 || y < y0 || y >= h - y0) { ring++; if (fell) ring_down++; }
        }
        // Fewer than a fiftieth lit fails: 640x480 needs at least 6144 lit pixels.
        if (whole * 50 < px || falls * 100 > was * 99) return false; // too few lit pixels, or not one percent darker on the whole
        // The rim decides when it holds at least a twentieth of all pixels. Otherwise all the lit
        // pixels do.
        return ring * 20 >= px ? ring_down * 4 >= ring * 3 : whole_down * 4 >= whole * 3;
    }

    /** Feeds one reading; a new dark state starts a hold, and true says the dark has just ended. */
    boolean picture(long now, boolean locallyDark, boolean dimmed) {
        int state = locallyDark ? BLACK : dimmed ? DIM : NONE;
        int was = dark;
        dark = state;
        // Moving between dim and black restarts since but keeps began and held. Only a start from
        // no dark resets them.
        if (state != NONE && state != was) {
            since = now;
            over = false;
            if (was == NONE) { began = now; went = false; held = 0; }
            return false;
        }
        // True only on the reading where dark turns to none.
        return was != NONE && state == NONE;
    }

    /** True while the hold still runs; counts the frames held. */
    boolean holds(long now) {
        if (dark == NONE || over) return false;
        // A dim reading past DIM_HOLD is dropped; a black one past HOLD ends the hold.
        if (dark == DIM && now - since >= DIM_HOLD) { dark = NONE; return false; }
        // An expired black hold stays dark but over. It holds nothing more until again or a change
        // of state.
        if (dark == BLACK && now - since >= HOLD) { went = true; over = true; return false; }
        held++;
        return true;
    }

    /** Restarts the hold's clock while dark; when it began stays. */
    void again(long now) { if (dark == NONE) return; since = now; over = false; }

    /** When the present hold runs out. */
    long until() { return since + (dark == BLACK ? HOLD : DIM_HOLD); }

    boolean holding() { return dark != NONE && !over; }

    boolean dark() { return dark != NONE; }

    boolean black() { return dark == BLACK; }

    long lasted(long now) { return now - began; }

    int held() { return held; }

    boolean over() { return over; }

    boolean went() { return went; }

    /** Whether a brightest level counts as black (0 to 16). */
    static boolean isBlack(int brightest) {
        return brightest >= 0 && brightest <= LEVEL;
    }
}
