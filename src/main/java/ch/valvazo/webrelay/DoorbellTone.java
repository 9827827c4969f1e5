package ch.valvazo.webrelay;

/**
 * The doorbell chime: two descending bell tones (E5 then C5, 0.45 s apart,
 * each with a quieter second harmonic and an exponential decay), generated
 * as 16-bit PCM.
 */
final class DoorbellTone {
    private DoorbellTone() {}

    static final double SECONDS = 1.6;
    /**
     * Each row is {frequency in Hz, start offset in seconds}.
     */
    private static final double[][] TONES = {{659.25, 0.0}, {523.25, 0.45}};

    static short[] samples(int rate) {
        int n = (int) (rate * SECONDS);
        short[] out = new short[n];
        int fade = rate / 50; // 20 ms fade-out at the end
        for (int i = 0; i < n; i++) {
            double t = (double) i / rate;
            double v = 0;
            for (double[] tone : TONES) {
                double dt = t - tone[1];
                if (dt < 0) continue;
                // A 10 ms linear attack keeps each strike from clicking.
                double attack = Math.min(1, dt / 0.01);
                v += attack * Math.exp(-dt * 3.5)
                        * (Math.sin(2 * Math.PI * tone[0] * dt)
                        + 0.25 * Math.sin(2 * Math.PI * 2 * tone[0] * dt));
            }
            // Linear fade reaching 0 at the last sample.
            if (i >= n - fade) v *= (double) (n - 1 - i) / fade;
            // Peak raw sum is 2 × (1 + 0.25) = 2.5, and × 0.4 gives 1.0; the clamp still bounds
            // rounding.
            out[i] = (short) Math.max(-32767, Math.min(32767, Math.round(v * 0.4 * 32767)));
        }
        return out;
    }
}
