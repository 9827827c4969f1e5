package ch.valvazo.webrelay;

import java.util.Arrays;

/**
 * Mixes a stream down from the beacon's carrier at 19.25 kHz and lowpasses it at 1.5 kHz, decimated to about
 * 4 kHz. Streamed across blocks: the history that the filter still needs is kept between calls.
 */
final class BeaconFront {
    static final double CARRIER = 19250;
    static final double CUTOFF = 1500;
    /** Taps per decimation step. */
    private static final int SPAN = 16;
    /** Gain applied when the band is written out as PCM. */
    static final double BAND_GAIN = 4;

    final int rate;
    final int dec;
    /** The lowpass taps. */
    final float[] h;
    private double[] hre = new double[0];
    private double[] him = new double[0];
    private long histAt;
    private long next;

    BeaconFront(int rate) {
        this.rate = rate;
        // One output per dec input samples: 48000 Hz gives dec 12, exactly 4000 Hz out. 44100 Hz
        // gives 11, about 4009 Hz. Rates under 2000 Hz keep dec at 1.
        this.dec = Math.max(1, (int) Math.round(rate / 4000.0));
        // An odd tap count keeps a centre tap. At 48000 Hz this is 12 * 16 + 1 = 193 taps.
        this.h = lowpass(rate, CUTOFF, dec * SPAN + 1);
    }

    /** A Blackman-windowed sinc lowpass, normalised to unity gain at DC. */
    static float[] lowpass(int rate, double cutoff, int taps) {
        float[] h = new float[taps];
        double c = (taps - 1) / 2.0;
        double sum = 0;
        for (int i = 0; i < taps; i++) {
            double x = i - c;
            // At the centre tap, the sinc takes its limit, 2 * cutoff / rate.
            double v = x == 0 ? 2 * cutoff / rate : Math.sin(2 * Math.PI * cutoff * x / rate) / (Math.PI * x);
            v *= 0.42 - 0.5 * Math.cos(2 * Math.PI * i / (taps - 1)) + 0.08 * Math.cos(4 * Math.PI * i / (taps - 1));
            h[i] = (float) v;
            sum += h[i];
        }
        // Dividing by the sum makes the taps add to 1, so a constant passes at unit gain.
        for (int i = 0; i < taps; i++) h[i] /= sum;
        return h;
    }

    /**
     * Mixes a block down and returns the filtered, decimated band, interleaved re/im. The carrier's phase runs
     * on across blocks; unused samples stay as history for the next call.
     */
    double[] push(float[] block, int n) {
        // base is the stream's absolute index of this block's first sample, so the carrier's phase
        // runs on across calls.
        long base = histAt + hre.length;
        double[] re = new double[hre.length + n];
        double[] im = new double[him.length + n];
        System.arraycopy(hre, 0, re, 0, hre.length);
        System.arraycopy(him, 0, im, 0, him.length);
        for (int i = 0; i < n; i++) {
            // Taking CARRIER * index modulo the rate keeps the angle's argument small as the index
            // grows, so precision does not drift over long streams.
            double angle = 2 * Math.PI * ((CARRIER * (base + i)) % rate) / rate;
            re[hre.length + i] = block[i] * Math.cos(angle);
            im[him.length + i] = -block[i] * Math.sin(angle);
        }
        long tail = histAt + re.length;
        int out = 0;
        // An output needs a whole window of h.length samples from next. They are counted first to
        // size the result.
        for (long j = next; j + h.length <= tail; j += dec) out++;
        double[] sig = new double[out * 2];
        for (int k = 0; k < out; k++) {
            int anchor = (int) (next - histAt);
            double r = 0, m = 0;
            for (int j = 0; j < h.length; j++) {
                r += re[anchor + j] * h[j];
                m += im[anchor + j] * h[j];
            }
            sig[2 * k] = r;
            sig[2 * k + 1] = m;
            next += dec;
        }
        // Samples before next are no longer needed by any window and are dropped. histAt moves by
        // the same amount.
        int from = (int) Math.max(0, next - histAt);
        hre = Arrays.copyOfRange(re, Math.min(from, re.length), re.length);
        him = Arrays.copyOfRange(im, Math.min(from, im.length), im.length);
        histAt += Math.min(from, re.length);
        return sig;
    }

    /** The band as 16-bit PCM, amplified by BAND_GAIN and clipped. */
    static short[] pcm(double[] sig) {
        short[] out = new short[sig.length];
        for (int i = 0; i < sig.length; i++)
            out[i] = (short) Math.max(-32768, Math.min(32767, Math.round(sig[i] * BAND_GAIN * 32767)));
        return out;
    }
}
