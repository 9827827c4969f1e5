package ch.valvazo.webrelay;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The records the sound travels in: a config record (3, followed by JSON), and audio records with one
 * level (4) or with a second level byte (8) in front of the Opus data.
 */
final class SoundRecords {

    static final int AUDIO_CONFIG = 0x03, AUDIO = 0x04, AUDIO_BARE = 0x08, FRAME_HEADER = 10;

    /** set in the second byte of an audio record when a level is carried in its low seven bits */
    static final int MIC_SAID = 128;

    static final byte[] NO_AUDIO = ascii('\u0003' + "{\"codec\":\"none\"}");

    private SoundRecords() {
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** A level in dB, as a distance below full scale rounded into 0..127. */
    static int dbov(double db) {
        return (int) Math.max(0, Math.min(127, Math.round(-db)));
    }

    /**
     * The two level octets for two measured levels: -infinity for the first gives 127 for both, NaN
     * gives -1 for both, and a second level that is not finite gives -1 for it.
     */
    static int[] octets(double sentDb, double bareDb) {
        if (sentDb == Double.NEGATIVE_INFINITY) return new int[]{127, 127};
        if (Double.isNaN(sentDb)) return new int[]{-1, -1};
        return new int[]{dbov(sentDb), Double.isFinite(bareDb) ? dbov(bareDb) : -1};
    }

    static byte[] audio(byte[] opus, long whenNs, int dbovSent, int dbovBare) {
        boolean withBare = dbovBare >= 0;
        ByteBuffer body = ByteBuffer.allocate(FRAME_HEADER + (withBare ? 1 : 0) + opus.length);
        body.put((byte) (withBare ? AUDIO_BARE : AUDIO));
        body.put((byte) (dbovSent >= 0 ? MIC_SAID | Math.min(127, dbovSent) : 0));
        body.putLong(Math.max(0, whenNs));
        if (withBare) body.put((byte) Math.min(127, dbovBare));
        body.put(opus);
        return body.array();
    }

    static byte[] config(int sampleRate, int channels) {
        byte[] json = ascii("{\"codec\":\"opus\",\"sampleRate\":" + sampleRate + ",\"numberOfChannels\":" + channels + "}");
        byte[] record = new byte[1 + json.length];
        record[0] = AUDIO_CONFIG;
        System.arraycopy(json, 0, record, 1, json.length);
        return record;
    }

    /** turns a record with a second level byte into a plain audio record by leaving that byte out;
     * other records come back as they are */
    static byte[] plain(byte[] record) {
        if (record.length <= FRAME_HEADER || record[0] != AUDIO_BARE) return record;
        byte[] copy = new byte[record.length - 1];
        copy[0] = AUDIO;
        System.arraycopy(record, 1, copy, 1, FRAME_HEADER - 1);
        System.arraycopy(record, FRAME_HEADER + 1, copy, FRAME_HEADER, record.length - FRAME_HEADER - 1);
        return copy;
    }

    /** The timestamp of an audio record, bytes 2..9. */
    static long ts(byte[] record) {
        return ByteBuffer.wrap(record, 2, 8).getLong();
    }
}
