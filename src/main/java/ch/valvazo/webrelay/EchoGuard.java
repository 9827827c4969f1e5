package ch.valvazo.webrelay;

/**
 * Echo guard for received audio. It learns the near-end speech level from
 * blocks that sit SPEECH_ABOVE dB over an adaptive floor (only while the far
 * end is not active), and while the far end is active it ducks short hops
 * that stay more than nearBelow dB under that learned level. The gain eases
 * toward its target with separate attack and release rates.
 */
final class EchoGuard {
    /** Gain smoothing time constants in seconds; ATTACK_S also sets the hop length. */
    static final double ATTACK_S = 0.005;
    /**
     * Release is shorter, so the gain recovers from a duck faster than it drops into one.
     */
    static final double RELEASE_S = 0.002;
    static final double STRETCH_S = 0.005;
    /** A block counts as speech this many dB over the learned floor. */
    static final double SPEECH_ABOVE = 9;
    static final double START_NEAR_DB = -30.0;
    static final double TAIL_S = 0.8;
    static final int DUCK_DEFAULT = 12;
    static final int NEAR_DEFAULT = 20;
    /** Allowed duck depths and near-level margins in dB. */
    static final int[] DUCKS = {0, 6, 12, 18, 25};
    static final int[] NEARS = {10, 15, 20, 25, 30};

    /**
     * Any value outside the allowed list falls back, so only listed depths and margins are used.
     */
    static int choice(int candidate, int[] allowed, int fallback) {
        for (int value : allowed) {
            if (value == candidate) return candidate;
        }
        return fallback;
    }

    /** Rise of the learned floor in dB per second. */
    static final double FLOOR_RISE_DB = 1;

    static double db(double a) {
        // Zero, tiny and NaN amplitudes all map to -180 dB.
        return a > 1e-9 ? 20 * Math.log10(a) : -180;
    }

    /** Tracks the latest far-end activity time; active for 800 after it. */
    static final class FarEnd {
        private volatile double last = Double.NEGATIVE_INFINITY;

        void note(double atMs) {
            if (atMs > last) last = atMs;
        }

        boolean active(double nowMs) {
            // Times are in ms. The window is inclusive, and the initial negative infinity is never
            // active.
            return nowMs - last <= 800;
        }
    }

    private double near;
    private double floor;
    private double gain;
    private volatile double duck;
    private volatile double nearBelow;
    private final double attack;
    private final double release;
    private final int rate;
    volatile long ducked;  // blocks in which any hop was ducked
    volatile long blocks;  // blocks processed

    EchoGuard(int rate) { this(rate, DUCK_DEFAULT, NEAR_DEFAULT); }

    EchoGuard(int rate, int duckDb, int nearBelowDb) {
        near = START_NEAR_DB;
        // Starting at 0 dB means the first block pulls the floor down to its own level at once.
        floor = 0;
        gain = 1;
        this.rate = rate;
        // One-pole coefficient per sample; at 48 kHz, rate × ATTACK_S = 240 and attack ≈ 1 −
        // e^(−1/240) ≈ 0.0042.
        this.attack = 1 - Math.exp(-1.0 / (rate * ATTACK_S));
        this.release = 1 - Math.exp(-1.0 / (rate * RELEASE_S));
        set(duckDb, nearBelowDb);
    }

    /** Retune live - the next process() call reads the new values. */
    void set(int duckDb, int nearBelowDb) {
        duckDb = choice(duckDb, DUCKS, DUCK_DEFAULT);
        // E.g. a 12 dB duck gives 10^(−0.6) ≈ 0.251.
        duck = Math.pow(10, -duckDb / 20.0);
        this.nearBelow = choice(nearBelowDb, NEARS, NEAR_DEFAULT);
    }

    /**
     * Updates the guard for one received block and scales it in place.
     * @param samples samples scaled in place.
     * @param n valid sample count.
     * @param farPending whether the far end is active; ducking only happens
     *        then, and near-level learning pauses.
     */
    void process(float[] samples, int n, boolean farPending) {
        double energy = 0;
        for (int i = 0; i < n; i++) {
            energy += (double) samples[i] * samples[i];
        }
        // With n = 0 this is 0/0 = NaN, which db turns into -180.
        double blockDb = db(Math.sqrt(energy / n));
        // Floor follows drops at once and rises slowly with time.
        floor = blockDb < floor ? blockDb
                : floor + FLOOR_RISE_DB * (n / (double) rate);
        if (!farPending && blockDb >= floor + SPEECH_ABOVE) {
            // The near level moves up quickly (0.2) and down slowly (0.02).
            near += (blockDb - near)
                    * (blockDb > near ? 0.2 : 0.02);
        }
        // 240 samples at 48 kHz, never less than 1.
        int hop = Math.max(1, (int) Math.round(rate * ATTACK_S));
        double g = gain;
        double target = duck;
        double nearLimit = nearBelow;
        boolean anyDucked = false;
        for (int start = 0; start < n; start += hop) {
            int stop = Math.min(n, start + hop);
            double want = 1;
            // With a 0 dB duck the target is 1, so the per-hop measurement is skipped.
            if (farPending && target < 1) {
                double hopEnergy = 0;
                for (int j = start; j < stop; j++) {
                    hopEnergy += (double) samples[j] * samples[j];
                }
                double hopDb = db(Math.sqrt(hopEnergy / (stop - start)));
                // E.g. near -30 dB with a 20 dB margin ducks hops under -50 dB.
                if (hopDb < near - nearLimit) {
                    want = target;
                    anyDucked = true;
                }
            }
            // The attack rate applies when the gain falls and the release rate when it rises.
            double time = want < g ? attack : release;
            for (int j = start; j < stop; j++) {
                g += (want - g) * time;
                samples[j] = (float) (samples[j] * g);
            }
        }
        // Carried across calls, so the gain never jumps at block edges.
        gain = g;
        blocks++;
        if (anyDucked) {
            ducked++;
        }
    }
}
