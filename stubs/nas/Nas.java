/*
 * Runs an in-memory JSON HTTP server on 127.0.0.1. Login issues a random rez_sess cookie and
 * logout expires it. Paths under /api/m/ need a live session. Announcements are filtered by string
 * comparison of cas with the od query, and posted SMS results are kept in vysledky, with ok ids
 * removed from the queue.
 */
package nas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Nas — zástupca (stand-in) NAS pre testy a ukážku: malý HTTP server na 127.0.0.1, dáta v pamäti
 * z JSON {"pouzivatelia":{meno:heslo}, "oznamy":[{tag,nadpis,text,cas,odkaz}], "sms":[{id,tel,text}]}.
 * Len to, čo app volá: /api/status, /api/login, /api/logout, /api/m/oznamy, /api/m/sms (s cookie rez_sess).
 */
public class Nas {
  final HttpServer srv;
  final JSONObject pouz;
  final JSONArray oznamy, sms;
  final Set<String> sessie = new HashSet<String>();
  /** výsledky SMS, ktoré app poslala (id, vysledok), v poradí */
  public final List<JSONObject> vysledky = new ArrayList<JSONObject>();

  static String cas(Date d){ return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(d); }

  public Nas(JSONObject d, int port) throws Exception{
    pouz = d.optJSONObject("pouzivatelia")==null ? new JSONObject() : d.optJSONObject("pouzivatelia");
    oznamy = d.optJSONArray("oznamy")==null ? new JSONArray() : d.optJSONArray("oznamy");
    sms = d.optJSONArray("sms")==null ? new JSONArray() : d.optJSONArray("sms");
    String teraz = cas(new Date());
    for (int i=0;i<oznamy.length();i++) if (!oznamy.getJSONObject(i).has("cas")) oznamy.getJSONObject(i).put("cas", teraz);
    srv = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    srv.createContext("/", x -> { try{ obsluz(x); }catch(Exception e){ x.sendResponseHeaders(500, -1); } finally{ x.close(); } });
    srv.start();
  }

  public static Nas zoSuboru(String subor, int port) throws Exception{
    return new Nas(new JSONObject(new String(Files.readAllBytes(Paths.get(subor)), "UTF-8")), port);
  }

  public String adresa(){ return "127.0.0.1:" + srv.getAddress().getPort(); }
  public void stop(){ srv.stop(0); }

  synchronized void obsluz(HttpExchange x) throws Exception{
    String cesta = x.getRequestURI().getPath(), m = x.getRequestMethod();
    String telo = new String(x.getRequestBody().readAllBytes(), "UTF-8");
    JSONObject in = telo.length()>0 ? new JSONObject(telo) : new JSONObject(), out = new JSONObject();
    String ck = x.getRequestHeaders().getFirst("Cookie");
    Matcher mk = Pattern.compile("rez_sess=([A-Za-z0-9_\\-]+)").matcher(ck==null ? "" : ck);
    String sess = mk.find() ? mk.group(1) : "";
    if (cesta.equals("/api/status")) { odpovedz(x, 200, out); return; }
    if (cesta.equals("/api/login") && m.equals("POST")){
      String meno = in.optString("meno"), heslo = pouz.optString(meno, null);
      if (heslo==null || !heslo.equals(in.optString("heslo"))){ odpovedz(x, 401, out.put("chyba", "zlé meno alebo heslo")); return; }
      byte[] b = new byte[18]; new SecureRandom().nextBytes(b);
      String t = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
      sessie.add(t);
      x.getResponseHeaders().add("Set-Cookie", "rez_sess=" + t + "; Path=/");
      odpovedz(x, 200, out.put("meno", meno)); return;
    }
    if (cesta.equals("/api/logout") && m.equals("POST")){
      sessie.remove(sess);
      x.getResponseHeaders().add("Set-Cookie", "rez_sess=; Max-Age=0; Path=/");
      odpovedz(x, 200, out); return;
    }
    if (cesta.startsWith("/api/m/") && !sessie.contains(sess)){ odpovedz(x, 401, out.put("chyba", "neprihlásený")); return; }
    if (cesta.equals("/api/m/oznamy") && m.equals("GET")){
      String q = x.getRequestURI().getRawQuery(), od = "";
      if (q!=null) for (String p : q.split("&")) if (p.startsWith("od=")) od = URLDecoder.decode(p.substring(3), "UTF-8");
      JSONArray a = new JSONArray();
      for (int i=0;i<oznamy.length();i++) if (oznamy.getJSONObject(i).getString("cas").compareTo(od) > 0) a.put(oznamy.getJSONObject(i));
      odpovedz(x, 200, out.put("oznamy", a).put("teraz", cas(new Date()))); return;
    }
    if (cesta.equals("/api/m/sms") && m.equals("GET")){ odpovedz(x, 200, out.put("sms", sms)); return; }
    if (cesta.equals("/api/m/sms") && m.equals("POST")){
      for (String k : new String[]{"ok","zle"}){
        JSONArray a = in.optJSONArray(k);
        for (int i=0; a!=null && i<a.length(); i++){
          JSONObject v = a.getJSONObject(i); vysledky.add(v);
          if (k.equals("ok")) for (int j=sms.length()-1;j>=0;j--) if (sms.getJSONObject(j).optString("id").equals(v.optString("id"))) sms.remove(j);
        }
      }
      odpovedz(x, 200, out); return;
    }
    odpovedz(x, 404, out.put("chyba", "nie je"));
  }

  static void odpovedz(HttpExchange x, int st, JSONObject o) throws IOException{
    byte[] b = o.toString().getBytes("UTF-8");
    x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    x.sendResponseHeaders(st, b.length);
    try(OutputStream os = x.getResponseBody()){ os.write(b); }
  }
}
