package ch.valvazo.webrelay;

/**
 * Microphone gain: a fixed boost in dB, or "auto" (slow trim of the learned
 * speech level toward a fixed target), followed by a peak limiter. Speech is
 * judged against an adaptive floor as in EchoGuard.
 */
final class MicGain {
    /** Selectable fixed boosts in dB. */
    static final int[] BOOSTS = {-12, -6, 0, 6, 12, 18, 24};
    /** Range of the auto trim in dB. */
    static final double MIN_DB = -10;
    static final double MAX_DB = 30;
    static final double TARGET_DB = -18;
    /** Auto trim speed in dB per second: up slower, down faster. */
    static final double UP_DB = 8;
    static final double DOWN_DB = 20;
    /**
     * Test with isAuto, not ==, because NaN never equals itself.
     */
    static final double AUTO = Double.NaN;
    static final double RELEASE_S = 0.06;
    static final double START_DB = 10;
    static final double LIMIT_DB = -1;
    /** Blocks quieter than this never count as speech. */
    static final double QUIETEST_DB = -70;
    static final double SPEECH_ABOVE = 9;
    /**
     * Validates a microphone gain choice string;
     * returns NaN (auto), one of BOOSTS, or 0.
     */
    static double parse(String value) {
        if (value == null) return 0;
        // Surrounding spaces are ignored. Non-numeric or unlisted values give 0 dB.
        if (value.trim().equals("auto")) return AUTO;
        try {
            int db = Integer.parseInt(value.trim());
            for (int boost : BOOSTS) {
                if (boost == db) return db;
            }
        } catch (NumberFormatException ignored) {
        }
        return 0;
    }

    static boolean isAuto(double mode) {
        return Double.isNaN(mode);
    }

    private static double db(double a) {
        return a > 1e-9 ? 20 * Math.log10(a) : -180;
    }

    private static double lin(double d) {
        return Math.pow(10, d / 20);
    }

    /** Limiter ceiling as a linear amplitude. */
    private final double limit;
    /** Output level of the last processed block in dB. */
    volatile double level = -180;
    /** Applied gain in dB: the fixed preset, or the current auto trim. */
    volatile double gainDb = START_DB;
    /** Blocks in which the limiter engaged. */
    volatile long limited;
    private final int rate;
    private final double release;
    private volatile double mode;
    private double env;
    private double applied;
    private double speech; // NaN = not yet heard
    private double floor; // adaptive near-end floor (EchoGuard model)

    /** @param initial AUTO or a fixed dB value. */
    MicGain(int rate, double initial) {
        this.rate = rate;
        // Per-sample envelope decay; at 48 kHz, e^(−1/2880) ≈ 0.99965.
        release = Math.exp(-1 / (rate * RELEASE_S));
        // -1 dB ≈ 0.891 linear.
        limit = lin(LIMIT_DB);
        speech = Double.NaN;
        setMode(initial); // also initialises gainDb: presets directly, auto at its start level
        applied = lin(gainDb);
    }

    void setMode(double newMode) {
        mode = newMode;
        if (!isAuto(mode)) {
            gainDb = mode;
        }
    }

    double mode() {
        return mode;
    }

    /** In place over one block: gain ramped from the previous to the current
     *  value, peak envelope with limiting, and the output level. */
    void process(float[] s, int n) {
        double in = 0;
        for (int i = 0; i < n; i++) {
            in += s[i] * s[i];
        }
        adapt(db(Math.sqrt(in / n)), n / (double) rate);
        double a0 = applied;
        double a1 = lin(gainDb);
        double env = this.env;
        boolean hot = false;
        double out = 0;
        for (int i = 0; i < n; i++) {
            // The ramp reaches a1 exactly at the last sample, so gain changes never step within a
            // block.
            double a = a0 + (a1 - a0) * (i + 1) / (double) n;
            double v = s[i] * a;
            double mag = Math.abs(v);
            // Instant attack, exponential release.
            env = mag > env ? mag : env * release;
            if (env > limit) {
                // env is at least mag here, so the output stays at or under limit.
                v *= limit / env;
                hot = true;
            }
            s[i] = (float) v;
            out += v * v;
        }
        this.env = env;
        applied = a1;
        if (hot) {
            limited++;
        }
        level = db(Math.sqrt(out / n));
    }

    /** Adaptive floor: follows drops at once and rises FLOOR_RISE_DB per
     *  second; a block is speech when it sits SPEECH_ABOVE over the floor.
     *  Speech blocks update the averaged speech level and, in auto mode,
     *  move gainDb toward the target at a limited rate. */
    private void adapt(double in, double dt) {
        floor = in < floor ? in : floor + FLOOR_RISE_DB * dt;
        if (in < QUIETEST_DB || in < floor + SPEECH_ABOVE) {
            return;
        }
        // The first speech block sets the level directly; later ones blend fast upward and slow
        // downward.
        speech = Double.isNaN(speech)
                ? in
                : speech + (in - speech) * (in > speech ? 0.2
                : 0.02);
        if (!isAuto(mode)) {
            return;
        }
        // E.g. speech at -40 dB wants +22 dB, while speech at -5 dB wants -13, which is clamped to
        // -10.
        double want = Math.min(MAX_DB, Math.max(MIN_DB, TARGET_DB - speech));
        // The step scales with block length: a 10 ms block moves at most 0.08 dB up or 0.2 dB
        // down.
        double step = (want > gainDb ? UP_DB : DOWN_DB) * dt;
        gainDb = want > gainDb ? Math.min(want, gainDb + step)
                : Math.max(want, gainDb - step);
    }

    static final double FLOOR_RISE_DB = 1;
}
