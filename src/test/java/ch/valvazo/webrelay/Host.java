/*
 * Supplies the shadows and helpers the tests share: an Opus codec that copies its input, a timed
 * square tone for every AudioRecord, an audio policy and sinks that succeed, tracks that accept
 * every write, and a media projection obtained from the consent result. Tests call opus and sound
 * before start; start clears the recorded scripts and builds the activity, bridge reaches the
 * "WebRelay" JavaScript interface, and share walks the permission and consent then runs
 * CaptureService. Page keeps every script evaluated on any WebView, which events parses back into
 * payloads. until drives the main looper while background threads do their work.
 */
package ch.valvazo.webrelay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiopolicy.AudioMix;
import android.media.audiopolicy.AudioPolicy;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import relay.Relay;

/** The host's part that Robolectric lacks: the screen-capture consent's projection, an Opus codec, and a page
 * that keeps every script the app hands it. */
final class Host {

    /**
     * Only static helpers and shadow classes; never instantiated.
     */
    private Host() {}

    /** A codec for audio/opus whose packets are the PCM itself, both ways. */
    static void opus() {
        // 8192-byte input and output buffers; the lambda copies each input buffer into the output,
        // so encoded packets equal the PCM and decoding gives the same bytes back.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, copy);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, copy);
    }

