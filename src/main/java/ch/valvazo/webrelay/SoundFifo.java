package ch.valvazo.webrelay;

/**
 * La file tampon du son vers le haut-parleur : une petite réserve d'échantillons pour absorber les
 * à-coups. Quand trop d'échantillons attendent, elle se vide jusqu'à n'en garder que « keep » ; ce qui
 * est jeté ou inventé n'est que compté.
 */
final class SoundFifo {

    private final short[] buf;
    private final int maxWait, keep;
    private int start, len;
    /** échantillons inventés (file vide) et échantillons jetés (file trop pleine) */
    long padded, dropped;

    /** keep = combien d'échantillons garder quand la file doit se vider ;
     * maxWait = au-delà de combien d'échantillons en attente elle se vide */
    SoundFifo(int keep, int maxWait) {
        // The capacity is four times the larger bound, so put drops samples only far beyond
        // maxWait. For example, keep 480 and maxWait 960 give 3840 samples.
        this.buf = new short[Math.max(keep, maxWait) * 4];
        this.maxWait = maxWait;
        this.keep = keep;
    }

    int waiting() {
        return len;
    }

    /** adds n samples from in at off; when full, the oldest sample is dropped for each new one */
    void put(short[] in, int off, int n) {
        for (int i = 0; i < n; i++) {
            if (len == buf.length) {   // pleine : on jette le plus vieil échantillon
                // This is a ring buffer: start moves forward instead of samples being shifted.
                start = (start + 1) % buf.length;
                len--;
                dropped++;
            }
            buf[(start + len) % buf.length] = in[off + i];
            len++;
        }
    }

    /** fills out with need samples, padding with silence what is missing */
    void take(short[] out, int need) {
        int got = Math.min(need, len);
        for (int i = 0; i < got; i++) out[i] = buf[(start + i) % buf.length];
        // out must hold at least need samples.
        for (int i = got; i < need; i++) out[i] = 0;   // à-coup : on complète par du silence
        padded += need - got;
        start = (start + got) % buf.length;
        len -= got;
        // The trim only runs after a take, so puts in between may go past maxWait. The newest keep
        // samples stay. For example, len 1000, maxWait 960 and keep 480 drop 520.
        if (len > maxWait) {   // trop d'échantillons en attente : on n'en garde que keep
            int drop = len - keep;
            start = (start + drop) % buf.length;
            len -= drop;
            dropped += drop;
        }
    }
}
