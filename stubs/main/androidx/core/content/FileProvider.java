// Small replacement for androidx.core's FileProvider (not served): shares files from the app's
// files directory as content://<authority>/files/<path> and serves them read-only.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider
{
    private static final String ROOT = "files";

    public static Uri getUriForFile(Context context, String authority, File file)
    {
        try
        {
            String root = context.getFilesDir().getCanonicalPath() + File.separator;
            String path = file.getCanonicalPath();
            if (!path.startsWith(root))
                throw new IllegalArgumentException("Not in the files directory: " + file);
            return new Uri.Builder().scheme("content").authority(authority)
                .appendPath(ROOT).appendEncodedPath(Uri.encode(path.substring(root.length()), "/"))
                .build();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private File getFile(Uri uri) throws FileNotFoundException
    {
        String path = uri.getPath();
        String prefix = "/" + ROOT + "/";
        if (path == null || !path.startsWith(prefix) || path.contains(".."))
            throw new FileNotFoundException(uri.toString());
        return new File(getContext().getFilesDir(), path.substring(prefix.length()));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder)
    {
        try
        {
            File file = getFile(uri);
            MatrixCursor cursor = new MatrixCursor(
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
    }

    @Override
    public String getType(Uri uri)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("No external updates");
    }
}
