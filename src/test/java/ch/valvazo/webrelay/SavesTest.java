/*
 * Tests saving files from the page through the Storage Access Framework, against a documents
 * provider that writes into a temporary folder. The page asks through the bridge (saveFile or
 * saveFolder), the activity starts a picker, and the test answers it by hand. The picked place
 * comes back to the page as a saveChosen event with an id. With that id, saveDir, saveOpen,
 * saveWrite, saveClose and saveDone create folders and write files through the provider. The tests
 * check that an old file is replaced, that a tree is built and bad names are refused, that a
 * refusal is reported, and that unfinished files are removed when a page reloads or the activity
 * is destroyed.
 */
package ch.valvazo.webrelay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.CancellationSignal;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.util.Base64;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Page.class, SavesTest.Transport.class})
public class SavesTest {

    // Authority shared by the provider registered in disk() and by every document uri the tests
    // build.
    static final String AUTHORITY = "test.documents";

    /** The system's documents provider: a document's id is its path under a folder on disk ("top" is the tree). */
    public static class Disk extends DocumentsProvider {
        /**
         * Set by disk() to the temporary folder root before each test; it is static because
         * Robolectric creates the provider instance.
         */
        static File base;

        static File file(String id) { return new File(base, id); }

        @Override public boolean onCreate() { return true; }
        /**
         * Roots and child listings are not served; any call to them fails the test with an
         * exception.
         */
        @Override public Cursor queryRoots(String[] projection) { throw new UnsupportedOperationException(); }
        @Override public Cursor queryChildDocuments(String parent, String[] projection, String order) { throw new UnsupportedOperationException(); }
        /**
         * Ids are paths, so a child is any id below the parent's path plus "/": "top/a/b" is a
         * child of "top", but "topx" is not.
         */
        @Override public boolean isChildDocument(String parent, String id) { return id.startsWith(parent + "/"); }

        @Override public Cursor queryDocument(String id, String[] projection) {
            MatrixCursor c = new MatrixCursor(projection);
            // Only the id and display name are filled, and only for columns the projection names;
            // any other requested column stays null.
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file(id).getName());
            return c;
        }

