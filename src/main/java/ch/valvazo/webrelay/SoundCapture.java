/*
 * Captures the shared screen's playback and, when asked, the microphone through AudioRecord on one
 * high-priority thread, mixes them into interleaved 16-bit stereo and encodes Opus with
 * MediaCodec, handing each packet to Out with its block's timestamp and levels. start() launches
 * run(), which opens the recorders, then the encoder, and loops on a 20 ms clock. Each pass drains
 * the screen into screenFifo and the microphone through drainMic, which filters and cancels it in
 * 10 ms blocks into micFifo, then takes one block from each, mixes, queues it to the encoder and
 * pairs each returned packet with the oldest queued block. Settings arrive from other threads
 * through volatile fields and CaptureService's flags, and stop() ends the loop.
 */
package ch.valvazo.webrelay;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioRouting;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.media.projection.MediaProjection;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** The capture-and-encode loop for the sound, on a thread of its own: it reads
 * the shared screen's playback and, on request, the microphone, mixes them into
 * a stereo signal and encodes Opus in 20 ms blocks. */
final class SoundCapture {

    /**
     * Callbacks made from the sound thread while run() is going.
     */
    interface Out {
        /**
         * Called once the encoder has started, before any packet.
         */
        void config(int sampleRate, int channels);

        /** What the microphone let through, every ten blocks: the loudest
         * level since the last call and the gain now applied. */
        void micLevel(double heardDb, double gainDb);

        /** One encoded Opus packet with its block's timestamp and levels. */
        void packet(byte[] data, long pts, double sentDb, double micBeforeDb);

        /** Same room audio's reading of the microphone, gathered over ten blocks. */
        void roomBand(short[] pcm);

        /**
         * Reports which sources opened and a problem text, empty when there is none. It is called
         * again with both false if the loop fails.
         */
        void state(boolean source, boolean mic, String problem);
    }

    static final int RATE = 48000;
    static final int CHANNELS = 2;
    static final int FRAMES = 960;        // 20 ms at 48 kHz.
    /**
     * 96 kbit/s for the stereo Opus stream.
     */
    static final int BITRATE = 96000;
    /**
     * The suppression level handed to the app's canceller when noise suppression is on; 0 turns it
     * off.
     */
    static final int NS_HIGH = 3;
    /**
     * Factor applied to the microphone while the room hold is on, a tenth of its amplitude.
     */
    static final float ROOM_HELD = 0.1F;
    /**
     * FRAMES times CHANNELS: 960 interleaved left/right pairs.
     */
    private static final int SAMPLES = 1920;      // one stereo block
    private static final int MIC_FRAME = 480;     // one 10 ms canceller block
    /**
     * 3840 mono samples is 80 ms at 48 kHz.
     */
    private static final int MIC_CATCH_UP = 3840; // the most the microphone may lag behind
    /**
     * 512 entries cover about 10 s of 20 ms blocks awaiting their packets.
     */
    private static final int QUEUED = 512;
    /**
     * Ten 10 ms canceller blocks, so each roomBand call carries 100 ms.
     */
    private static final int BAND_FRAMES = 10;

    static volatile long roomHolds;

    private final MediaProjection projection;
    private final boolean wantMic;
    private final Out out;

    private volatile boolean running;
    private Thread thread;
    private SoundFifo screenFifo, micFifo;
    /**
     * Written from other threads and read once per block by the loop.
     */
    private volatile boolean micMuted;
    /**
     * The duck and near settings are read from CaptureService at construction and changed later
     * through setEcho.
     */
    private final EchoGuard echo = new EchoGuard(RATE, CaptureService.echoDuck, CaptureService.echoNear);
    /** The microphone's low-pass, closed while beacons are about. */
    private final Lowpass lowpass = new Lowpass(RATE);

    // The ring of blocks handed to the encoder, matched in order to the packets it returns.
    private int queuedHead, queuedCount;
    /**
     * Parallel arrays indexed from queuedHead for queuedCount entries, modulo QUEUED.
     */
    private final long[] queuedPts = new long[QUEUED];
    private final double[] queuedSent = new double[QUEUED];
    private final double[] queuedBare = new double[QUEUED];

    /** One minute of the app's echo canceller's levels, for the diagnostics. */
    static final class EchoFigures {
        /**
         * Each entry holds one 10 ms block's levels in dB.
         */
        private final ArrayList<float[]> blocks = new ArrayList<>(); // reference, near, after

