/*
 * Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric lacks:
 * one SQLite table with the columns MainActivity uses and one file a row in a temporary folder.
 * Only the calls MainActivity makes. Compiled for the tests and the start only.
 */
package es.lanlara.libre;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

public class MediaStand extends ContentProvider {
    SQLiteDatabase db;
    File dir;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (" + MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaColumns.DISPLAY_NAME + " TEXT, " + MediaColumns.MIME_TYPE + " TEXT, "
                + MediaColumns.RELATIVE_PATH + " TEXT)");
        try { dir = Files.createTempDirectory("media").toFile(); } catch (Exception e) { throw new RuntimeException(e); }
        return true;
    }
    /** Devuelve la colección con el id de la fila nueva. */
    @Override public Uri insert(Uri uri, ContentValues cv) {
        return ContentUris.withAppendedId(uri, db.insert("files", null, cv));
    }
    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
        return db.query("files", proj, sel, args, null, null, order);
    }
    /** Borra la fila que nombra el id de la URI y su archivo. */
    @Override public int delete(Uri uri, String sel, String[] args) {
        String id = uri.getLastPathSegment();
        new File(dir, id).delete();
        return db.delete("files", MediaColumns._ID + "=?", new String[]{id});
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public int update(Uri uri, ContentValues cv, String sel, String[] args) { return 0; }
}
