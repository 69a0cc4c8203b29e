package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Part of the phone stand-in: the phone's media store (the system's media provider, authority "media"), which
 * Robolectric does not have. It keeps a table of the files it is told of: those given to MediaStore.scanFile (which
 * Android's Intent.migrateExtraStreamToClipData calls when an app hands the camera a file:// EXTRA_OUTPUT, and which
 * fails with no provider to answer it) and the pictures of the gallery (see {@link OtherApps}). Each file is an item,
 * content://media/external/images/media/ID for a picture, content://media/external/file/ID for any other: it can be
 * queried (_id, _data, _display_name, mime_type, _size, date_modified) and opened to read or to write. A collection
 * (.../images/media, .../file) lists its items, newest first. {@link Media#install()} gives each phone a new one.
 * <p>
 * Robolectric's ParcelFileDescriptor cannot open files on this JVM (java.io is not opened to it), so each item's
 * streams are also handed to the resolver: ContentResolver.openInputStream / openOutputStream of an item read and
 * write its file.
 */
public class MediaProvider extends ContentProvider {

    static final String AUTHORITY = MediaStore.AUTHORITY;

    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED};

    /** The files known, by id - 1. */
    private final List<File> files = new ArrayList<>();

    /** Registers a new, empty media store as the phone's. */
    static MediaProvider install() {
        MediaProvider store = new MediaProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        store.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, store);
        return store;
    }

    /** The phone's media store, or null before {@link #install()}. */
    static MediaProvider get() {
        android.content.ContentProvider p = ShadowContentResolver.getProvider(
                new Uri.Builder().scheme("content").authority(AUTHORITY).build());
        return p instanceof MediaProvider ? (MediaProvider) p : null;
    }

    /** The item of a file, which is added to the table if it is not in it yet. */
    synchronized Uri add(File file) {
        File f = file.getAbsoluteFile();
        int at = files.indexOf(f);
        if (at < 0) {
            files.add(f);
            at = files.size() - 1;
        }
        Uri item = itemUri(at + 1, f);
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerInputStreamSupplier(item, () -> {
            try {
                return new FileInputStream(f);
            } catch (FileNotFoundException e) {
                return null; // the resolver then asks openFile, which fails as a missing file does
            }
        });
        resolver.registerOutputStreamSupplier(item, () -> {
            try {
                return new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                return null;
            }
        });
        return item;
    }

    /** The file of an item of this store (content://media/.../ID), else null. */
    synchronized File fileOf(Uri uri) {
        if (uri == null || !AUTHORITY.equals(uri.getAuthority())) {
            return null;
        }
        long id;
        try {
            id = ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return null;
        }
        return id >= 1 && id <= files.size() ? files.get((int) id - 1) : null;
    }

    private static Uri itemUri(long id, File f) {
        Uri collection = isImage(f) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external");
        return ContentUris.withAppendedId(collection, id);
    }

    private static String mimeOf(File f) {
        String name = f.getName();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) {
            mime = ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg" : ext.equals("png") ? "image/png"
                    : "application/octet-stream";
        }
        return mime;
    }

    private static boolean isImage(File f) {
        return mimeOf(f).startsWith("image/");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** MediaStore.scanFile: the file (made empty by the caller if it was missing) becomes an item. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!MediaStore.SCAN_FILE_CALL.equals(method) || arg == null) {
            return null;
        }
        File f = new File(arg);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, f.exists() ? add(f) : null);
        return out;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor c = new MatrixCursor(columns);
        File one = fileOf(uri);
        boolean imagesOnly = uri.getPath() != null && uri.getPath().contains("/images/");
        for (int i = files.size() - 1; i >= 0; i--) {
            File f = files.get(i);
            boolean wanted = one != null ? f.equals(one) : !imagesOnly || isImage(f);
            if (!wanted) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int k = 0; k < columns.length; k++) {
                row[k] = column(columns[k], i + 1, f);
            }
            c.addRow(row);
        }
        return c;
    }

    private static Object column(String name, long id, File f) {
        switch (name) {
            case MediaStore.MediaColumns._ID:
                return id;
            case MediaStore.MediaColumns.DATA:
                return f.getPath();
            case MediaStore.MediaColumns.DISPLAY_NAME:
                return f.getName();
            case MediaStore.MediaColumns.MIME_TYPE:
                return mimeOf(f);
            case MediaStore.MediaColumns.SIZE:
                return f.length();
            case MediaStore.MediaColumns.DATE_MODIFIED:
                return f.lastModified() / 1000;
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        File f = fileOf(uri);
        if (f != null) {
            return mimeOf(f);
        }
        return uri.getPath() != null && uri.getPath().contains("/images/") ? "vnd.android.cursor.dir/image" : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileOf(uri);
        if (f == null) {
            throw new FileNotFoundException("no media item " + uri);
        }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    /** A new item for the file named by _data. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values == null ? null : values.getAsString(MediaStore.MediaColumns.DATA);
        return path == null ? null : add(new File(path));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0; // items stay: ids are positions in the table
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