        /**
         * Keeps only blocks whose reference is above -50 dBFS, so the minute covers just the time
         * viewers' voices played. It stops at 6000 entries, 60 s of 10 ms blocks.
         */
        void add(double ref, double near, double after) {
            if (ref > -50 && blocks.size() < 6000) {
                blocks.add(new float[]{(float) ref, (float) near, (float) after});
            }
        }

        void clear() {
            blocks.clear();
        }

        /**
         * Column 3 is derived as near minus after, the drop the canceller gave. The quantile picks
         * the sorted entry at round(q·(n−1)): with 101 entries, 0.5 gives index 50 and 0.9 gives
         * index 90. It needs at least one entry, which words() checks first.
         */
        private float at(int column, double quantile) {
            int n = blocks.size();
            float[] values = new float[n];
            for (int i = 0; i < n; i++) {
                values[i] = column < 3 ? blocks.get(i)[column]
                        : blocks.get(i)[1] - blocks.get(i)[2];   // before minus after the canceller
            }
            Arrays.sort(values);
            return values[(int) Math.round(quantile * (n - 1))];
        }

        /** One sentence for the minute, or null when nothing was played. */
        String words() {
            // Each entry is 10 ms, so 250 entries read as 2.5 s.
            if (blocks.isEmpty()) return null;
            return String.format(Locale.ROOT,
                    "viewers' voices played %.1f s (their reference %.0f dBFS, median); "
                            + "the microphone meanwhile %.0f dBFS before it, %.0f after "
                            + "(median; %.0f after at the loudest tenth) — %.1f dB less "
                            + "(median), %.1f dB less at the least tenth",
                    blocks.size() * 0.01,
                    at(0, 0.5), at(1, 0.5), at(2, 0.5), at(2, 0.9),
                    at(3, 0.5), at(3, 0.1));
        }
    }

    private final EchoFigures echoFigures = new EchoFigures();
    /**
     * These start values are the baselines for the per-minute figures, so each log shows changes
     * since the previous one.
     */
    private long echoSaidAt = SystemClock.elapsedRealtime();
    private long echoResyncs = VoicePlayer.refResyncs;
    private long echoMoved = VoicePlayer.refMoved;
    private long echoMovedFrames = VoicePlayer.refMovedFrames;
    private long echoPadded, echoDropped, echoSkipped;
    /**
     * timedOff counts packets whose encoder timestamp differs from their block's by more than 1
     * ms; timedOffUs keeps the latest difference. unmatched counts packets that arrived with the
     * ring empty.
     */
    volatile long timedOff, timedOffUs, unmatched;
    volatile long packets, leftOut;

    private BeaconFront front;
    /**
     * Grows by each block's downsampled output until BAND_FRAMES blocks are gathered.
     */
    private double[] band = new double[0];
    private int bandFrames;

    private final float[] screenL = new float[FRAMES], screenR = new float[FRAMES];

    private final MicGain gain;
    /**
     * micPend holds up to 96000 samples, 2 s of mono, between reads and 10 ms processing. micRef
     * receives the canceller's reference for one block.
     */
    private final short[] micPend = new short[RATE * 2], micRef = new short[MIC_FRAME];
    private final float[] micFrame = new float[MIC_FRAME];
    private final short[] micOut = new short[MIC_FRAME];
    /**
     * One filter per screen channel, so each keeps its own state.
     */
    private final Lowpass lpL = new Lowpass(RATE), lpR = new Lowpass(RATE);
    /**
     * The room factor the previous block ended on, the start point of the next ramp.
     */
    private float roomGain = 1f;
    private volatile Apm apm;                // The app's own echo canceller, when the route asks for it.
    private volatile NoiseSuppressor ns;     // Android's suppressor, when the app's canceller is not running.

    /**
     * micRead counts every sample read; micDone counts those processed or skipped. micDone is the
     * position handed to VoicePlayer for the reference.
     */
    private int micPendLen;
    private long micSkipped;
    private long micRead;
    private long micDone;
    /**
     * Makes the beacon hold logged once per hold rather than once per block.
     */
    private boolean holdSaid;

    SoundCapture(MediaProjection projection, boolean wantMic, double micGain, Out out) {
        this.projection = projection;
        this.wantMic = wantMic;
        this.out = out;
        // The initial gain mode; setMicGain changes it later.
        this.gain = new MicGain(RATE, micGain);
    }

    void setMicMuted(boolean muted) {
        this.micMuted = muted;
    }

