/*
 * An HTTP client that builds an ordered list of candidate base URLs from preferences and tries
 * them in turn. It stores the one that answered under "nasPosl" or "nbPosl", so that address comes
 * first next time. The session cookie stored under "cookie" is sent with every request and
 * replaced from Set-Cookie headers. dostupna only probes /api/status, while http performs a full
 * request and returns an Odp. All state lives in the "mez" preferences returned by pr.
 */
package sk.meltario.montazez;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * HTTP klient pre NAS (režim "srv") a NB adresy (režim "nb...").
 * Session cookie rez_sess sa ukladá v preferenciách nezávisle od adresy.
 */
public class Siet {
  static final String P = "mez"; // SharedPreferences

  static SharedPreferences pr(Context c){ return c.getSharedPreferences(P, Context.MODE_PRIVATE); }

  // poradie adries podľa režimu: pri "nb..." najprv NB adresy, potom vždy adresy NAS
  static List<String> adresy(Context c, String rezim){
    SharedPreferences pr = pr(c);
    List<String> out = new ArrayList<String>();
    if (rezim != null && rezim.startsWith("nb")){
      try{
        // In nb mode, the last working NB address comes first, then the entries of "adresy" from
        // the "par" JSON, without duplicates. These entries are not passed through norm.
        JSONArray a = new JSONObject(pr.getString("par", "{}")).optJSONArray("adresy");
        String nbPosl = pr.getString("nbPosl", "");
        if (nbPosl.length()>0) out.add(nbPosl);
        for (int i=0; a!=null && i<a.length(); i++) if (!out.contains(a.getString(i))) out.add(a.getString(i));
      }catch(Exception e){}
    }
    // The NAS candidates are always appended last, in this order, normalized. Blank and duplicate
    // values are dropped.
    String[] kand = {pr.getString("nasPosl",""), pr.getString("nasDoma",""), pr.getString("nasTs",""), pr.getString("serverUrl","")};
    for (String x : kand){ x = norm(x); if (x.length()>0 && !out.contains(x)) out.add(x); }
    return out;
  }

  // bez koncového lomítka; bez scheme → http://; bez portu → :8090
  static String norm(String s){
    if (s==null) s="";
    s = s.trim().replaceAll("/+$", "");
    if (s.length()==0) return "";
    if (!s.matches("(?i)^https?://.*")) s = "http://" + s;
    if (!s.replaceFirst("(?i)^https?://","").matches(".*:\\d+$")) s = s + ":8090";
    return s;
  }

  // pri chybe zistenia siete sa predpokladá Wi-Fi
  static boolean wifi(Context c){
    try{
      ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo ni = cm.getActiveNetworkInfo();
      // Only a connected Wi-Fi or Ethernet network yields true; mobile data or no network yields
      // false.
      return ni != null && ni.isConnected() && (ni.getType()==ConnectivityManager.TYPE_WIFI || ni.getType()==ConnectivityManager.TYPE_ETHERNET);
    }catch(Exception e){ return true; }
  }

  // vráti prvú adresu, ktorej /api/status odpovie (kód 1..499), a zapamätá ju
  static String dostupna(Context c){
    // Only NAS addresses are probed. Any code from 1 to 499, including 401 or 404, counts as
    // reachable, while 5xx responses and connection errors move on to the next address.
    for (String a : adresy(c, "srv")){
      HttpURLConnection con = null;
      try{
        con = (HttpURLConnection)new URL(a + "/api/status").openConnection();
        con.setConnectTimeout(2500); con.setReadTimeout(4000); con.setUseCaches(false);
        int st = con.getResponseCode();
        if (st > 0 && st < 500){ pr(c).edit().putString("nasPosl", a).apply(); return a; }
      }catch(Exception e){}
      finally{ if (con!=null) con.disconnect(); }
    }
    return "";
  }

  /** Výsledok HTTP požiadavky: status, ctype, telo, info. */
  public static class Odp { int status; String ctype=""; byte[] telo=new byte[0]; String info=""; }

