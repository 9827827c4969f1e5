/*
 * Tests the player for viewers' voices. Each Viewer sends a config record and then 20 ms audio
 * records through the bridge, keeping about 100 ms ahead of real time. What the player outputs is
 * read back with heard(), which fills 100 ms of its reference signal. The tests check mixing and
 * clamping, that a NO_AUDIO record ends one viewer's stream, that the route is let go once every
 * stream ends, and the far-end mark for loud voices. They also check the doorbell chime and
 * VoiceTiming.quiet's window after a beacon.
 */
package ch.valvazo.webrelay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Page.class})
public class VoiceTest {

    // RECORD is one 20 ms record in samples, RATE / 50; at 48000 Hz that would be 960.
    private static final int RATE = VoicePlayer.RATE, RECORD = RATE / 50;

    private MainActivity.Bridge bridge;

    @Before
    public void start() throws Exception {
        // The player is static, so it is stopped before and after each test to start from silence.
        VoicePlayer.stop();
        Host.opus();
        bridge = Host.bridge(Host.start());
    }

    @After
    public void stop() { VoicePlayer.stop(); }

    private static String base64(byte[] record) {
        return Base64.encodeToString(record, Base64.NO_WRAP);
    }

    /** A viewer whose voice is this value in every sample (a tone: alternating in sign), sent as time goes by. */
    private final class Viewer {
        final String name;
        /**
         * Start time and samples sent so far; together they decide how much keepUp still owes.
         */
        final long began = System.nanoTime();
        final boolean tone;
        int value;
        long sent;

        Viewer(String name, int value, boolean tone) {
            this.name = name;
            this.value = value;
            this.tone = tone;
            // The config record (RATE, mono) announces the viewer before any audio is sent.
            bridge.voice(name, base64(SoundRecords.config(RATE, 1)));
        }

        /** Sends, in 20 ms records, what is due by now and 100 ms more. */
        void keepUp() {
            // The goal is the samples due by now plus RATE / 10. At 48000 Hz and 50 ms in, that is
            // 2400 + 4800 = 7200, so records go out until sent reaches 7680, which is eight
            // records of 960.
            while (sent < (System.nanoTime() - began) * RATE / 1_000_000_000L + RATE / 10) {
                ByteBuffer pcm = ByteBuffer.allocate(RECORD * 2).order(ByteOrder.LITTLE_ENDIAN);
                // In each 48-sample period, samples 0 to 23 carry value and samples 24 to 47 carry
                // -value, so a tone of 100 shows up as -100 in what is heard.
                for (int i = 0; i < RECORD; i++) pcm.putShort((short) (tone && i % 48 >= 24 ? -value : value));
                // The record's time in nanoseconds comes from the sample count, sent × 1e9 / RATE.
                bridge.voice(name, base64(SoundRecords.audio(pcm.array(), sent * 1_000_000_000L / RATE, 10, -1)));
                sent += RECORD;
            }
        }
    }

    /** What is heard now and queued to be heard: 100 ms of the player's reference. */
    private static short[] heard() {
        short[] out = new short[RATE / 10];
        // A fresh reference read each time, filling all RATE / 10 samples of out.
        VoicePlayer.referenceAnew();
        VoicePlayer.reference(out, out.length, RATE, 0, RATE / 100, 0);
        return out;
    }

    private static boolean has(short[] samples, int value) {
        for (short s : samples) if (s == value) return true;
        return false;
    }

    /** Runs until what is heard holds this value and not that one (1: none there), the viewers sending meanwhile. */
    private static void hear(int value, int not, Viewer... viewers) throws InterruptedException {
        Host.until(() -> {
            // Viewers keep sending on every poll, so their streams don't run dry while the test
            // waits.
            for (Viewer viewer : viewers) viewer.keepUp();
            short[] heard = heard();
            return has(heard, value) && !has(heard, not);
        });
    }

    private static boolean far() {
        return CaptureService.far.active(SystemClock.elapsedRealtime());
    }

    @Test
    public void aViewersVoiceIsPlayedAndMarksTheFarEndOnlyWhenLoud() throws Exception {
        // An earlier far end is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(far());
        Viewer ann = new Viewer("ann", 100, true);
        hear(-100, 1, ann);
        assertFalse(far());
        ann.value = 20000;
        // Waiting until -100 is gone too means the quieter samples queued before the change have
        // all played out.
        hear(-20000, -100, ann);
        assertTrue(far());
    }

    @Test
    public void twoViewersAreMixedAndCodecNoneEndsEachUntilThePlayerEnds() throws Exception {
        Viewer ann = new Viewer("ann", 20000, false), bob = new Viewer("bob", 20000, false);
        // Summed, clamped.
        hear(Short.MAX_VALUE, 1, ann, bob);
        // Ann's stream ends: what she still sends is not played.
        bridge.voice("ann", base64(SoundRecords.NO_AUDIO));
        // Ann still sends after NO_AUDIO, so hearing plain 20000 and no clamped sum shows that
        // only Bob is mixed in.
        hear(20000, Short.MAX_VALUE, ann, bob);
        // Nothing left: the player ends and lets the route go.
        bridge.voice("bob", base64(SoundRecords.NO_AUDIO));
        // A quoted empty route is the event for the player giving up its route; after it, heard()
        // must be all zeros.
        Host.until(() -> Host.events("route").contains("\"\""));
        assertArrayEquals(new short[RATE / 10], heard());
    }

    @Test
    public void theDoorbellPlaysTheChime() throws Exception {
        short[] chime = DoorbellTone.samples(RATE);
        bridge.doorbell();
        Host.until(() -> {
            short[] heard = heard();
            int at = 0;
            while (at < heard.length && heard[at] == 0) at++;
            if (at + 480 > heard.length) return false;
            // The 480 heard samples after the silence must equal some 480-sample run anywhere in
            // the chime, since playback may begin part way into it.
            for (int i = 0; i + 480 <= chime.length; i++)
                if (Arrays.equals(heard, at, at + 480, chime, i, i + 480)) return true;
            return false;
        });
    }

    @Test
    public void aLoudLevelOrARecentBeaconIsNotQuiet() {
        VoiceTiming timing = new VoiceTiming();
        assertFalse(timing.quiet(10, false, 1000));
        assertTrue(timing.quiet(100, false, 1000));
        // A beacon at 2000 ms keeps quiet false through 2000 + BEACON_MS inclusive, and one
        // millisecond later quiet holds again.
        assertFalse(timing.quiet(100, true, 2000));
        assertFalse(timing.quiet(100, false, 2000 + VoiceTiming.BEACON_MS));
        assertTrue(timing.quiet(100, false, 2000 + VoiceTiming.BEACON_MS + 1));
    }
}
