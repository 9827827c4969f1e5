/*
 * Tests screen sharing with sound. Consent is given through Host, and the resulting intent starts
 * CaptureService under Robolectric. The sound records the service makes reach the page as events:
 * a config record, audio records and a state. The first test also checks the foreground
 * notification and that stopping the media projection ends the sound with NO_AUDIO and tells the
 * page. The second test gives the service a microphone that reads nothing and checks the packet
 * and sample counts in the summary the service logs when it is destroyed.
 */
package ch.valvazo.webrelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Page.class, Host.Projections.class, Host.Projection.class, Host.Policies.class, Host.Sinks.class})
public class ShareTest {

    // Events are JSON-quoted strings, so the quote at each end is dropped before the Base64 is
    // decoded.
    private static byte[] record(String event) {
        return Base64.decode(event.substring(1, event.length() - 1), Base64.DEFAULT);
    }

    @Test
    public void sharingRunsTheCaptureWhoseSoundReachesThePageUntilTheProjectionEnds() throws Exception {
        Host.opus();
        Host.sound(8000);
        MainActivity activity = Host.start();
        Intent start = Host.consented(activity, true);
        assertTrue(start.getBooleanExtra(CaptureService.EXTRA_MIC, false));

        // create and then startCommand (flags 0, start id 1) run the service the way a start with
        // this intent would.
        ServiceController<CaptureService> service = Robolectric.buildService(CaptureService.class, start).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.drawable.ic_notification, shown.getSmallIcon().getResId());
        assertTrue(CaptureService.sharing.keepPageShown());

        Host.until(() -> Host.events("sound").size() >= 3);
        byte[] config = record(Host.events("soundConfig").get(0));
        // The first byte of each record is its type; after it, a config record carries JSON text
        // that names the sample rate.
        assertEquals(SoundRecords.AUDIO_CONFIG, config[0]);
        assertTrue(new String(config, 1, config.length - 1).contains("\"sampleRate\":48000"));
        byte[] audio = record(Host.events("sound").get(0));
        assertEquals(SoundRecords.AUDIO, audio[0]);
        assertEquals(SoundRecords.FRAME_HEADER + 3840, audio.length);
        assertTrue(Host.events("soundState").get(0).contains("\"mic\":true"));

        // The projection ends: the sound ends with NO_AUDIO and the page is told.
        Host.until(() -> !Host.events("micLevel").isEmpty());
        ((MediaProjection) ReflectionHelpers.getField(service.get(), "projection")).stop();
        Host.until(() -> Host.events("sharing").contains("\"ended\""));
        List<String> configs = Host.events("soundConfig");
        // The last config the page got must be exactly the NO_AUDIO record.
        assertEquals(new String(SoundRecords.NO_AUDIO), new String(record(configs.get(configs.size() - 1))));
        assertFalse(CaptureService.sharing.keepPageShown());
    }

    @Test
    public void theSummaryCountsTheMonoMicrophonesSamplesWhole() throws Exception {
        Host.opus();
        // Every read of this microphone returns 0 samples, so everything the summary counts from
        // the microphone is made up.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                return 0;
            }
        });
        CaptureService service = Host.share(Host.start(), true);
        Host.until(() -> Host.events("sound").size() >= 5);
        // Calling onDestroy directly ends the capture and writes the summary line to the log.
        service.onDestroy();
        // A microphone that gave nothing made up each 20 ms block whole: 960 samples a packet.
        Matcher said = Pattern.compile("sound ends: (\\d+) packets.*microphone: (\\d+) made up")
            .matcher(ShadowLog.getLogsForTag("webrelay").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("sound ends")).reduce((a, b) -> b).orElse(""));
        // The last "sound ends" line is used; with 5 packets it must report 5 × 960 = 4800 samples
        // made up.
        assertTrue(said.find());
        assertEquals(Long.parseLong(said.group(1)) * 960, Long.parseLong(said.group(2)));
    }
}
