/*
 * Runs screen sharing as a foreground service. onStartCommand turns the consent result into a
 * MediaProjection and starts two paths on it: a picture path (VirtualDisplay into an ImageReader
 * on its own HandlerThread) and a SoundCapture. end tears both down, whether the page asks, the
 * projection stops or the service is destroyed. The page's setters store their values in static
 * volatile fields and reach a live capture through the static running reference; restart reads the
 * muted flag and gain anew. Frames pass BlackHold before going to the page as JPEG, and sound
 * records go to QuicSound when it is aimed, else to the page.
 */
package ch.valvazo.webrelay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Base64;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * The foreground service that shares the screen's sound: it takes the screen-capture consent's result, runs
 * {@link SoundCapture} on that projection with the presenter's settings and sends what it makes over the
 * app's own connection when that is aimed, else to the page.
 */
public final class CaptureService extends Service {

    static final String ACTION_STOP = "ch.valvazo.webrelay.STOP";
    static final String EXTRA_RESULT = "result", EXTRA_DATA = "data", EXTRA_MIC = "mic";
    private static final String CHANNEL = "sharing";

    /** The presenter's settings, read by the next capture and handed live to a running one. */
    static volatile int echoDuck = EchoGuard.DUCK_DEFAULT, echoNear = EchoGuard.NEAR_DEFAULT;
    static volatile boolean noiseSuppression, micMuted;
    static volatile double micGain;
    /** Same room audio's flags. */
    static volatile boolean roomAudio, roomEar, roomMix, roomMicHeld;
    /** Until when (System.nanoTime) the last beacon handed to the app is on its way to be heard. */
    static volatile long beaconUntilNs;
    /** When the viewers' voices were last loud, in SystemClock.elapsedRealtime() ms. */
    static final EchoGuard.FarEnd far = new EchoGuard.FarEnd();
    /** Where the sharing stands, for the page to be kept shown. */
    static final Sharing sharing = new Sharing();

    /**
     * The one instance the static setters reach; it is set in onStartCommand and cleared by end
     * only while it still points at that instance.
     */
    private static volatile CaptureService running;

    private MediaProjection projection;
    private SoundCapture capture;
    private boolean wantMic;

    /** The shared screen's picture: the projection's frames through a VirtualDisplay into an ImageReader. */
    private final Object pictureLock = new Object();
    private final BlackHold hold = new BlackHold();
    private HandlerThread pictureThread;
    private Handler pictureHandler;
    private ImageReader reader;
    private VirtualDisplay display;
    /**
     * previous is the last frame, kept for the dimming test; held is the frame a pending runOut
     * may still send.
     */
    private ByteBuffer previous, held;
    private int heldWidth, heldHeight;

    /** A beacon handed to the app is heard by this time (System.nanoTime). */
    static void beaconHeardBy(long ns) {
        // Compares by difference, as nanoTime values should be, so the later deadline wins and an
        // earlier one never pulls it back.
        if (ns - beaconUntilNs > 0) beaconUntilNs = ns;
    }

    /** Restarts a running capture on the route now applied. */
    static void routeChanged() {
        // The volatile is read once into a local, so a concurrent end cannot turn it null between
        // the check and the call.
        CaptureService s = running;
        if (s != null) s.restart("the route changed");
    }

    static void setMicMuted(boolean muted) {
        // The field is stored before the live capture is told, so a capture made later by restart
        // picks up the same value.
        micMuted = muted;
        SoundCapture c = capture();
        if (c != null) c.setMicMuted(muted);
    }

    static void setMicGain(double mode) {
        micGain = mode;
        SoundCapture c = capture();
        if (c != null) c.setMicGain(mode);
    }

    static void setEcho(int duck, int near) {
        // The values stored and handed to the capture are those that EchoGuard.choice returns,
        // with the defaults given as the fallback.
        echoDuck = EchoGuard.choice(duck, EchoGuard.DUCKS, EchoGuard.DUCK_DEFAULT);
        echoNear = EchoGuard.choice(near, EchoGuard.NEARS, EchoGuard.NEAR_DEFAULT);
        SoundCapture c = capture();
        if (c != null) c.setEcho(echoDuck, echoNear);
    }

    static void setNoiseSuppression(boolean on) {
        noiseSuppression = on;
        SoundCapture c = capture();
        if (c != null) c.setNoiseSuppression(on);
    }

