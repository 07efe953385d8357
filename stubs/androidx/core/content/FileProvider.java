/*
 * Stand-in for androidx.core's FileProvider (not served here): getUriForFile gives a content URI
 * for a file under the app's cache folder, and as a ContentProvider it serves that file's bytes,
 * its type, and its name and size.
 */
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

public class FileProvider extends ContentProvider {

  /**
   * androidx takes URI paths from the provider's meta-data, led by an entry name; this stub reads
   * none and uses the path below the cache folder as is.
   */
  public static Uri getUriForFile(Context context, String authority, File file) {
    try {
      String path = pathInCache(context, file);
      if (path == null) throw new IllegalArgumentException("Outside the cache folder: " + file);
      return new Uri.Builder().scheme("content").authority(authority).path(path).build();
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** The file's path below the cache folder, or null when it lies outside. */
  private static String pathInCache(Context context, File file) throws IOException {
    String root = context.getCacheDir().getCanonicalPath() + File.separator;
    String path = file.getCanonicalPath();
    return path.startsWith(root) ? path.substring(root.length()) : null;
  }

  /** The file a URI names, only when it lies inside the cache folder. */
  private File fileOf(Uri uri) throws FileNotFoundException {
    File f = new File(getContext().getCacheDir(), uri.getPath());
    try {
      if (pathInCache(getContext(), f) != null) return f;
    } catch (IOException ignored) {}
    throw new FileNotFoundException(uri.toString());
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Ignores the mode and always opens read only, unlike androidx, which honours it.
    return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    return mime != null ? mime : "application/octet-stream";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    File f;
    try { f = fileOf(uri); } catch (FileNotFoundException e) { return null; }
    String[] cols = projection != null ? projection
        : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
    Object[] row = new Object[cols.length];
    for (int i = 0; i < cols.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
      else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
    }
    MatrixCursor c = new MatrixCursor(cols, 1);
    c.addRow(row);
    return c;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Read only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException("Read only");
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    // androidx deletes the file and returns 1 or 0; this stub throws.
    throw new UnsupportedOperationException("Read only");
  }
}
