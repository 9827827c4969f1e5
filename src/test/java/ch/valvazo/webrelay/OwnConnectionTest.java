/*
 * Checks the app's own link to the relay: records handed through the bridge reach the relay and
 * are counted in stats until the activity is destroyed, a capture while aimed sends Opus sound to
 * the relay instead of page events, and sound place 3 runs the in-app echo canceller on the
 * microphone. The relay comes from Host.relay and is shared by the whole run, so each test counts
 * from the relay's size when it begins.
 */
package ch.valvazo.webrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import relay.Relay;

/** The app's own connection and its own echo canceller, with the native stand-ins loaded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Page.class, Host.Projections.class, Host.Projection.class, Host.Policies.class, Host.Sinks.class})
public class OwnConnectionTest {

    // The bridge takes base64 as one line, hence NO_WRAP.
    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Test
    public void recordsTheBridgeHandsOnReachTheRelayAndAreCountedUntilTheAppEnds() throws Exception {
        Relay relay = Host.relay();
        // Records already held from earlier tests are skipped by counting from here.
        int before = relay.sound().size();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
            new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(relay.url()))).setup();
        MainActivity.Bridge bridge = Host.bridge(app.get());
        // Aims the app's connection at the relay over loopback, bypassing the page.
        bridge.aim("127.0.0.1:" + relay.port());
        bridge.config(b64(SoundRecords.config(48000, 2)));
        bridge.record(b64(SoundRecords.audio(new byte[]{1, 2, 3}, 5_000_000L, 20, -1)));
        // The config and the audio record both have to arrive, waiting at most 5000 ms.
        assertTrue(relay.await(() -> relay.sound().size() == before + 2, 5000));
        // A record's first byte is its kind; the config handed in first is the first to arrive.
        assertEquals(SoundRecords.AUDIO_CONFIG, relay.sound().get(before)[0]);
        // The timestamp given to SoundRecords.audio comes back unchanged from the relay's copy.
        assertEquals(5_000_000L, SoundRecords.ts(relay.sound().get(before + 1)));
        JSONObject stats = new JSONObject(bridge.stats());
        assertEquals(1, stats.getInt("configs"));
        assertEquals(1, stats.getInt("records"));
        app.pause().stop().destroy();
        // After the activity is destroyed the connection's stats are an empty JSON object.
        assertEquals("{}", QuicSound.stats());
    }

    @Test
    public void aCaptureWhileAimedSendsItsSoundOverTheConnectionNotToThePage() throws Exception {
        Relay relay = Host.relay();
        int before = relay.sound().size();
        Host.opus();
        Host.sound(3000);
        MainActivity activity = Host.start();
        Host.bridge(activity).aim("127.0.0.1:" + relay.port());
        CaptureService service = Host.share(activity, false);
        // More than three records are awaited, so a config and at least one audio record are
        // there.
        assertTrue(relay.await(() -> relay.sound().size() > before + 3, 5000));
        byte[] config = relay.sound().get(before);
        // The config's bytes after the kind byte hold JSON naming the Opus codec.
        assertTrue(new String(config, 1, config.length - 1).contains("\"codec\":\"opus\""));
        assertEquals(SoundRecords.AUDIO_BARE, relay.sound().get(before + 1)[0]);
        // While aimed, no sound events go to the page.
        assertTrue(Host.events("sound").isEmpty());
        service.onDestroy();
        // Shut down by hand, since this test ends the service but not the activity.
        QuicSound.shutdown();
    }

    @Test
    public void choiceThreeRunsTheAppsCancellerOnTheMicrophoneWithThePlayersReference() throws Exception {
        // Both preconditions are asserted before any capture, so a failure points at the
        // canceller's setup rather than the capture.
        assertNull(Apm.MISSING);
        assertEquals(3, AudioMode.usable(3));
        Host.opus();
        Host.sound(3000);
        MainActivity activity = Host.start();
        Host.bridge(activity).soundPlace(3);
        CaptureService service = Host.share(activity, true);
        // Two micLevel events show the capture ran long enough to feed the canceller.
        Host.until(() -> Host.events("micLevel").size() >= 2);
        service.onDestroy();
        // The service logs the canceller's block count when destroyed; at least one 10 ms block
        // with 0 errors is required.
        Pattern blocks = Pattern.compile("the app's echo canceller: (\\d+) blocks of 10 ms, 0 errors");
        assertTrue(ShadowLog.getLogsForTag("webrelay").stream().anyMatch(item -> {
            Matcher m = blocks.matcher(item.msg);
            return m.find() && Integer.parseInt(m.group(1)) > 0;
        }));
    }
}