        /**
         * Makes a folder for the directory MIME type and an empty file otherwise. It returns the
         * id parent/name, such as "top/a". A name that already exists makes mkdir or createNewFile
         * return false, which ends in FileNotFoundException, as does an IOException.
         */
        @Override public String createDocument(String parent, String mime, String name) throws FileNotFoundException {
            File f = new File(file(parent), name);
            try {
                if (Document.MIME_TYPE_DIR.equals(mime) ? f.mkdir() : f.createNewFile()) return parent + "/" + name;
            } catch (IOException ignored) { }
            throw new FileNotFoundException(name);
        }

        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            // The mode string goes straight to the file open, so whether a file is truncated is
            // decided by the mode the caller asks for.
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public void deleteDocument(String id) throws FileNotFoundException {
            // A failed delete, including one of a missing file, is reported as
            // FileNotFoundException.
            if (!file(id).delete()) throw new FileNotFoundException(id);
        }
    }

    /** Robolectric's ContentResolver queries a provider in the pre-O form, which a DocumentsProvider refuses;
     * the system queries in the form of O and later. */
    @Implements(DocumentsProvider.class)
    public static class Transport extends ShadowContentProvider {
        /**
         * The provider instance this shadow is attached to.
         */
        @RealObject DocumentsProvider real;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection, its arguments and the sort order are dropped, and no query Bundle or
            // cancellation signal is passed.
            return real.query(uri, projection, (Bundle) null, null);
        }
    }

    // A fresh folder for each test, so files from one test never show up in another.
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    // Root of the picked tree, as the file under temp named by the id "top".
    File top;
    // The intent of the picker the last choose call started, so a test can check its extras.
    Intent picker;

    @Before
    public void disk() throws IOException {
        Disk.base = temp.getRoot();
        top = temp.newFolder("top");
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Registers Disk under AUTHORITY, so resolver calls on these uris during the test reach
        // it.
        Robolectric.buildContentProvider(Disk.class).create(info);
    }

    /** The page asks (saveFile or saveFolder), and the picker answers with this uri (null: refused). */
    JSONObject choose(MainActivity activity, Runnable ask, String action, Uri answer) throws Exception {
        // The event count is taken before asking, so the event at index before is the one this
        // call caused, even when the test already picked a place earlier.
        int before = Host.events("saveChosen").size();
        ask.run();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        // A non-null answer returns RESULT_OK with the uri as data; null returns RESULT_CANCELED
        // with no data, as a refused picker does.
        shadowOf(activity).receiveResult(picker, answer != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
            answer != null ? new Intent().setData(answer) : null);
        // The result reaches the page as an event some time later, so the test waits for it
        // instead of reading the list at once.
        Host.until(() -> Host.events("saveChosen").size() > before);
        return new JSONObject(Host.events("saveChosen").get(before));
    }

    JSONObject folder(MainActivity activity) throws Exception {
        // Always picks the tree whose document id is "top".
        return choose(activity, Host.bridge(activity)::saveFolder, Intent.ACTION_OPEN_DOCUMENT_TREE,
            DocumentsContract.buildTreeDocumentUri(AUTHORITY, "top"));
    }

    // The bridge takes written bytes as Base64; NO_WRAP keeps line breaks out of the string.
    static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void oneFileIsWrittenIntoTheFileThePickerMade() throws Exception {
        MainActivity activity = Host.start();
        MainActivity.Bridge page = Host.bridge(activity);
        File news = new File(top, "news.pdf");
        // The older content is longer than the new one, so any of its bytes left after "%PDF-1.7"
        // would fail the final comparison.
        Files.write(news.toPath(), "an older, longer content".getBytes(StandardCharsets.UTF_8));
        JSONObject chosen = choose(activity, () -> page.saveFile("news.pdf"), Intent.ACTION_CREATE_DOCUMENT,
            DocumentsContract.buildDocumentUri(AUTHORITY, "top/news.pdf"));
        assertEquals("news.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("news.pdf", chosen.getString("where"));
        assertTrue(chosen.getString("id").matches("[0-9a-f]+"));

        String id = chosen.getString("id");
        // saveOpen answers JSON holding either a handle h or an error; saveWrite and saveClose
        // answer "" on success.
        int h = new JSONObject(page.saveOpen(id, "news.pdf")).getInt("h");
        assertEquals("", page.saveWrite(h, b64("%PDF-")));
        assertEquals("", page.saveWrite(h, b64("1.7")));
        assertEquals("", page.saveClose(h, true));
        page.saveDone(id);
        assertArrayEquals("%PDF-1.7".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(news.toPath()));
    }

    @Test
    public void aTreeIsMadeInTheFolderButNotAnUnfinishedFileNorANameThatCannotBe() throws Exception {
        MainActivity activity = Host.start();
        MainActivity.Bridge page = Host.bridge(activity);
        JSONObject chosen = folder(activity);
        assertEquals("top", chosen.getString("where"));
        String id = chosen.getString("id");

        assertEquals("", page.saveDir(id, "a"));
        // Only "a" exists so far, so opening "a/b/c.txt" must create the folder "b" on the way.
        int h = new JSONObject(page.saveOpen(id, "a/b/c.txt")).getInt("h");
        assertEquals("", page.saveWrite(h, b64("the c")));
        assertEquals("", page.saveClose(h, true));
        assertEquals("the c", new String(Files.readAllBytes(new File(top, "a/b/c.txt").toPath()), StandardCharsets.UTF_8));

        int left = new JSONObject(page.saveOpen(id, "a/left.txt")).getInt("h");
        assertEquals("", page.saveWrite(left, b64("half")));
        // Closing with false marks the file unfinished, and it is removed instead of kept.
        assertEquals("", page.saveClose(left, false));
        assertFalse(new File(top, "a/left.txt").exists());

        // Bad names are refused before anything is made: after "fresh/../c.txt" fails, no "fresh"
        // folder exists, as the final listing shows top holding only "a" and a holding only "b".
        assertEquals("a name that cannot be: ..", page.saveDir(id, ".."));
        assertTrue(new JSONObject(page.saveOpen(id, "a//b.txt")).getString("error").startsWith("a name that cannot be"));
        assertEquals("a name that cannot be: ..", new JSONObject(page.saveOpen(id, "fresh/../c.txt")).getString("error"));
        page.saveDone(id);
        assertEquals(List.of("a"), List.of(top.list()));
        assertEquals(List.of("b"), List.of(new File(top, "a").list()));
    }

    @Test
    public void aRefusedPickerIsToldToThePage() throws Exception {
        MainActivity activity = Host.start();
        JSONObject chosen = choose(activity, () -> Host.bridge(activity).saveFile("news.pdf"), Intent.ACTION_CREATE_DOCUMENT, null);
        assertEquals("refused", chosen.getString("error"));
    }

    @Test
    public void thePageGoingAwayRemovesItsUnfinishedFile() throws Exception {
        // The controller is kept so the activity can be paused, stopped and destroyed later; the
        // VIEW intent opens the relay's /s/room page.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse(Host.relay().url() + "/s/room"))).setup();
        MainActivity activity = app.get();
        MainActivity.Bridge page = Host.bridge(activity);

        // A new page load.
        String id = folder(activity).getString("id");
        // The file exists partly written, with its handle never closed, when the page moves on.
        page.saveWrite(new JSONObject(page.saveOpen(id, "loading.txt")).getInt("h"), b64("part"));
        assertTrue(new File(top, "loading.txt").exists());
        WebView web = Host.web(activity);
        // Completes the first load's client callbacks before a second page is loaded.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(Host.relay().url() + "/s/other");
        Host.until(() -> !new File(top, "loading.txt").exists());
        // After the new load, the id picked on the old page no longer gives a place to save to.
        assertEquals("the place to save to is gone", new JSONObject(page.saveOpen(id, "late.txt")).getString("error"));

        // The activity destroyed.
        id = folder(activity).getString("id");
        // Opened only, without a write or close, and still removed once the activity is gone.
        page.saveOpen(id, "closing.txt");
        assertTrue(new File(top, "closing.txt").exists());
        app.pause().stop().destroy();
        Host.until(() -> !new File(top, "closing.txt").exists());
        // Only "closing.txt" was in top, and it is gone too, so the folder is empty.
        assertEquals(List.of(), List.of(top.list()));
    }
}
