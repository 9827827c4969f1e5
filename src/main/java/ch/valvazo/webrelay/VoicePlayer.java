package ch.valvazo.webrelay;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Plays the viewers' voices: their records (SoundRecords' format, Opus) are decoded one stream a viewer,
 * buffered, mixed with the doorbell's chime and played on the applied route. What was played is kept as the
 * reference of the app's own echo canceller, aligned with the microphone.
 */
final class VoicePlayer {

    static final int RATE = 48000;
    /** One mixed block, 10 ms. */
    private static final int BLOCK = RATE / 100;
    /** A viewer's stream that brought nothing for this long is ended. */
    private static final long IDLE_NS = 10_000_000_000L;

    /** The reference read anew (its alignment jumped), and moved with the track's underruns. */
    static volatile long refResyncs, refMoved, refMovedFrames;

    private static final Map<String, Stream> streams = new HashMap<>();
    private static Thread thread;
    private static AudioTrack track;
    private static SoundRoute route;
    /** One viewer's block, taken from its buffer while mixing. */
    private static final short[] voice = new short[BLOCK];
    private static short[] chime;
    private static int chimeAt;
    private static long lastBeacons;

    /** What was written to the track, by frame: the last two seconds. */
    private static final short[] ring = new short[RATE * 2];
    private static long written;
    /** The frame where the present track began, and a frame heard at a time (the track's timestamp, or its start). */
    private static long trackStart, baseFrame, baseNs;
    private static long lastPosition, positionSince;
    /** The microphone's alignment: a heard frame less the microphone's position, and how far it strayed. */
    private static boolean anchored;
    private static long anchor, driftLow, driftHigh;

    private VoicePlayer() {}

    /** A viewer's record (base64): a config opens the viewer's stream, or ends it (codec none); audio is played. */
    static void record(String from, String record64) {
        byte[] record = Base64.decode(record64, Base64.DEFAULT);
        if (record.length == 0) return;
        synchronized (VoicePlayer.class) {
            Stream stream = streams.get(from);
            if (record[0] != SoundRecords.AUDIO_CONFIG) {
                if (stream != null && record.length > SoundRecords.FRAME_HEADER) stream.audio(SoundRecords.plain(record));
                return;
            }
            if (stream != null) {
                streams.remove(from);
                stream.close();
            }
            try {
                JSONObject config = new JSONObject(new String(record, 1, record.length - 1, StandardCharsets.UTF_8));
                if (!"opus".equals(config.optString("codec"))) return;
                streams.put(from, new Stream(from, config.optInt("numberOfChannels", 1)));
                start();
            } catch (Exception e) {
                Diag.error("voices: " + from, e);
            }
        }
    }

    /** Rings the doorbell: the chime is played with the voices. */
    static synchronized void ring() {
        chime = DoorbellTone.samples(RATE);
        chimeAt = 0;
        start();
    }

    /** Ends every stream and the player. */
    static synchronized void stop() {
        for (Stream stream : streams.values()) stream.close();
        streams.clear();
        chime = null;
        end();
    }

    /** The route changed: the track opens anew on it. */
    static synchronized void routeChanged() {
        if (track == null) return;
        closeTrack();
        openTrack(AudioMode.current());
    }

    /** The microphone's positions start anew: the alignment is taken again. */
    static synchronized void referenceAnew() {
        anchored = false;
    }

    /** How far the alignment strayed since it was taken, in frames {lowest, highest}, or null. */
    static synchronized long[] referenceDrift() {
        return anchored && driftLow <= driftHigh ? new long[]{driftLow, driftHigh} : null;
    }

    /**
     * Fills out with the n samples that were heard while the microphone caught its samples from micPosition on;
     * micRead is how many the microphone has given so far, its newest caught now. Silence where nothing played.
     */
    static synchronized void reference(short[] out, int n, int rate, long micPosition, int block, long micRead) {
        if (track == null || rate != RATE) {
            Arrays.fill(out, 0, n, (short) 0);
            return;
        }
        long measured = heard(System.nanoTime()) - micRead;
        if (!anchored) {
            anchored = true;
            anchor = measured;
            driftLow = Long.MAX_VALUE;
            driftHigh = Long.MIN_VALUE;
        } else if (Math.abs(measured - anchor) > block) {
            // A jump of more than a block: the alignment is taken again.
            anchor = measured;
            refResyncs++;
            driftLow = Long.MAX_VALUE;
            driftHigh = Long.MIN_VALUE;
        }
        driftLow = Math.min(driftLow, measured - anchor);
        driftHigh = Math.max(driftHigh, measured - anchor);
        long from = micPosition + anchor;
        for (int i = 0; i < n; i++) {
            long frame = from + i;
            out[i] = frame >= 0 && frame < written && frame >= written - ring.length ? ring[(int) (frame % ring.length)] : 0;
        }
    }