    private static SoundCapture capture() {
        CaptureService s = running;
        if (s == null) return null;
        // Locks on the service because restart and end swap the capture under that monitor; the
        // capture returned may be one that is about to be stopped.
        synchronized (s) { return s.capture; }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no consent, so it ends the service just as ACTION_STOP does.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            end("asked to stop");
            return START_NOT_STICKY;
        }
        // Goes foreground with the media projection type before getMediaProjection is called,
        // since the platform requires that order.
        startForeground(1, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        // A second start while sharing keeps the current projection, and the new consent's data is
        // left unused.
        if (projection != null) return START_NOT_STICKY;
        projection = getSystemService(MediaProjectionManager.class).getMediaProjection(
            intent.getIntExtra(EXTRA_RESULT, 0), intent.getParcelableExtra(EXTRA_DATA));
        if (projection == null) {
            Diag.log("sharing: no screen capture was granted");
            end("no screen capture");
            return START_NOT_STICKY;
        }
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() { end("the screen capture ended"); }
        }, new Handler(Looper.getMainLooper()));
        wantMic = intent.getBooleanExtra(EXTRA_MIC, false);
        // running is set before restart, so settings sent by the page from now on reach this
        // instance.
        running = this;
        startPicture();
        restart("started" + (wantMic ? " with the microphone" : ""));
        sharing.started();
        MainActivity.tell("sharing", "\"started\"");
        return START_NOT_STICKY;
    }

    private Notification notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name),
            NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Sharing the screen")
            .setOngoing(true)
            .build();
    }

    /** Stops the capture there is and starts one on the projection with the settings now in force. */
    private synchronized void restart(String why) {
        // Once end has cleared the projection, a late call such as routeChanged does nothing.
        if (projection == null) return;
        if (capture != null) capture.stop();
        Diag.log("sharing: the sound capture " + why);
        // The old capture is stopped before its replacement starts. The gain goes in through the
        // constructor; the muted flag is applied before start.
        capture = new SoundCapture(projection, wantMic, micGain, new Out());
        capture.setMicMuted(micMuted);
        capture.start();
    }

    /** Ends the sharing: the capture, the sound (NO_AUDIO), the projection and the service. */
    private void end(String why) {
        SoundCapture c;
        MediaProjection p;
        // Both fields are swapped out under the monitor so that restart and capture() cannot see a
        // capture during teardown; the stops themselves run outside the lock.
        synchronized (this) {
            c = capture;
            p = projection;
            capture = null;
            projection = null;
        }
        if (running == this) running = null;
        stopPicture();
        if (c != null) {
            c.stop();
            // NO_AUDIO goes out as a config record after the capture stops, so the receiver learns
            // that the sound ended.
            send(SoundRecords.NO_AUDIO, true);
        }
        if (p != null) {
            Diag.log("sharing ends: " + why);
            // This stop fires the projection's onStop callback, whose end then finds both fields
            // null and only repeats stopForeground and stopSelf.
            p.stop();
            sharing.ended();
            MainActivity.tell("sharing", "\"ended\"");
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        end("the service ends");
        super.onDestroy();
    }

    private void startPicture() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels, height = metrics.heightPixels;
        pictureThread = new HandlerThread("picture");
        pictureThread.start();
        pictureHandler = new Handler(pictureThread.getLooper());
        // Two images with acquireLatestImage means frames that come faster than they are handled
        // are dropped rather than queued.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::frame, pictureHandler);
        display = projection.createVirtualDisplay("webrelay", width, height, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, pictureHandler);
    }

    private void stopPicture() {
        // The lock lets a frame being handled finish first. held is cleared, so any runOut still
        // posted returns without sending.
        synchronized (pictureLock) {
            if (pictureThread == null) return;
            if (display != null) display.release();
            reader.close();
            pictureThread.quitSafely();
            pictureThread = null;
            pictureHandler = null;
            display = null;
            previous = held = null;
        }
    }

    /** One frame of the ImageReader, its rows packed tight, to the frame path. */
    private void frame(ImageReader from) {
        // try-with-resources closes the image, which hands its slot back to the reader.
        try (Image image = from.acquireLatestImage()) {
            if (image == null) return;
            int width = image.getWidth(), height = image.getHeight();
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer source = plane.getBuffer();
            // Rows are copied without the padding at their ends. For example, with width 1080,
            // pixelStride 4 and rowStride 4352, row y is read as 4320 bytes starting at y*4352.
            ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
            for (int y = 0; y < height; y++) {
                source.limit(y * plane.getRowStride() + width * plane.getPixelStride()).position(y * plane.getRowStride());
                pixels.put(source);
            }
            pixels.rewind();
            picture(pixels, width, height);
        }
    }

    /** The frame path: a frame gone black or dimmed is held back while BlackHold says so; others go to the page. */
    void picture(ByteBuffer pixels, int width, int height) {
        synchronized (pictureLock) {
            long now = SystemClock.elapsedRealtimeNanos();
            // These are read before hold.picture updates them, so holdEnds reports on the hold
            // that is now ending.
            boolean holding = hold.holding(), black = hold.black();
            // The first frame, or a frame whose buffer size differs from the last one, is never
            // counted as dimmed.
            boolean dimmed = previous != null && previous.capacity() == pixels.capacity()
                && BlackHold.dimmed(pixels, previous, width, height);
            hold.picture(now, BlackHold.isBlack(BlackHold.brightest(pixels, width * height)), dimmed);
            previous = pixels;
            if (hold.holds(now)) {
                held = pixels;
                heldWidth = width;
                heldHeight = height;
                // The delay is rounded up by one millisecond. For example, 33.4 ms left gives 33 +
                // 1 = 34, so runOut finds that until has passed.
                long wait = (hold.until() - now) / 1_000_000 + 1;
                // The posted lambda captures this frame's own buffer, and runOut sends it only if
                // no newer frame has replaced it.
                if (pictureHandler != null) pictureHandler.postDelayed(() -> runOut(pixels), wait);
                return;
            }
            held = null;
            if (holding) holdEnds(now, black);
            send(pixels, width, height);
        }
    }

    /** A hold that ran out with no newer frame: the dark picture goes out. */
    private void runOut(ByteBuffer pixels) {
        synchronized (pictureLock) {
            long now = SystemClock.elapsedRealtimeNanos();
            // The identity check fails when a newer frame has replaced or cleared held, which
            // makes this buffer stale.
            if (held != pixels || hold.holds(now)) return;
            held = null;
            holdEnds(now, hold.black());
            send(pixels, heldWidth, heldHeight);
        }
    }

    private void holdEnds(long now, boolean black) {
        Diag.log("picture: a " + (black ? "black" : "dimmed") + " picture held " + hold.lasted(now) / 1_000_000
            + " ms, " + hold.held() + " frames, " + (hold.went() ? "then the dark went out" : "the dark never went out"));
    }

    private static void send(ByteBuffer pixels, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer reads from the current position. Rewinding again afterwards leaves
        // the buffer readable from its start when it is kept as previous or held.
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
        pixels.rewind();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
        bitmap.recycle();
        MainActivity.tell("picture", JSONObject.quote(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)));
    }

    /** A record over the app's own connection when it is aimed, else to the page in base64. */
    private static void send(byte[] record, boolean config) {
        // The app's own connection takes precedence. For the page, config records go as they are
        // and audio records pass through SoundRecords.plain before base64.
        if (QuicSound.aimed()) {
            if (config) QuicSound.configOwn(record);
            else QuicSound.recordOwn(record);
            return;
        }
        MainActivity.tell(config ? "soundConfig" : "sound",
            JSONObject.quote(Base64.encodeToString(config ? record : SoundRecords.plain(record), Base64.NO_WRAP)));
    }

    private static String number(double value) {
        // A value that is not finite, such as the -Infinity dB of silence, becomes JSON null. A
        // finite one gets one decimal with a '.' whatever the locale, so -12.345 becomes "-12.3".
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.1f", value) : "null";
    }

    /** What the capture makes, on its way out. */
    private static final class Out implements SoundCapture.Out {
        @Override public void config(int sampleRate, int channels) {
            send(SoundRecords.config(sampleRate, channels), true);
        }

        @Override public void micLevel(double heardDb, double gainDb) {
            MainActivity.tell("micLevel", "{\"heard\":" + number(heardDb) + ",\"gain\":" + number(gainDb) + "}");
        }

        @Override public void packet(byte[] data, long pts, double sentDb, double micBeforeDb) {
            // The two dB values become the two levels written into the audio record, and pts is
            // scaled by 1000 on the way in.
            int[] levels = SoundRecords.octets(sentDb, micBeforeDb);
            send(SoundRecords.audio(data, pts * 1000, levels[0], levels[1]), false);
        }

        @Override public void roomBand(short[] pcm) {
            byte[] bytes = new byte[pcm.length * 2];
            for (int i = 0; i < pcm.length; i++) {
                // Writes 16-bit little-endian, low byte first: -2 becomes 0xFE, 0xFF.
                bytes[2 * i] = (byte) pcm[i];
                bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
            }
            MainActivity.tell("roomBand", JSONObject.quote(Base64.encodeToString(bytes, Base64.NO_WRAP)));
        }

        @Override public void state(boolean source, boolean mic, String problem) {
            MainActivity.tell("soundState", "{\"source\":" + source + ",\"mic\":" + mic + ",\"problem\":"
                + JSONObject.quote(problem == null ? "" : problem) + "}");
        }
    }
}