  /**
   * Univerzálna HTTP požiadavka; skúša adresy v poradí, pri IOException ide na ďalšiu.
   * @param rezim "srv" (NAS) | "nb..."
   */
  static Odp http(Context ctx, String metoda, String cesta, String qp, byte[] telo, String rezim){
    // If no attempt succeeds, the caller receives status 0, an empty body and a text in info.
    Odp od = new Odp();
    SharedPreferences pr = pr(ctx);
    List<String> adr = adresy(ctx, rezim);
    if (adr.isEmpty()){ od.info = "nie je zadaná adresa NAS"; return od; }
    boolean nb = rezim != null && rezim.startsWith("nb");
    for (String a : adr){
      // v režime nb je adresa, ktorá nie je žiadna z adries NAS, NB adresou
      boolean nbAdr = nb && !a.equals(norm(pr.getString("nasDoma",""))) && !a.equals(norm(pr.getString("nasTs",""))) && !a.equals(norm(pr.getString("serverUrl",""))) && !a.equals(pr.getString("nasPosl",""));
      HttpURLConnection con = null;
      try{
        con = (HttpURLConnection)new URL(a + cesta).openConnection();
        // Connect timeout is 2.5 s for NB addresses and 4 s for NAS addresses. The 90 s read
        // timeout allows slow responses.
        con.setConnectTimeout(nbAdr ? 2500 : 4000);
        con.setReadTimeout(90000);
        con.setRequestMethod(metoda);
        con.setUseCaches(false);
        // Redirects are not followed, so a 3xx status is returned to the caller as is.
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("User-Agent", "MontazEZ/1.4 Android");
        // session cookie
        String ck = pr.getString("cookie", "");
        if (ck.length()>0) con.setRequestProperty("Cookie", "rez_sess=" + ck);
        // hlavičky z qp (JSON objekt)
        if (qp != null && qp.length()>2){
          JSONObject hl = new JSONObject(qp);
          Iterator<String> it = hl.keys();
          while (it.hasNext()){ String k = it.next(); con.setRequestProperty(k, hl.optString(k)); }
        }
        // A body is sent only for non-GET methods with non-empty data, streamed with a fixed
        // length.
        if (telo!=null && telo.length>0 && !"GET".equals(metoda)){
          con.setDoOutput(true);
          con.setFixedLengthStreamingMode(telo.length);
          try(OutputStream os = con.getOutputStream()){ os.write(telo); }
        }
        od.status = con.getResponseCode();
        od.ctype = con.getContentType()==null ? "" : con.getContentType();
        // session cookie z odpovede
        for (Map.Entry<String,List<String>> h : con.getHeaderFields().entrySet()){
          if (h.getKey()!=null && h.getKey().equalsIgnoreCase("Set-Cookie")){
            for (String sc : h.getValue()){
              // Only the rez_sess value is kept. A cookie carrying Max-Age=0 stores "", which also
              // makes planuj cancel the background job.
              Matcher m = Pattern.compile("rez_sess=([A-Za-z0-9_\\-]*)").matcher(sc);
              if (m.find()) pr.edit().putString("cookie", sc.contains("Max-Age=0") ? "" : m.group(1)).apply();
            }
          }
        }
        // For codes of 400 and above, the error stream is read so error bodies still reach the
        // caller. Any received status ends the loop, including 4xx and 5xx.
        InputStream is = od.status>=400 ? con.getErrorStream() : con.getInputStream();
        od.telo = is==null ? new byte[0] : citaj(is);
        // úspech → pamätaj túto adresu
        if (nbAdr) pr.edit().putString("nbPosl", a).apply(); else pr.edit().putString("nasPosl", a).apply();
        return od;
      }catch(IOException e){
        od.status = 0; od.info = e.getClass().getSimpleName();
      }catch(Exception e){
        od.status = 0; od.info = e.getMessage();
        return od;
      }finally{
        if (con!=null) con.disconnect();
      }
    }
    return od;
  }

  /**
   * Reads in 64 KB chunks until read returns 0 or less, and always closes the stream.
   */
  static byte[] citaj(InputStream is) throws IOException{
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] b = new byte[65536]; int n;
    try{ while ((n=is.read(b))>0) bo.write(b,0,n); } finally{ is.close(); }
    return bo.toByteArray();
  }
}