    /** Queues a block's timestamp and levels for the packet it comes back as
     * (the ring overwrites its oldest when full). */
    private void queued(long pts, double sent, double bare) {
        // When full, the oldest entry is dropped first. With the head at 5 and 512 entries, the
        // head moves to 6, the count to 511, and the tail (6 + 511) % 512 = 5 reuses the slot just
        // freed.
        if (queuedCount == QUEUED) {
            queuedHead = (queuedHead + 1) % QUEUED;
            queuedCount--;
        }
        int tail = (queuedHead + queuedCount) % QUEUED;
        queuedPts[tail] = pts;
        queuedSent[tail] = sent;
        queuedBare[tail] = bare;
        queuedCount++;
    }

    void setMicGain(double mode) {
        gain.setMode(mode);
    }

    void setEcho(int duck, int near) {
        echo.set(duck, near);
    }

    void setNoiseSuppression(boolean on) {
        // The volatile field is read once, so the check and the call see the same canceller. When
        // the app's canceller runs, only its suppression level is set, and Android's suppressor is
        // not touched.
        Apm m = apm;
        if (m != null) {
            m.set(true, on ? NS_HIGH : 0, false);
            Diag.log("sound: the app's noise suppression " + (on ? "on" : "off"));
            return;
        }
        NoiseSuppressor n = ns;
        // Without either suppressor the request does nothing.
        if (n == null) return;
        try {
            // A nonzero status code is logged next to what was asked, and the state actually
            // reported by getEnabled.
            int code = n.setEnabled(on);
            Diag.log("sound: noise suppression " + (n.getEnabled() ? "on" : "off")
                    + (code == 0 ? "" : " (asked " + (on ? "on" : "off") + ", said " + code + ")"));
        } catch (Exception e) {
            Diag.error("noise suppression", e);
        }
    }

    private static NoiseSuppressor noiseSuppressor(int session, boolean on) {
        // Returns null when the device has none, when it cannot attach to the session, or when
        // creating it throws.
        if (!NoiseSuppressor.isAvailable()) {
            Diag.log("sound: this device has no noise suppressor to turn " + (on ? "on" : "off"));
            return null;
        }
        try {
            NoiseSuppressor n = NoiseSuppressor.create(session);
            if (n == null) {
                Diag.log("sound: the noise suppressor could not be attached");
                return null;
            }
            int code = n.setEnabled(on);
            Diag.log("sound: noise suppression " + (n.getEnabled() ? "on" : "off")
                    + (code == 0 ? "" : " (asked " + (on ? "on" : "off") + ", said " + code + ")"));
            return n;
        } catch (Exception e) {
            Diag.error("noise suppression", e);
            return null;
        }
    }

