package sk.meltario.montazez;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * Subory — ContentProvider pre zdieľanie súborov z adresárov CACHE appky.
 * Povolené podadresáre out|cam|apk; cesty mimo nich sa odmietnu.
 */
public class Subory extends ContentProvider {
  public static final String AUTH = "sk.meltario.montazez.subory";
  static final String[] DIRS = {"out","cam","apk"};

  public static Uri uri(File f){
    return Uri.parse("content://" + AUTH + "/" + f.getParentFile().getName() + "/" + Uri.encode(f.getName()));
  }

  private File file(Uri uri) throws FileNotFoundException{
    List<String> seg = uri.getPathSegments();
    // Requires exactly two decoded segments: the directory and the file name.
    if (seg.size() != 2) throw new FileNotFoundException("zlá cesta");
    boolean ok=false; for (String d : DIRS) if (d.equals(seg.get(0))) ok=true;
    if (!ok) throw new FileNotFoundException("zlý priečinok");
    try{
      // Canonical paths resolve ".." before the prefix check, so a name like "../x" resolves
      // outside the directory and is rejected. The added separator also rejects the directory
      // itself.
      File dir = new File(getContext().getCacheDir(), seg.get(0)).getCanonicalFile();
      File f = new File(dir, seg.get(1)).getCanonicalFile();
      if (!f.getPath().startsWith(dir.getPath() + File.separator)) throw new FileNotFoundException("mimo");
      return f;
    }catch(IOException e){ throw new FileNotFoundException(e.getMessage()); }
  }

  @Override public boolean onCreate(){ return true; }
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException{
    File f = file(uri);
    // A mode containing "w" creates the directory and opens the file truncated for read-write; any
    // other mode opens it read-only.
    if (mode!=null && mode.contains("w")){ f.getParentFile().mkdirs(); return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_CREATE|ParcelFileDescriptor.MODE_TRUNCATE|ParcelFileDescriptor.MODE_READ_WRITE); }
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
  }
  /**
   * Returns one row with only the requested DISPLAY_NAME and SIZE columns, or both when the
   * projection is null. An invalid URI yields null.
   */
  @Override public Cursor query(Uri uri, String[] p, String s, String[] sa, String so){
    try{
      File f = file(uri);
      if (p==null) p = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
      List<String> cols = new ArrayList<String>(); List<Object> vals = new ArrayList<Object>();
      for (String c : p){
        if (OpenableColumns.DISPLAY_NAME.equals(c)){ cols.add(c); vals.add(f.getName()); }
        else if (OpenableColumns.SIZE.equals(c)){ cols.add(c); vals.add(f.length()); }
      }
      MatrixCursor mc = new MatrixCursor(cols.toArray(new String[0]), 1);
      mc.addRow(vals.toArray());
      return mc;
    }catch(FileNotFoundException e){ return null; }
  }
  /**
   * The MIME type comes from the last segment alone, without the checks in file.
   */
  @Override public String getType(Uri uri){ return MainActivity.mime(uri.getLastPathSegment()); }
  @Override public Uri insert(Uri u, ContentValues v){ throw new UnsupportedOperationException(); }
  @Override public int delete(Uri u, String s, String[] sa){ return 0; }
  @Override public int update(Uri u, ContentValues v, String s, String[] sa){ return 0; }
}
