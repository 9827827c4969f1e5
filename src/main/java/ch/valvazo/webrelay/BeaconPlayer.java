package ch.valvazo.webrelay;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRouting;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.util.Arrays;

/**
 * Plays the room's beacon as 16-bit mono PCM on a static AudioTrack, unless the sound goes on the voice path or
 * the rate has no room for 19 kHz. The track is released after ten seconds without a play.
 */
final class BeaconPlayer {

    private static AudioTrack track;
    private static short[] loaded; // the samples in the track, to replay them without reloading

    private static int loadedRate;
    private static long lastPlay;
    private static Thread idleThread;
    private static String said = "";
    /** The beacon handed over to be played later by {@link #playLoaded}, with its rate. */
    private static short[] kept;
    private static int keptRate;
    /** How many times the beacon was played. */
    static long played;

    /** Keeps the beacon's samples for {@link #playLoaded}. */
    static synchronized boolean load(short[] shorts, int rate) {
        // The caller's array is kept as given, not copied.
        kept = shorts;
        keptRate = rate;
        return true;
    }

    /** Plays the kept beacon; false when none is kept or it could not be played. */
    static synchronized boolean playLoaded() {
        return kept != null && play(kept, keptRate);
    }

    /** Plays one buffer of 16-bit PCM; false when it could not be played: no route known, the voice path, or a rate below 40 800 Hz. */
    static synchronized boolean play(short[] mono, int rate) {
        SoundRoute mine = AudioMode.current();
        // At 40 800 Hz the highest frequency a track can carry is 20 400 Hz. Any refusal also
        // releases the track.
        if (mine == null || mine.voicePath() || rate < 40800) {
            say(mine == null ? "the room's beacon not played: no route known"
                : rate < 40800
                    ? "the room's beacon not played: its rate (" + rate + " Hz) has no room for 19 kHz"
                    : "the room's beacon not played: viewers' voices go on the voice path (a call), which carries no 19 kHz");
            close();
            return false;
        }
        // The idle clock counts from this attempt, even if the play then fails.
        lastPlay = SystemClock.elapsedRealtime();
        try {
            // The same samples at the same rate are replayed from the track instead of building a new one.
            if (track != null && rate == loadedRate && Arrays.equals(mono, loaded)) {
                // A static track is stopped, then rewound by reloading its data, so play starts
                // again from the first sample.
                track.stop(); track.reloadStaticData();
            } else {
                close();
                track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                        .setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE)
                        .build())
                    .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(mono.length * 2).setTransferMode(AudioTrack.MODE_STATIC)
                    .build();
                // A static track must hold all its samples before play. A short write is thrown,
                // caught below, and the track released.
                if (track.write(mono, 0, mono.length) != mono.length) throw new IllegalStateException("its samples not taken");
                // The copy keeps the comparison above against what was written, even if the caller
                // changes its array later.
                loaded = mono.clone(); loadedRate = rate;
                // Logs the device the track is routed to.
                track.addOnRoutingChangedListener((AudioRouting.OnRoutingChangedListener) r -> say("the room's beacon played by the app (" + rate + " Hz), to "
                    + AudioMode.device(r.getRoutedDevice())), null);
            }
            track.play();
            played++;
            CaptureService.beaconHeardBy(VoiceTiming.beaconHeardBy(System.nanoTime(), mono.length, rate));
        } catch (Exception e) {
            Diag.error("the room's beacon", e);
            close();
            return false;
        }
        // One watcher thread is started for all plays, and it outlives close.
        if (idleThread == null) {
            // Releases the track once no beacon was played for IDLE_MS.
            idleThread = new Thread(BeaconPlayer::watch, "beacon");
            idleThread.setDaemon(true);
            idleThread.start();
        }
        return true;
    }

    /** Without a play for this long, the track is released. */
    private static final long IDLE_MS = 10000;

    private static void watch() {
        while (true) {
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            synchronized (BeaconPlayer.class) {
                // The check runs under the class lock, so it cannot release a track while play is
                // using it.
                if (track != null && SystemClock.elapsedRealtime() - lastPlay > IDLE_MS) close();
            }
        }
    }

    /** Logs a note only when it differs from the last one. */
    private static synchronized void say(String note) {
        // said starts empty, so the first note is always logged.
        if (note.equals(said)) return;
        said = note;
        Diag.log("sound: " + note);
    }

    static synchronized void close() {
        if (track == null) return;
        // Errors from stop are ignored so that release still runs.
        try { track.stop(); } catch (Exception ignored) {}
        // Clearing loaded makes the next play build a new track.
        track.release(); track = null; loaded = null;
    }

    private BeaconPlayer() {}
}