    /** The frame heard at a time, from the base. */
    private static long heard(long nowNs) {
        return baseFrame + (nowNs - baseNs) * RATE / 1_000_000_000L;
    }

    private static void start() {
        if (thread != null) return;
        openTrack(AudioMode.acquire("voices"));
        thread = new Thread(VoicePlayer::run, "voices");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    private static void openTrack(SoundRoute on) {
        route = on;
        int usage = on != null && on.voicePath() ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA;
        int min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(Math.max(min, RATE * VoiceTiming.HARD_MS / 1000 * 2))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build();
        track.play();
        trackStart = baseFrame = lastPosition = written;
        baseNs = positionSince = System.nanoTime();
        anchored = false;
        Diag.log("voices: played " + (usage == AudioAttributes.USAGE_VOICE_COMMUNICATION ? "on the voice path" : "as media")
            + (on != null ? " (" + on.words(null) + ")" : ""));
    }

    private static void closeTrack() {
        if (track == null) return;
        try { track.stop(); } catch (Exception ignored) { }
        track.release();
        track = null;
    }

    /** Closes the track and lets the route go; the thread ends. */
    private static void end() {
        if (thread == null) return;
        closeTrack();
        thread = null;
        AudioMode.release("voices");
        Diag.log("voices: the player ends");
    }

    private static void run() {
        short[] block = new short[BLOCK];
        while (true) {
            AudioTrack to;
            synchronized (VoicePlayer.class) {
                if (thread != Thread.currentThread()) return;
                if (streams.isEmpty() && chime == null) {
                    end();
                    return;
                }
                long now = System.nanoTime();
                follow(now);
                int queuedMs = (int) (VoiceTiming.queued(written, baseFrame, baseNs, now, RATE) * 1000 / RATE);
                to = queuedMs < VoiceTiming.TARGET_MS ? track : null;
                if (to != null) mix(block, now, queuedMs);
            }
            if (to == null) {
                try { Thread.sleep(5); } catch (InterruptedException e) { return; }
            } else {
                to.write(block, 0, BLOCK);
            }
        }
    }

    /** Takes the track's timestamp where it is plausible, moves on past underruns and reopens a stuck track. */
    private static void follow(long now) {
        AudioTimestamp stamp = new AudioTimestamp();
        if (track.getTimestamp(stamp)) {
            long position = trackStart + stamp.framePosition;
            if (VoiceTiming.plausible(stamp.framePosition, stamp.nanoTime, written - trackStart, now)) {
                baseFrame = position;
                baseNs = stamp.nanoTime;
            }
            if (position != lastPosition) {
                lastPosition = position;
                positionSince = now;
            } else if (written > position && now - positionSince > VoiceTiming.STUCK_MS * 1_000_000L) {
                Diag.log("voices: the track stuck at frame " + stamp.framePosition + ", opened anew");
                closeTrack();
                openTrack(route);
                return;
            }
        }
        long behind = heard(now) - written;
        if (behind > 0) {
            // The track ran dry: what is written next is heard from now on, so the alignment moves with it.
            baseFrame = written;
            baseNs = now;
            if (anchored) anchor -= behind;
            refMoved++;
            refMovedFrames += behind;
        }
    }

    /** Mixes one block from every stream and the chime, and keeps it for the reference. */
    private static void mix(short[] block, long now, int queuedMs) {
        Arrays.fill(block, (short) 0);
        long nowMs = now / 1_000_000;
        boolean beacon = BeaconPlayer.played != lastBeacons;
        lastBeacons = BeaconPlayer.played;
        boolean fullBand = route == null || !route.voicePath();
        for (Iterator<Stream> it = streams.values().iterator(); it.hasNext(); ) {
            Stream stream = it.next();
            if (now - stream.lastAt > IDLE_NS) {
                it.remove();
                stream.close();
                continue;
            }
            // A stream that ran dry is not taken from until records come again.
            if (stream.fifo.waiting() == 0 && now - stream.lastAt > VoiceTiming.DRY_MS * 1_000_000L) continue;
            int waitingMs = stream.fifo.waiting() * 1000 / RATE;
            if (stream.timing.leaveOut(nowMs, waitingMs + queuedMs, fullBand)) stream.trim();
            stream.fifo.take(voice, BLOCK);
            int dbov = SoundRecords.dbov(EchoGuard.db(VoiceTiming.peak(voice) / 32768.0));
            // A voice that is not quiet is far-end sound for the echo guard once it is heard.
            if (!stream.timing.quiet(dbov, beacon, nowMs)) CaptureService.far.note(SystemClock.elapsedRealtime() + queuedMs);
            for (int i = 0; i < BLOCK; i++) block[i] = VoiceTiming.mix(block[i], voice[i]);
        }
        if (chime != null) {
            for (int i = 0; i < BLOCK && chimeAt < chime.length; i++) block[i] = VoiceTiming.mix(block[i], chime[chimeAt++]);
            if (chimeAt >= chime.length) chime = null;
        }
        for (int i = 0; i < BLOCK; i++) ring[(int) ((written + i) % ring.length)] = block[i];
        written += BLOCK;
    }

    /** One viewer's voice: its decoder, its buffer and its timing. */
    private static final class Stream {
        final String from;
        final int channels;
        final MediaCodec codec;
        final int keep = RATE * VoiceTiming.TARGET_MS / 1000;
        final SoundFifo fifo = new SoundFifo(keep, 2 * RATE * VoiceTiming.HARD_MS / 1000);
        final VoiceTiming timing = new VoiceTiming();
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long lastAt = System.nanoTime(), lastFrame = -1, lastNs;
        long records, missing, trimmed, lost;

        Stream(String from, int channels) throws Exception {
            this.from = from;
            this.channels = Math.max(1, channels);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, RATE, this.channels);
            ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
            head.put("OpusHead".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) this.channels)
                .putShort((short) 0).putInt(RATE).putShort((short) 0).put((byte) 0).flip();
            format.setByteBuffer("csd-0", head);
            format.setByteBuffer("csd-1", nanos(0));
            format.setByteBuffer("csd-2", nanos(80_000_000L));
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
            codec.configure(format, null, null, 0);
            codec.start();
            Diag.log("voices: " + from + " starts (" + this.channels + " channels, " + codec.getName() + ")");
        }