    void start() {
        // Set before the thread starts so the loop's first check already sees true.
        running = true;
        thread = new Thread(this::run, "sound");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    void stop() {
        running = false;
        Thread t = thread;
        // A join from the sound thread itself would wait on its own end, so it is skipped.
        // Otherwise the wait is capped at one second.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** RMS level of one mono block against digital full scale, in dB. */
    private static double levelDb(float[] frame) {
        double sum = 0;
        for (float x : frame) sum += x * x;
        return sum > 0 ? 10 * Math.log10(sum / frame.length) : -180;
    }

    private static double levelDb(short[] block) {
        double sum = 0;
        for (short s : block) sum += (double) s * s;
        // The same figure for 16-bit samples, scaled by 32768²: samples all at 16384 give 0.25,
        // about −6.0 dB.
        return sum > 0 ? 10 * Math.log10(sum / block.length / ((double) 32768 * 32768)) : -180;
    }

    /** Where the session's counters stand, for the log at its end. */
    String summary() {
        // The screen's fifo counts interleaved samples, so they are halved into frames. The
        // microphone's fifo is mono and is shown as it stands.
        SoundFifo s = screenFifo, m = micFifo;
        return packets + " packets, " + leftOut + " blocks left out (encoder busy)"
                + (timedOff > 0 ? ", " + timedOff + " timed by the encoder off their block's (lately by "
                + String.format(Locale.ROOT, "%+.1f", timedOffUs / 1000.0)
                + " ms: sent at their block's)" : "")
                + (unmatched > 0 ? ", " + unmatched + " with no block of ours left to give them" : "")
                + (s != null ? "; shared sound: " + s.padded / 2 + " frames of silence made up, "
                + s.dropped / 2 + " dropped" : "")
                + (m != null ? "; microphone: " + m.padded + " made up, " + m.dropped
                + " dropped, level " + (MicGain.isAuto(gain.mode()) ? "automatic"
                : String.format("%+d dB", (int) gain.mode()))
                + " (gain now " + String.format(Locale.ROOT, "%+.1f", gain.gainDb)
                + " dB, " + gain.limited + " blocks limited; voices' echo held down in "
                + echo.ducked + " of " + echo.blocks + " blocks)" : "")
                + (apm != null ? "; the app's echo canceller: " + apm.blocks + " blocks of 10 ms, "
                + apm.errors + " errors, its reference read anew " + VoicePlayer.refResyncs
                + " times, " + micSkipped * 1000 / RATE
                + " ms of the microphone skipped before it (the capture held up)"
                : "");
    }

    private AudioRecord playbackRecord() {
        // Captures, through the projection, playback tagged media, game or unknown usage, as
        // 16-bit stereo at 48 kHz.
        AudioPlaybackCaptureConfiguration cfg = new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();
        AudioFormat fmt = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                .build();
        return new AudioRecord.Builder()
                .setAudioFormat(fmt)
                .setBufferSizeInBytes(bufferBytes(AudioFormat.CHANNEL_IN_STEREO))
                .setAudioPlaybackCaptureConfig(cfg)
                .build();
    }

    private static AcousticEchoCanceler echoCanceller(int session) {
        // Android's canceller, attached to the recording's session. run() asks for it only on call
        // routes.
        if (!AcousticEchoCanceler.isAvailable()) {
            Diag.log("sound: this device has no echo canceller");
            return null;
        }
        try {
            AcousticEchoCanceler a = AcousticEchoCanceler.create(session);
            if (a == null) {
                Diag.log("sound: the echo canceller could not be attached");
                return null;
            }
            int code = a.setEnabled(true);
            Diag.log("sound: echo canceller " + (a.getEnabled() ? "on" : "off")
                    + (code == 0 ? "" : " (enabling said " + code + ")"));
            return a;
        } catch (Exception e) {
            Diag.error("echo canceller", e);
            return null;
        }
    }

    private AudioRecord micRecord(SoundRoute route) {
        AudioFormat fmt = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build();
        int source = MediaRecorder.AudioSource.MIC;
        // A call route records from the voice-communication source, otherwise the plain
        // microphone.
        if (route.call) {
            source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        }
        AudioRecord r = new AudioRecord.Builder()
                .setAudioSource(source)
                .setAudioFormat(fmt)
                .setBufferSizeInBytes(bufferBytes(AudioFormat.CHANNEL_IN_MONO))
                .build();
        AudioDeviceInfo want = AudioMode.mic(route);
        if (want != null) {
            // The platform may refuse the preferred device; the log notes that, and the listener
            // below logs where it actually routes.
            boolean rerouted = r.setPreferredDevice(want);
            Diag.log("sound: the microphone: " + want.getProductName() + " (type "
                    + want.getType() + (rerouted ? "" : ", refused") + ")");
        }
        Diag.log("sound: recording " + (route.call ? "with the voice source (as a call)"
                : "the microphone as it is (no call's processing)"));
        // Logs each device the platform actually routes the microphone to.
        r.addOnRoutingChangedListener(
                (AudioRouting.OnRoutingChangedListener) rr -> Diag.log("sound: the microphone records from "
                        + AudioMode.device(rr.getRoutedDevice())),
                null);
        return r;
    }

    /** The app's own (WebRTC) echo canceller, or null when it cannot be loaded. */
    private static Apm ownCanceller() {
        // Construction errors are caught as Throwable, so an Error as well as an Exception leaves
        // the microphone without this canceller.
        if (!Apm.available()) {
            Diag.log("sound: the app's own echo canceller could not be loaded (" + Apm.MISSING + "): none");
            return null;
        }
        try {
            Apm a = new Apm(RATE, true, CaptureService.noiseSuppression ? NS_HIGH : 0, false);
            Diag.log("sound: the app's own echo canceller (WebRTC's) on the microphone, noise suppression "
                    + (CaptureService.noiseSuppression ? "on" : "off") + "; its reference: viewers' voices as the app plays them");
            return a;
        } catch (Throwable e) {
            Diag.error("the app's echo canceller", e);
            return null;
        }
    }

    private static int bufferBytes(int channelMask) {
        int min = AudioRecord.getMinBufferSize(RATE, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // At least 19200 bytes per channel: 9600 16-bit samples, 200 ms at 48 kHz, mono or stereo.
        return Math.max(min, (channelMask == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1) * 19200);
    }

    private void run() {
        AudioRecord screen = null, mic = null;
        AcousticEchoCanceler micAec = null;
        boolean micHeld = false;
        MediaCodec enc = null;
        try {
            String problem = "";
            if (projection != null) {
                AudioRecord p = null;
                try {
                    p = playbackRecord();
                    // Throwing sends an uninitialised recorder to the catch below, which records
                    // the problem and releases it.
                    if (p.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("not initialised");
                    p.startRecording();
                    screenFifo = new SoundFifo(SAMPLES, 3 * SAMPLES);
                    screen = p;
                } catch (Exception e) {
                    Diag.error("sound of the shared screen", e);
                    problem = "The sound of what you share could not be captured (" + e.getMessage() + ").";
                    if (p != null) p.release();
                }
            }
            if (wantMic) {
                AudioRecord m = null;
                try {
                    SoundRoute micRoute = AudioMode.acquire("microphone");
                    // Set right after acquiring, so finally releases the route even if a later
                    // step fails.
                    micHeld = true;
                    m = micRecord(micRoute);
                    if (m.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("not initialised");
                    if (micRoute.call) micAec = echoCanceller(m.getAudioSessionId());
                    if (micRoute.cancel) apm = ownCanceller();
                    // Android's suppressor is attached only when the app's canceller did not
                    // start, so one of them at most handles noise.
                    if (apm == null) ns = noiseSuppressor(m.getAudioSessionId(), CaptureService.noiseSuppression);
                    m.startRecording();
                    micFifo = new SoundFifo(FRAMES, 3 * FRAMES);
                    // Counters restart with the recording, and VoicePlayer.referenceAnew restarts
                    // the reference, so sample positions on both sides count from here.
                    micPendLen = 0; micSkipped = micDone = micRead = 0;
                    echoSkipped = echoDropped = echoPadded = 0;
                    VoicePlayer.referenceAnew();
                    mic = m;
                } catch (Exception e) {
                    Diag.error("microphone", e);
                    problem = problem + (problem.isEmpty() ? "" : " ")
                            + "The microphone could not be captured (" + e.getMessage() + ").";
                    if (m != null) m.release();
                }
            }
            out.state(screen != null, mic != null, problem);
            // With neither source open, the method returns and finally still releases the route.
            if (screen == null && mic == null) return;

            MediaFormat fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, RATE, CHANNELS);
            fmt.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
            enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
            enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            enc.start();
            out.config(RATE, CHANNELS);
            String a = screen != null ? "the shared screen's" : "";
            String plus = screen != null && mic != null ? " and " : "";
            String b = mic != null ? "the microphone" : "";
            String shared = "";
            if (screen != null) {
                shared = "; the shared sound " + (CaptureService.roomMix
                        ? "under 17 kHz while same room audio is on ("
                        + (CaptureService.roomAudio ? "on now" : "off now") + ")"
                        : "at full range (the presenters chose the microphone alone under 17 kHz in a room)");
            }
            Diag.log("sound: " + a + plus + b + ", Opus " + (BITRATE / 1000) + " kbit/s ("
                    + enc.getName() + ")" + shared);

            // 7680 shorts: 80 ms of stereo for the screen, or 160 ms when drainMic reuses it for
            // mono.
            short[] sBuf = new short[SAMPLES * 4];   // ~80 ms read capacity
            short[] sFrame = new short[SAMPLES];
            short[] mBuf = new short[FRAMES];
            float[] mFrame = new float[FRAMES];
            byte[] out48 = new byte[SAMPLES * 2];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // baseNs paces the loop and may move; baseUs stays fixed for timestamps, so pts keeps
            // counting blocks from the start even after the pace is reset.
            long baseNs = System.nanoTime();
            long baseUs = baseNs / 1000;
            double micPeak = -180;   // loudest block since the last report
            long blocks = 0;
            while (running) {
                // One block every 20 ms from the base; more than 200 ms behind, the base moves up.
                long offsetNs = 20_000_000L * blocks;
                long wait = baseNs + offsetNs - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop and goes through the usual cleanup.
                        break;
                    }
                } else if (wait < -200_000_000L) {
                    baseNs = System.nanoTime() - offsetNs;
                }
                if (screen != null) {
                    drain(screen, screenFifo, sBuf);
                }
                if (mic != null) {
                    drainMic(mic, sBuf);
                }
                if (screen != null) {
                    screenFifo.take(sFrame, SAMPLES);
                    filterScreen(sFrame);
                } else {
                    Arrays.fill(sFrame, (short) 0);
                }
                long pts = baseUs + 20000L * blocks;
                // Both stay at negative infinity when there is no microphone or it is muted.
                double sent = Double.NEGATIVE_INFINITY, bare = Double.NEGATIVE_INFINITY;
                if (mic != null) {
                    micFifo.take(mBuf, FRAMES);
                    for (int f = 0; f < FRAMES; f++) {
                        mFrame[f] = mBuf[f] / 32768f;
                    }
                    // A muted microphone's block is still taken from its fifo, but it adds nothing
                    // to the mix and no peak is recorded.
                    if (!micMuted) {
                        echo.process(mFrame, FRAMES, CaptureService.far.active(SystemClock.elapsedRealtime()));
                        // bare is measured after the echo guard and before the gain.
                        bare = levelDb(mFrame);
                        gain.process(mFrame, FRAMES);
                        sent = gain.level;
                        micPeak = Math.max(micPeak, gain.level);
                        // The room hold ramps over the block from the last gain to the new one.
                        float room = CaptureService.roomMicHeld ? ROOM_HELD : 1f;
                        if (room != 1f || roomGain != 1f) {
                            float from = roomGain;
                            for (int f = 0; f < FRAMES; f++) {
                                mFrame[f] *= (room - from) * (f + 1) / FRAMES + from;
                            }
                            roomGain = room;
                        }
                        // The mono microphone is added to both channels of the screen block, with
                        // the sum clipped to 16 bits.
                        for (int f = 0; f < FRAMES; f++) {
                            int v = Math.round(mFrame[f] * 32767f);
                            sFrame[f * 2] = clip(sFrame[f * 2] + v);
                            sFrame[f * 2 + 1] = clip(sFrame[f * 2 + 1] + v);
                        }
                    }
                    // True on blocks 9, 19, 29 and so on, so levels are reported every 200 ms.
                    if (blocks % 10 == 9) {
                        out.micLevel(micPeak, gain.gainDb);
                        micPeak = -180;
                    }
                }
                // The encoder takes 16-bit little-endian PCM, 3840 bytes per block.
                for (int f = 0; f < SAMPLES; f++) {
                    short v = sFrame[f];
                    out48[f * 2] = (byte) v;
                    out48[f * 2 + 1] = (byte) (v >> 8);
                }
                blocks++;
                // The encoder is never waited on. With no free input, the block is dropped,
                // counted in leftOut and not queued, so the ring still matches the packets that do
                // come out.
                int in = enc.dequeueInputBuffer(0);
                if (in >= 0) {
                    ByteBuffer ib = enc.getInputBuffer(in);
                    ib.clear();
                    ib.put(out48);
                    enc.queueInputBuffer(in, 0, out48.length, pts, 0);
                    queued(pts, sent, bare);
                } else leftOut++;
                // Takes every packet ready now without waiting; the rest come out on later passes.
                while (true) {
                    int idx = enc.dequeueOutputBuffer(info, 0);
                    if (idx < 0) break;
                    try {
                        // Codec-config buffers and empty ones are not sent, but finally still
                        // hands them back.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                            ByteBuffer ob = enc.getOutputBuffer(idx);
                            byte[] pkt = new byte[info.size];
                            ob.position(info.offset);
                            ob.get(pkt);
                            packets++;
                            // The packet leaves with its block's own timestamp; the encoder's is only compared.
                            long packetPts = info.presentationTimeUs;
                            double packetSent, packetBare;
                            // Packets are paired with queued blocks oldest first. An encoder stamp
                            // of 1,000,500 µs against a block's 1,000,000 is 500 µs off, within
                            // the 1 ms allowed and not counted.
                            if (queuedCount > 0) {
                                long dOff = info.presentationTimeUs - queuedPts[queuedHead];
                                if (Math.abs(dOff) > 1000) {
                                    timedOff++;
                                    timedOffUs = dOff;
                                }
                                packetPts = queuedPts[queuedHead];
                                packetSent = queuedSent[queuedHead];
                                packetBare = queuedBare[queuedHead];
                                queuedHead = (queuedHead + 1) % QUEUED;
                                queuedCount--;
                            } else {
                                // With nothing queued, the packet keeps the encoder's timestamp,
                                // and its levels are NaN.
                                unmatched++;
                                packetSent = Double.NaN;
                                packetBare = Double.NaN;
                            }
                            out.packet(pkt, packetPts, packetSent, packetBare);
                        }
                    } finally {
                        enc.releaseOutputBuffer(idx, false);
                    }
                }
            }
        } catch (Exception e) {
            Diag.error("sound", e);
            out.state(false, false, "Sound stopped: " + e.getMessage());
        } finally {
            if (screen != null) {
                try {
                    // A failing stop is ignored so release still runs.
                    screen.stop();
                } catch (Exception ignored) {
                }
                screen.release();
            }
            if (mic != null) {
                try {
                    mic.stop();
                } catch (Exception ignored) {
                }
                mic.release();
            }
            if (micAec != null) {
                micAec.release();
            }
            // Logged before apm is cleared, since summary reads it.
            Diag.log("sound ends: " + summary());
            Apm ownApm = apm;
            // Cleared before closing, so setNoiseSuppression, which reads the field once, finds
            // null from then on.
            apm = null;
            if (ownApm != null) ownApm.close();
            NoiseSuppressor suppressor = ns;
            ns = null;
            if (suppressor != null) suppressor.release();
            if (micHeld) AudioMode.release("microphone");
            if (enc != null) {
                try {
                    enc.stop();
                } catch (Exception ignored) {
                }
                enc.release();
            }
        }
    }

    /** Reads what the microphone has, keeps at most MIC_CATCH_UP samples pending
     * and processes them in 10 ms blocks. */
    private void drainMic(AudioRecord mic, short[] buf) {
        int n;
        // A zero or negative return, or a short read, ends the reading.
        while ((n = mic.read(buf, 0, buf.length, AudioRecord.READ_NON_BLOCKING)) > 0) {
            micRead += n;
            // If the new samples would overflow micPend, the oldest are dropped and counted as
            // skipped. With 95000 pending and 7680 read, 6680 go, and the append fills the buffer
            // to exactly 96000.
            if (micPendLen + n > micPend.length) {
                int part = Math.min(micPendLen, micPendLen + n - micPend.length);
                System.arraycopy(micPend, part, micPend, 0, micPendLen - part);
                micPendLen -= part;
                micDone += part;
                micSkipped += part;
            }
            System.arraycopy(buf, 0, micPend, micPendLen, n);
            micPendLen += n;
            if (n < buf.length) break;
        }
        // Only the newest 80 ms are kept. micDone advances with the skipped samples, so the
        // reference position stays in step with the microphone.
        int cut = micPendLen - MIC_CATCH_UP;
        if (cut > 0) {
            System.arraycopy(micPend, cut, micPend, 0, MIC_CATCH_UP);
            micPendLen = MIC_CATCH_UP;
            micDone += cut;
            micSkipped += cut;
        }
        int f = 0;
        // Processes whole 480-sample blocks: 1000 pending gives two blocks and leaves 40 to wait
        // at the front for the next read.
        for (; micPendLen - f >= MIC_FRAME; f += MIC_FRAME) {
            processMicFrame(micPend, f);
        }
        if (f > 0) {
            System.arraycopy(micPend, f, micPend, 0, micPendLen - f);
            micPendLen -= f;
        }
    }

    /** Whether sound must stay under 17 kHz: while same room audio is on, or
     * until the last beacon handed to the app has been heard. */
    private boolean beaconsAbout() {
        // Same room audio on also resets the logged flag, so a later hold is announced again.
        if (CaptureService.roomAudio) {
            holdSaid = false;
            return true;
        }
        long untilNs = CaptureService.beaconUntilNs - System.nanoTime();
        if (untilNs <= 0) return false;
        if (!holdSaid) {
            holdSaid = true;
            Diag.log("sound: same room audio off, the microphone"
                    + (CaptureService.roomMix ? " and the shared sound" : "") + " kept under 17 kHz "
                    + untilNs / 1_000_000 + " ms more: the last beacon handed to the app is still on its way to be heard");
        }
        return true;
    }

    private void filterScreen(short[] frame) {
        // The filter is told to cut only when the shared sound is mixed for the room and beacons
        // are about. With roomMix off, beaconsAbout is not called from here at all.
        boolean cut = CaptureService.roomMix && beaconsAbout();
        for (int i = 0; i < FRAMES; i++) {
            screenL[i] = frame[i * 2] / 32768f;
            screenR[i] = frame[i * 2 + 1] / 32768f;
        }
        lpL.process(screenL, FRAMES, cut);
        lpR.process(screenR, FRAMES, cut);
        for (int i = 0; i < FRAMES; i++) {
            // A full-scale +1.0 scales to 32768 and clips to 32767.
            frame[i * 2] = clip(Math.round(screenL[i] * 32768f));
            frame[i * 2 + 1] = clip(Math.round(screenR[i] * 32768f));
        }
    }

    private void processMicFrame(short[] src, int f) {
        for (int i = 0; i < MIC_FRAME; i++) micFrame[i] = src[f + i] / 32768f;
        // While the room listens, each block's downsampled output is appended to band. After ten
        // blocks it is handed out as PCM and band starts over.
        if (CaptureService.roomAudio && CaptureService.roomEar) {
            if (front == null) front = new BeaconFront(RATE);
            double[] down = front.push(micFrame, MIC_FRAME);
            double[] grown = new double[band.length + down.length];
            System.arraycopy(band, 0, grown, 0, band.length);
            System.arraycopy(down, 0, grown, band.length, down.length);
            band = grown;
            if (++bandFrames >= BAND_FRAMES) {
                out.roomBand(BeaconFront.pcm(band));
                band = new double[0];
                bandFrames = 0;
            }
        } else if (front != null) {
            front = null;
            band = new double[0];
            bandFrames = 0;
        }
        // Applied before the canceller, so the canceller works on the filtered microphone.
        lowpass.process(micFrame, MIC_FRAME, beaconsAbout());
        Apm m = apm;
        // The app's canceller runs only when its block size matches the 480-sample block.
        if (m != null && m.frames == MIC_FRAME) {
            // Fetches the 480 reference samples for this block, positioned by micDone (samples
            // consumed before this block) and micRead.
            VoicePlayer.reference(micRef, MIC_FRAME, RATE, micDone, MIC_FRAME, micRead);
            // Taken before near(), since the figure after it is read from the same array.
            double nearDb = levelDb(micFrame);
            m.far(micRef, MIC_FRAME);
            m.near(micFrame, MIC_FRAME);
            echoFigures.add(levelDb(micRef), nearDb, levelDb(micFrame));
            long now = SystemClock.elapsedRealtime();
            // At most once a minute it logs, as changes since the last log, the figures and
            // VoicePlayer's and the fifo's counters. The baselines are updated even when nothing
            // was logged.
            if (now - echoSaidAt > 60_000) {
                echoSaidAt = now;
                String figures = echoFigures.words();
                long resyncs = VoicePlayer.refResyncs, moved = VoicePlayer.refMoved,
                        movedFrames = VoicePlayer.refMovedFrames;
                long[] spread = VoicePlayer.referenceDrift();
                SoundFifo fifo = micFifo;
                if (figures != null && fifo != null) Diag.log("sound: the app's echo canceller this minute: " + figures
                        + "; its reference read anew " + (resyncs - echoResyncs)
                        + " times (each a jump of its alignment), moved with the track's underruns "
                        + (moved - echoMoved) + " times (" + (movedFrames - echoMovedFrames) * 1000 / RATE
                        + " ms in all); the microphone's samples "
                        + (fifo.padded - echoPadded) * 1000 / RATE + " ms made up, "
                        + (fifo.dropped - echoDropped) * 1000 / RATE + " ms dropped after it (nothing moved"
                        + " for it), " + (micSkipped - echoSkipped) * 1000 / RATE
                        + " ms skipped before it (the capture held up); what plays against what the microphone"
                        + " hears " + (spread == null || spread[0] > spread[1] ? "not measured"
                        : String.format(Locale.ROOT, "within %+.1f…%+.1f ms of where it began",
                        spread[0] * 1000.0 / RATE, spread[1] * 1000.0 / RATE)));
                echoResyncs = resyncs;
                echoMoved = moved;
                echoMovedFrames = movedFrames;
                if (fifo != null) {
                    echoPadded = fifo.padded;
                    echoDropped = fifo.dropped;
                }
                echoSkipped = micSkipped;
                echoFigures.clear();
            }
        }
        // Advanced after the reference call, so the next block asks 480 samples further on.
        micDone += MIC_FRAME;
        for (int i = 0; i < MIC_FRAME; i++) micOut[i] = clip(Math.round(micFrame[i] * 32768f));
        // Hands the processed 10 ms to the 20 ms loop, which takes 960 at a time.
        micFifo.put(micOut, 0, MIC_FRAME);
    }

    private static void drain(AudioRecord rec, SoundFifo fifo, short[] buf) {
        int n;
        // Moves everything available into the fifo, stopping on a short, empty or failed read.
        while ((n = rec.read(buf, 0, buf.length, AudioRecord.READ_NON_BLOCKING)) > 0) {
            fifo.put(buf, 0, n);
            if (n < buf.length) break;
        }
    }

    private static short clip(int v) {
        return (short) Math.max(-32768, Math.min(32767, v));
    }
}
