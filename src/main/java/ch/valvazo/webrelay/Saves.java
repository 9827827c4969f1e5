package ch.valvazo.webrelay;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Writing the shared-in files the page sent into a file or a folder the user picked. The page only
 * gets an id for the picked place, and every name is checked before anything is made under a folder.
 */
final class Saves {

    private final ContentResolver cr;
    private final Map<String, Dest> dests = new LinkedHashMap<>();
    private final Map<Integer, Open> open = new HashMap<>();
    private int handles;

    Saves(ContentResolver contentResolver) {
        cr = contentResolver;
    }

    /** 'application/pdf' for 'news.pdf' — or, for an extension the system does not know, plain bytes */
    static String mimeOf(String name) {
        int dot = name.lastIndexOf('.');
        String mime = dot > 0
            ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT))
            : null;
        return mime != null ? mime : "application/octet-stream";
    }

    /** registers a place the user pointed at (a folder if the picker has given one) and returns its id
     * and display name for the page — the place's uri itself comes into no page's hands */
    String chosen(Uri picked, boolean folder) throws Exception {
        // A picked folder comes as a tree uri. It is turned into the document uri of the tree's
        // root so that documents can be made under it.
        Uri root = folder ? DocumentsContract.buildDocumentUriUsingTree(picked, DocumentsContract.getTreeDocumentId(picked)) : picked;
        String where = null;
        try (Cursor c = cr.query(root, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                                 null, null, null)) {
            if (c != null && c.moveToFirst()) where = c.getString(0);
        }
        // The last path segment is used when the provider gives no display name.
        if (where == null) where = root.getLastPathSegment();
        // Clearing the sign bit keeps the hex id free of a leading minus.
        String id = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
        synchronized (this) {
            // Only the four most recently chosen places are kept. A LinkedHashMap iterates in
            // insertion order, so the first key is always the oldest.
            dests.put(id, new Dest(root, folder));
            while (dests.size() > 4) dests.remove(dests.keySet().iterator().next());
        }
        Diag.log("shared files: saving " + (folder ? "into a folder" : "one file") + " chosen");
        return new JSONObject().put("id", id).put("where", where).toString();
    }

    /** ensures that a folder of the chosen place is there ('' for the place itself) */
    String dir(String id, String rel) {
        try {
            Dest dest = dest(id);
            if (!dest.folder) throw new IOException("not a folder");
            folder(dest, rel);
            return "";
        } catch (Exception problem) {
            Diag.error("saving a folder", problem);
            return message(problem);
        }
    }

    /** opens a file for writing: it is made in the folder of the chosen place or written over the chosen
     * file, and nothing is made if that name does not belong there */
    String open(String id, String rel) {
        try {
            Dest dest = dest(id);
            Uri doc;
            OutputStream out;
            if (dest.folder) {
                // "a/b/c.txt" gives the folder "a/b" and the name "c.txt". A rel without a slash
                // is made directly in the chosen folder.
                int cut = rel.lastIndexOf('/');
                String name = rel.substring(cut + 1);
                // The name is checked before createDocument, so nothing is made for a name that
                // cannot be.
                check(name);
                Uri parent = folder(dest, cut < 0 ? "" : rel.substring(0, cut));
                doc = DocumentsContract.createDocument(cr, parent, mimeOf(name), name);
                if (doc == null) throw new IOException("it could not be made there");
                out = cr.openOutputStream(doc, "w");
            } else {
                doc = dest.root;
                try {
                    // "wt" truncates, so a longer old file leaves no tail. A provider that refuses
                    // that mode gets plain "w".
                    out = cr.openOutputStream(doc, "wt");
                } catch (Exception truncationUnsupported) {
                    out = cr.openOutputStream(doc, "w");
                }
            }
            if (out == null) throw new IOException("it could not be written there");
            synchronized (this) {
                // Handles count up from 1 and are never handed out twice by the same Saves.
                int h = ++handles;
                open.put(h, new Open(dest, doc, out));
                return new JSONObject().put("h", h).toString();
            }
        } catch (Exception problem) {
            Diag.error("saving a file", problem);
            try { return new JSONObject().put("error", message(problem)).toString(); }
            catch (Exception io) { return "{\"error\":\"failed\"}"; }
        }
    }

    String write(int handle, String data64) {
        Open file;
        // Only the lookup holds the lock. The write itself runs outside it, so a slow write does
        // not hold up other calls.
        synchronized (this) { file = open.get(handle); }
        if (file == null) return "the saving was stopped";
        try {
            byte[] bytes = Base64.decode(data64, Base64.DEFAULT);
            file.out.write(bytes);
            file.bytes += bytes.length;
            return "";
        } catch (Exception problem) {
            Diag.error("writing a saved file", problem);
            return message(problem);
        }
    }

    /** a file that is not finished, or could not be closed, is removed again */
    String close(int handle, boolean finished) {
        Open file;
        // Removing the entry makes a second close of the same handle find nothing. It reports
        // "stopped" only when that close says finished.
        synchronized (this) { file = open.remove(handle); }
        if (file == null) return finished ? "the saving was stopped" : "";
        String error = "";
        try { file.out.close(); }
        catch (Exception problem) {
            Diag.error("closing a saved file", problem);
            error = message(problem);
        }
        // A file counts as saved only when the page said it was finished and closing worked. Any
        // other file is removed and counted as failed.
        if (finished && error.isEmpty()) {
            file.dest.files++;
            file.dest.bytes += file.bytes;
        } else {
            file.dest.failed++;
            remove(file.doc);
        }
        // An abandoned file reports no error, even when closing it failed.
        return finished ? error : "";
    }

    /** forgets a chosen place — a chosen single file that got nothing saved into it is removed */
    void done(String id) {
        Dest dest;
        synchronized (this) { dest = dests.remove(id); }
        if (dest == null) return;
        // files counts only finished, closed saves, so a chosen single file whose writing failed
        // is removed here too.
        if (!dest.folder && dest.files == 0) remove(dest.root);
        // dirs always holds the chosen folder itself under "", hence minus one.
        Diag.log("shared files: saved " + dest.files + " files, " + dest.bytes + " bytes, "
            + (dest.folder ? dest.dirs.size() - 1 : 0) + " folders made" + (dest.failed > 0 ? ", " + dest.failed + " not (removed)" : ""));
    }

    /** the page left while files were still being saved: the unfinished ones are removed */
    void abortAll() {
        List<Open> gone;
        synchronized (this) {
            gone = new ArrayList<>(open.values());
            open.clear();
            // Clearing dests makes any later call with an old id fail with "the place to save to
            // is gone".
            dests.clear();
        }
        if (gone.isEmpty()) return;
        // Closing and removing run on their own thread, not on the caller's.
        new Thread(() -> {
            for (Open file : gone) {
                try { file.out.close(); } catch (Exception ignored) { }
                remove(file.doc);
            }
            Diag.log("shared files: the page went while saving, " + gone.size() + " unfinished removed");
        }).start();
    }

    private synchronized Dest dest(String id) throws IOException {
        Dest dest = dests.get(id);
        if (dest == null) throw new IOException("the place to save to is gone");
        return dest;
    }

    /** the document of a folder below the chosen place, making the missing ones on the way */
    private Uri folder(Dest dest, String rel) throws Exception {
        // Folders are cached per relative path, so each one is made at most once per place. The
        // recursion ends at "", which Dest seeds with the root.
        Uri made = dest.dirs.get(rel);
        if (made != null) return made;
        int cut = rel.lastIndexOf('/');
        String name = rel.substring(cut + 1);
        // Every path segment is checked, so "..", "." or the empty segment in "a//b" is refused
        // before anything is made.
        check(name);
        Uri parent = folder(dest, cut < 0 ? "" : rel.substring(0, cut));
        made = DocumentsContract.createDocument(cr, parent, DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (made == null) throw new IOException("the folder " + name + " could not be made");
        dest.dirs.put(rel, made);
        return made;
    }

    /** rejects names that are empty, '.', '..' or hold a slash */
    private static void check(String name) throws IOException {
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0)
            throw new IOException("a name that cannot be: " + name);
    }

    private void remove(Uri doc) {
        try { DocumentsContract.deleteDocument(cr, doc); }
        catch (Exception problem) { Diag.error("removing an unfinished saved file", problem); }
    }

    private static String message(Exception problem) {
        String text = problem.getMessage();
        // An empty string means success to the page, so the class name stands in when there is no
        // message.
        return text != null && !text.isEmpty() ? text : problem.getClass().getSimpleName();
    }

    private static final class Dest {
        final Uri root;
        final boolean folder;
        final Map<String, Uri> dirs = new HashMap<>();
        int files, failed;
        long bytes;

        Dest(Uri root, boolean folder) {
            this.root = root;
            this.folder = folder;
            // The "" entry ends the recursion in folder().
            if (folder) dirs.put("", root);
        }
    }

    private static final class Open {
        final Dest dest;
        final Uri doc;
        final OutputStream out;
        long bytes;

        Open(Dest dest, Uri doc, OutputStream out) {
            this.dest = dest;
            this.doc = doc;
            this.out = out;
        }
    }
}