    /** The microphone and the shared screen's sound: a tone of this amplitude, given as time goes by. */
    static void sound(int amplitude) {
        // One source per record, so each record keeps its own start time and count across reads;
        // weak keys let an entry go with its record, and the synchronized wrapper guards
        // concurrent lookups.
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
            final long began = System.nanoTime();
            // Read once, when the record is first asked for data.
            final int channels = record.getChannelCount();
            long given;

            @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Values owed so far: elapsed nanoseconds × 48 / 1,000,000 gives frames at a fixed
                // 48 kHz whatever the record's own rate, times channels, minus what was handed
                // out. For example, 20 ms after the start in stereo: 960 frames, 1920 values; with
                // 1000 given, 920 are due.
                long due = (System.nanoTime() - began) * 48 / 1_000_000 * channels - given;
                // Capped by the caller's room and rounded down to whole frames so channels stay
                // aligned; with size 1001 in stereo and 920 due, n is 920, and with 500 due it is
                // 500.
                int n = (int) Math.min(size, due) / channels * channels;
                // The frame index (given + i) / channels gives every channel of a frame the same
                // value; % 48 < 24 yields 24 frames of +amplitude then 24 of -amplitude, a 1 kHz
                // square wave at 48 kHz.
                for (int i = 0; i < n; i++) buffer[offset + i] = (short) ((given + i) / channels % 48 < 24 ? amplitude : -amplitude);
                given += n;
                // Returns 0 when read before any time has passed, even for a blocking read.
                return n;
            }
        }));
    }

    /**
     * Started once and kept for the whole run, so every test sees records left by earlier ones.
     */
    private static Relay relay;

    /** The relay stand-in on this machine, one for all tests. */
    static synchronized Relay relay() throws IOException {
        // Synchronized with the null check so two callers cannot start two relays.
        if (relay == null) relay = Relay.start(0);
        return relay;
    }

    /** The app opened with a link to the relay stand-in. */
    static MainActivity start() throws IOException {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(relay().url() + "/s/room")));
    }

    static MainActivity start(Intent intent) {
        // Clearing here keeps events from an earlier test's activity out of this test's counts;
        // the list itself is static.
        Page.scripts.clear();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView web(Activity activity) {
        // The WebView is taken to be the first child of the content view; any other layout fails
        // the cast.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(Activity activity) {
        // The bridge is found under the interface name "WebRelay" the activity registers on the
        // WebView.
        return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("WebRelay");
    }

    /** The page asks to share; the user grants the microphone, then the consent: the service's start. */
    static Intent consented(MainActivity activity, boolean mic) throws InterruptedException {
        String[] sound = {android.Manifest.permission.RECORD_AUDIO};
        bridge(activity).share(mic);
        until(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // For both mic values the tests use, the request asks only for RECORD_AUDIO.
        assertArrayEquals(sound, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Robolectric shows the permission request as an activity started for result; this
        // consumes it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Nothing else is queued yet, so the consent is asked only after the permission answer.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(sound);
        // The grant is both applied to the application and delivered to the activity, with the
        // request code it asked under.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, sound,
            new int[] {PackageManager.PERMISSION_GRANTED});
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_OK with an empty intent; Projections turns an OK result into a projection, any
        // other code into null.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent());
        // The service intent the app started in answer to the consent is what share runs.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** The page asks to share and the user agrees; the service the app starts runs. */
    static CaptureService share(MainActivity activity, boolean mic) throws InterruptedException {
        // create then startCommand with flags 0 and start id 1, so onStartCommand sees the
        // consent's intent.
        return Robolectric.buildService(CaptureService.class, consented(activity, mic)).create().startCommand(0, 1).get();
    }

    /** Whether the app logged a line holding this text. */
    static boolean logged(String text) {
        // Only lines under the "webrelay" tag are searched.
        return ShadowLog.getLogsForTag("webrelay").stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Runs the main looper until the condition holds, ten seconds at most. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The looper is idled before each check, so even a condition that already holds runs
            // pending main-thread work once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails with "waited in vain" once ten seconds have passed; between checks the thread
            // sleeps 20 ms so capture threads can run.
            assertTrue("waited in vain", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The events the app handed the page of this name. */
    static List<String> events(String name) {
        List<String> found = new ArrayList<>();
        // A script such as webrelayEvent("micLevel",{...}) yields the text after the comma up to,
        // but not including, the last character, which drops the closing parenthesis; only the
        // first match in each script counts.
        String head = "webrelayEvent(\"" + name + "\",";
        // Same lock Page takes when adding, since scripts may be evaluated while this reads.
        synchronized (Page.scripts) {
            for (String script : Page.scripts) {
                int at = script.indexOf(head);
                if (at >= 0) found.add(script.substring(at + head.length(), script.length() - 1));
            }
        }
        return found;
    }

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static, so it gathers scripts from every WebView; only start(Intent) clears it.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded before the ordinary shadow behaviour runs.
            synchronized (scripts) { scripts.add(script); }
            super.evaluateJavascript(script, callback);
        }
    }

    /** The platform takes the policy that captures the shared screen's sound. */
    @Implements(AudioManager.class)
    public static class Policies extends ShadowAudioManager {
        @Implementation
        protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            // Registration reports success without touching the native audio system.
            return AudioManager.SUCCESS;
        }
    }

    /** The policy's sink records what plays, as the tone of {@link #sound}. */
    @Implements(AudioPolicy.class)
    public static class Sinks {
        @Implementation
        protected AudioRecord createAudioRecordSink(AudioMix mix) {
            // A real AudioRecord in the mix's format with a 38400-byte buffer, so its reads come
            // from the provider sound installed.
            return new AudioRecord(MediaRecorder.AudioSource.DEFAULT, mix.getFormat().getSampleRate(),
                mix.getFormat().getChannelMask(), mix.getFormat().getEncoding(), 38400);
        }
    }

    /** A track takes the 16-bit samples written to it. */
    @Implements(AudioTrack.class)
    public static class Tracks extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Every write reports all its samples taken.
            return size;
        }
    }

    /** The consent's result gives a projection. */
    @Implements(MediaProjectionManager.class)
    public static class Projections {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // A refused consent gives no projection.
            if (resultCode != Activity.RESULT_OK) return null;
            // Built through reflection with the application context and a null IMediaProjection;
            // the shadowed constructor below ignores both.
            return ReflectionHelpers.callConstructor(MediaProjection.class,
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(IMediaProjection.class, null));
        }
    }

    /** A projection that ends when stopped, telling its callback. */
    @Implements(MediaProjection.class)
    public static class Projection {
        MediaProjection.Callback callback;
        Handler handler;

        /**
         * Left empty so the null impl passed above is never used.
         */
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displays) {
        }

        @Implementation
        protected IMediaProjection getProjection() {
            // Any IMediaProjection call answers true for boolean, 0 for int and null otherwise.
            return (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) ->
                    method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null);
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // Passed to the DisplayManager's virtual display, whose arguments take the surface
            // before the flags.
            return RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                .createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
        }

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            // Only the last registered callback is kept.
            this.callback = callback;
            this.handler = handler;
        }

        @Implementation
        protected void stop() {
            MediaProjection.Callback c = callback;
            // Cleared before posting so a second stop does not tell the callback again.
            callback = null;
            // onStop runs on the registered handler, so it happens when that handler's looper next
            // runs.
            if (c != null) handler.post(c::onStop);
        }
    }
}
