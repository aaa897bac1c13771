/*
 * Tests the Subory content provider. A file under the cache folder's out directory is exposed with
 * its name, byte size, contents and MIME type. Files in other folders, or reached with an encoded
 * ".." step, are refused: query returns null and opening throws FileNotFoundException.
 */
package sk.meltario.montazez;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SuboryTest {
  Context c = RuntimeEnvironment.getApplication();
  ContentResolver cr = c.getContentResolver();

  File subor(String cesta) throws Exception{
    File f = new File(c.getCacheDir(), cesta); f.getParentFile().mkdirs();
    // Four bytes are written, which is the SIZE the query must report.
    Files.write(f.toPath(), "ahoj".getBytes("UTF-8")); return f;
  }

  @Test public void zdielaSuborZOut() throws Exception{
    Uri u = Subory.uri(subor("out/zmluva 7.pdf"));
    try(Cursor k = cr.query(u, null, null, null, null)){
      assertTrue(k.moveToFirst());
      assertEquals("zmluva 7.pdf", k.getString(k.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(4, k.getLong(k.getColumnIndex(OpenableColumns.SIZE)));
    }
    try(InputStream is = cr.openInputStream(u)){ assertEquals("ahoj", new String(is.readAllBytes(), "UTF-8")); }
    assertEquals("application/pdf", cr.getType(u));
    // A path with no extension must map to the generic binary type.
    assertEquals("application/octet-stream", cr.getType(Uri.parse("content://" + Subory.AUTH + "/out/bez_pripony")));
  }

  @Test public void odmietaInyPriecinokAjCestuVon() throws Exception{
    subor("iny/x.txt"); subor("x.txt");
    // "%2F" encodes a slash inside one path segment, so "..%2Fx.txt" would climb out of out to the
    // x.txt in the cache root.
    for (String p : new String[]{"iny/x.txt", "out/..%2Fx.txt"}){
      Uri u = Uri.parse("content://" + Subory.AUTH + "/" + p);
      assertNull(p, cr.query(u, null, null, null, null));
      try{ cr.openInputStream(u).close(); fail(p); }catch(FileNotFoundException e){}
    }
  }
}