        private static ByteBuffer nanos(long ns) {
            ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            b.putLong(ns).flip();
            return b;
        }

        /** Decodes one plain audio record into the buffer. */
        void audio(byte[] record) {
            long now = System.nanoTime();
            long us = SoundRecords.ts(record) / 1000;
            long frame = us * RATE / 1_000_000;
            long gap = lastFrame < 0 ? -1 : VoiceTiming.gapFrames(lastFrame, lastNs, frame, now, RATE);
            if (gap > 0) missing += gap;
            lastFrame = frame;
            lastNs = lastAt = now;
            records++;
            int in = codec.dequeueInputBuffer(0);
            if (in < 0) {
                lost++;
            } else {
                ByteBuffer buffer = codec.getInputBuffer(in);
                buffer.clear();
                buffer.put(record, SoundRecords.FRAME_HEADER, record.length - SoundRecords.FRAME_HEADER);
                codec.queueInputBuffer(in, 0, record.length - SoundRecords.FRAME_HEADER, us, 0);
            }
            int out;
            while ((out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (out < 0) continue;
                ByteBuffer pcm = codec.getOutputBuffer(out).order(ByteOrder.LITTLE_ENDIAN);
                int frames = info.size / 2 / channels;
                short[] mono = new short[frames];
                for (int f = 0; f < frames; f++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) sum += pcm.getShort(info.offset + (f * channels + c) * 2);
                    mono[f] = (short) (sum / channels);
                }
                fifo.put(mono, 0, frames);
                codec.releaseOutputBuffer(out, false);
            }
        }

        /** Leaves out what waits beyond keep. */
        void trim() {
            int drop = fifo.waiting() - keep;
            if (drop <= 0) return;
            fifo.take(new short[drop], drop);
            trimmed += drop;
        }

        void close() {
            try { codec.stop(); } catch (Exception ignored) { }
            codec.release();
            Diag.log("voices: " + from + " ends: " + records + " records (" + lost + " not taken by the decoder), "
                + fifo.padded + " samples made up, " + fifo.dropped + " dropped, " + trimmed + " left out, "
                + missing + " frames missing");
        }
    }
}
