/*
 * Builds a normalized windowed-sinc kernel once for the given rate and runs it as a direct-form
 * FIR over a circular history. The history persists across process calls, so consecutive blocks
 * are filtered as one stream. The bypass mode writes the same history and returns the sample m
 * behind, so switching filtering on or off keeps the timing aligned.
 */
package ch.valvazo.webrelay;

/**
 * Kaiser-windowed sinc lowpass FIR (16.4 kHz cutoff, beta 5.65), linear phase
 * with a delay of {@link #delay()} samples.
 */
final class Lowpass {
    private final float[] h;
    private final float[] hist;
    private final int m;
    private int at;

    Lowpass(int rate) {
        // Taps scale with rate, are forced odd by |1 and never fall below 31: 48000 gives 97,
        // 44100 gives round(89.1) = 89, and 16000 gives 32 | 1 = 33.
        int taps = Math.max(31, (int) Math.round(97.0 * rate / 48000) | 1);
        double cutoff = 16400.0 / rate;
        h = new float[taps];
        hist = new float[taps];
        m = (taps - 1) / 2;
        double beta = 5.65;
        double[] ideal = new double[taps];
        double sum = 0;
        for (int n = 0; n < taps; n++) {
            double x = n - m;
            double sinc = x == 0
                    ? 2 * cutoff
                    : Math.sin(2 * Math.PI * cutoff * x)
                    / (Math.PI * x);
            double w = besselI0(beta * Math.sqrt(Math.max(0,
                    1 - (x / m) * (x / m)))) / besselI0(beta);
            ideal[n] = sinc * w;
            sum += ideal[n];
        }
        for (int n = 0; n < taps; n++) {
            // Dividing by the sum gives unity gain at DC.
            h[n] = (float) (ideal[n] / sum);
        }
    }

    int delay() {
        return m;
    }

    /** Filter in place. */
    void process(float[] samples, int n) {
        process(samples, n, true);
    }

    /** Filter in place, or with filter false only delay by the same m samples. */
    void process(float[] samples, int n, boolean filter) {
        int taps = h.length;
        for (int i = 0; i < n; i++) {
            hist[at] = samples[i];
            if (filter) {
                double y = 0;
                int p = at;
                // Walks backward from the newest sample, wrapping at index 0.
                for (int j = 0; j < taps; j++) {
                    y += h[j] * hist[p];
                    if (p-- == 0) {
                        p = taps - 1;
                    }
                }
                samples[i] = (float) y;
            } else {
                int p = at - m;
                samples[i] = hist[p < 0 ? p + taps : p];
            }
            at = at + 1 == taps ? 0 : at + 1;
        }
    }

    private static double besselI0(double x) {
        double sum = 1;
        double term = 1;
        // Sums the first 30 terms of the I0 power series.
        for (int k = 1; k < 30; k++) {
            term *= (x / (2 * k)) * (x / (2 * k));
            sum += term;
        }
        return sum;
    }
}
