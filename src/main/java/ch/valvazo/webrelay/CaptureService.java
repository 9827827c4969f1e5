package ch.valvazo.webrelay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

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

    private static volatile CaptureService running;

    private MediaProjection projection;
    private SoundCapture capture;
    private boolean wantMic;

    /** A beacon handed to the app is heard by this time (System.nanoTime). */
    static void beaconHeardBy(long ns) {
        if (ns - beaconUntilNs > 0) beaconUntilNs = ns;
    }

    /** Restarts a running capture on the route now applied. */
    static void routeChanged() {
        CaptureService s = running;
        if (s != null) s.restart("the route changed");
    }

    static void setMicMuted(boolean muted) {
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
        synchronized (s) { return s.capture; }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            end("asked to stop");
            return START_NOT_STICKY;
        }
        startForeground(1, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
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
        running = this;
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
        if (projection == null) return;
        if (capture != null) capture.stop();
        Diag.log("sharing: the sound capture " + why);
        capture = new SoundCapture(projection, wantMic, micGain, new Out());
        capture.setMicMuted(micMuted);
        capture.start();
    }

    /** Ends the sharing: the capture, the sound (NO_AUDIO), the projection and the service. */
    private void end(String why) {
        SoundCapture c;
        MediaProjection p;
        synchronized (this) {
            c = capture;
            p = projection;
            capture = null;
            projection = null;
        }
        if (running == this) running = null;
        if (c != null) {
            c.stop();
            send(SoundRecords.NO_AUDIO, true);
        }
        if (p != null) {
            Diag.log("sharing ends: " + why);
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

    /** A record over the app's own connection when it is aimed, else to the page in base64. */
    private static void send(byte[] record, boolean config) {
        if (QuicSound.aimed()) {
            if (config) QuicSound.configOwn(record);
            else QuicSound.recordOwn(record);
            return;
        }
        MainActivity.tell(config ? "soundConfig" : "sound",
            JSONObject.quote(Base64.encodeToString(config ? record : SoundRecords.plain(record), Base64.NO_WRAP)));
    }

    private static String number(double value) {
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
            int[] levels = SoundRecords.octets(sentDb, micBeforeDb);
            send(SoundRecords.audio(data, pts * 1000, levels[0], levels[1]), false);
        }

        @Override public void roomBand(short[] pcm) {
            byte[] bytes = new byte[pcm.length * 2];
            for (int i = 0; i < pcm.length; i++) {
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
