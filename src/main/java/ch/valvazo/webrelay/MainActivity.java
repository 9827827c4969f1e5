package ch.valvazo.webrelay;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * The start: the relay's page in a WebView, from the link the app was opened with or the default server. The
 * page drives the app through {@link Bridge}; what the app tells the page goes back to
 * {@code window.webrelayEvent(name, value)}.
 */
public final class MainActivity extends Activity {

    static final int SHARE = 1, SAVE_FILE = 2, SAVE_FOLDER = 3;

    private static volatile MainActivity shown;

    private WebView web;
    private Saves saves;
    private boolean shareMic;

    /** Hands an event with its JSON value to the page. */
    static void tell(String name, String json) {
        MainActivity activity = shown;
        if (activity == null) return;
        String script = "window.webrelayEvent&&webrelayEvent(" + JSONObject.quote(name) + "," + json + ")";
        activity.runOnUiThread(() -> {
            if (activity.web != null) activity.web.evaluateJavascript(script, null);
        });
    }

    /** The page's address: the link the app was opened with, else the default server. */
    private String page(Intent intent) {
        Uri link = intent != null ? intent.getData() : null;
        if (link != null && link.getHost() != null
            && ("https".equals(link.getScheme()) || "http".equals(link.getScheme()))) return link.toString();
        return getString(R.string.default_server);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        shown = this;
        String page = page(getIntent());
        Uri server = Uri.parse(page);
        Diag.start(this, server.getScheme() + "://" + server.getEncodedAuthority());
        AudioMode.init(this);
        AudioMode.setWords(text -> tell("route", JSONObject.quote(text)));
        saves = new Saves(getContentResolver());
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // A page that goes away leaves its unfinished files behind: they are removed.
                saves.abortAll();
            }
        });
        web.addJavascriptInterface(new Bridge(), "WebRelay");
        setContentView(web);
        web.loadUrl(page);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) web.loadUrl(page(intent));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While the screen is shared, the page goes on running behind other apps.
        if (!CaptureService.sharing.keepPageShown()) web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
    }

    @Override
    protected void onDestroy() {
        saves.abortAll();
        QuicSound.shutdown();
        VoicePlayer.stop();
        if (shown == this) shown = null;
        web.destroy();
        web = null;
        super.onDestroy();
    }

    private void consent() {
        startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), SHARE);
    }

    /** Whatever the answer, the consent follows: a refused microphone is what SoundCapture tells the page. */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (request == SHARE) consent();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == SHARE) {
            if (result != RESULT_OK || data == null) {
                Diag.log("sharing: the screen capture was refused");
                tell("sharing", "\"refused\"");
                return;
            }
            startForegroundService(new Intent(this, CaptureService.class)
                .putExtra(CaptureService.EXTRA_RESULT, result)
                .putExtra(CaptureService.EXTRA_DATA, data)
                .putExtra(CaptureService.EXTRA_MIC, shareMic));
        } else if (request == SAVE_FILE || request == SAVE_FOLDER) {
            String answer;
            if (result != RESULT_OK || data == null || data.getData() == null) {
                answer = "{\"error\":\"refused\"}";
            } else {
                try {
                    answer = saves.chosen(data.getData(), request == SAVE_FOLDER);
                } catch (Exception e) {
                    Diag.error("shared files: the chosen place", e);
                    answer = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
                }
            }
            tell("saveChosen", answer);
        }
    }

    /** The page's requests, each handed on to the class that does the work. */
    final class Bridge {

        /** Shares the screen, with or without the microphone: the sound's permission, then the system's consent. */
        @JavascriptInterface public void share(boolean mic) {
            runOnUiThread(() -> {
                shareMic = mic;
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) consent();
                else requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, SHARE);
            });
        }

        @JavascriptInterface public void stopSharing() {
            runOnUiThread(() -> startService(new Intent(MainActivity.this, CaptureService.class)
                .setAction(CaptureService.ACTION_STOP)));
        }

        @JavascriptInterface public void presenting() {
            runOnUiThread(CaptureService.sharing::presenting);
        }

        @JavascriptInterface public void suspended() {
            runOnUiThread(CaptureService.sharing::suspended);
        }

        @JavascriptInterface public void micMuted(boolean muted) {
            CaptureService.setMicMuted(muted);
        }

        @JavascriptInterface public void micGain(String value) {
            CaptureService.setMicGain(MicGain.parse(value));
        }

        @JavascriptInterface public void echo(int duck, int near) {
            CaptureService.setEcho(duck, near);
        }

        @JavascriptInterface public void noiseSuppression(boolean on) {
            CaptureService.setNoiseSuppression(on);
        }

        /** Where the sound is played: 0 neither, 1 the communication mode, 2 the headset's phone line, 3 the app's own echo cancelling. */
        @JavascriptInterface public void soundPlace(int choice) {
            AudioMode.setChoice(choice);
        }

        @JavascriptInterface public void room(boolean audio, boolean ear, boolean mix, boolean micHeld) {
            CaptureService.roomAudio = audio;
            CaptureService.roomEar = ear;
            CaptureService.roomMix = mix;
            CaptureService.roomMicHeld = micHeld;
        }

        /** The room's beacon, 16-bit little-endian PCM in base64, at its rate. */
        @JavascriptInterface public boolean beacon(String pcm64, int rate) {
            byte[] bytes = Base64.decode(pcm64, Base64.DEFAULT);
            short[] samples = new short[bytes.length / 2];
            for (int i = 0; i < samples.length; i++) samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
            return BeaconPlayer.load(samples, rate);
        }

        @JavascriptInterface public boolean playBeacon() {
            return BeaconPlayer.playLoaded();
        }

        @JavascriptInterface public void voice(String from, String record64) {
            VoicePlayer.record(from, record64);
        }

        @JavascriptInterface public void doorbell() {
            VoicePlayer.ring();
        }

        @JavascriptInterface public void aim(String target) {
            QuicSound.aim(target);
        }

        @JavascriptInterface public void config(String record64) {
            QuicSound.config(record64);
        }

        @JavascriptInterface public void record(String record64) {
            QuicSound.record(record64);
        }

        @JavascriptInterface public String stats() {
            return QuicSound.stats();
        }

        /** Asks where to save one file of this name (the answer comes as saveChosen). */
        @JavascriptInterface public void saveFile(String name) {
            runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(Saves.mimeOf(name))
                .putExtra(Intent.EXTRA_TITLE, name), SAVE_FILE));
        }

        /** Asks for a folder to save into (the answer comes as saveChosen). */
        @JavascriptInterface public void saveFolder() {
            runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), SAVE_FOLDER));
        }

        @JavascriptInterface public String saveDir(String id, String rel) {
            return saves.dir(id, rel);
        }

        @JavascriptInterface public String saveOpen(String id, String rel) {
            return saves.open(id, rel);
        }

        @JavascriptInterface public String saveWrite(int handle, String data64) {
            return saves.write(handle, data64);
        }

        @JavascriptInterface public String saveClose(int handle, boolean finished) {
            return saves.close(handle, finished);
        }

        @JavascriptInterface public void saveDone(String id) {
            saves.done(id);
        }
    }
}
