/*
 * Shows the NAS web pages in a WebView and gives their script a bridge object named Mez for HTTP
 * calls, preference writes and a Wi-Fi check. Both onCreate and onNewIntent end in otvor, which
 * looks up a reachable server address on a worker thread. It then loads that address plus "/" plus
 * the fragment from the intent, or opens the address dialog when nothing answers. The dialog saves
 * the typed address as serverUrl and calls otvor again, so the loop repeats until an address
 * answers. Bridge calls that change the stored cookie or a setting reschedule background work
 * through Oznam.planuj.
 */
package sk.meltario.montazez;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.Locale;

import org.json.JSONObject;

/*
 * MainActivity — WebView so stránkami NAS; most "Mez" im dáva HTTP cez Siet a preferencie.
 * Stránka sa berie z extra "odkaz" (z notifikácie); bez dostupnej adresy NAS sa pýta na adresu.
 */
public class MainActivity extends Activity {
  WebView web;

  @Override protected void onCreate(Bundle b){
    super.onCreate(b);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new Most(), "Mez");
    setContentView(web);
    Oznam.planuj(this);
    // POST_NOTIFICATIONS needs a runtime grant from API 33 on. The request is asynchronous, so the
    // page below is opened whatever the user answers.
    if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    otvor();
  }

  @Override protected void onNewIntent(Intent it){ super.onNewIntent(it); setIntent(it); otvor(); }

  void otvor(){
    String x = getIntent().getStringExtra("odkaz");
    final String odkaz = x==null ? "#/prace" : x;
    // The address lookup runs on a worker thread so a slow check does not block the UI. WebView
    // must be driven from the UI thread, hence runOnUiThread below.
    new Thread(new Runnable(){ public void run(){
      final String a = Siet.dostupna(MainActivity.this);
      runOnUiThread(new Runnable(){ public void run(){
        // An empty result means no address answered; the user is then asked for one.
        if (a.length()>0) web.loadUrl(a + "/" + odkaz); else adresa();
      }});
    }}).start();
  }

  // dialóg pre adresu NAS; prázdny vstup → znova
  void adresa(){
    final EditText e = new EditText(this);
    // The stored address is prefilled so a wrong one can be edited rather than retyped.
    e.setText(Siet.pr(this).getString("serverUrl", ""));
    // setCancelable(false) leaves OK as the only way out, so the activity is never left without a
    // page or a prompt.
    new AlertDialog.Builder(this).setTitle("Adresa NAS").setView(e).setCancelable(false)
      .setPositiveButton("OK", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d, int w){
        String s = e.getText().toString().trim();
        // An empty entry builds a fresh dialog instead of keeping this one open.
        if (s.length()==0){ adresa(); return; }
        // apply() updates the in-memory preferences at once, so the otvor call below already sees
        // the new serverUrl.
        Siet.pr(MainActivity.this).edit().putString("serverUrl", s).apply();
        otvor();
      }}).show();
  }

  // MIME podľa prípony (časť za poslednou bodkou)
  static String mime(String meno){
    int i = meno==null ? -1 : meno.lastIndexOf('.');
    // Locale.ROOT keeps lowercasing independent of the device language. For example, "zmluva
    // 7.PDF" gives "pdf" and then "application/pdf". A null name or a name without a dot skips the
    // lookup.
    String t = i<0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(meno.substring(i+1).toLowerCase(Locale.ROOT));
    return t==null ? "application/octet-stream" : t;
  }

  /** Most pre JavaScript stránok NAS (meno "Mez"). */
  public class Most {
    // telo v Base64; vráti {"status","ctype","telo" (Base64),"info"}
    @JavascriptInterface public String http(String metoda, String cesta, String qp, String telo, String rezim){
      JSONObject o = new JSONObject();
      // The cookie is read before the call so that a login or logout, which changes it, can be
      // detected afterwards.
      String ck = Siet.pr(MainActivity.this).getString("cookie", "");
      try{
        // A null or empty Base64 body is passed on as no body at all.
        Siet.Odp r = Siet.http(MainActivity.this, metoda, cesta, qp, telo==null || telo.length()==0 ? null : Base64.decode(telo, Base64.DEFAULT), rezim);
        // NO_WRAP keeps the encoded body free of line breaks inside the JSON string. If anything
        // throws, o stays empty and the page receives "{}".
        o.put("status", r.status).put("ctype", r.ctype).put("telo", Base64.encodeToString(r.telo, Base64.NO_WRAP)).put("info", r.info);
      }catch(Exception e){}
      if (!ck.equals(Siet.pr(MainActivity.this).getString("cookie", ""))) Oznam.planuj(MainActivity.this); // po prihlásení/odhlásení
      return o.toString();
    }

    // "true"/"false" → boolean, inak reťazec
    @JavascriptInterface public void nastav(String kluc, String hodnota){
      SharedPreferences.Editor ed = Siet.pr(MainActivity.this).edit();
      // Only the exact strings "true" and "false" become booleans. For example, "1" or "True" is
      // stored as a string.
      boolean b = "true".equals(hodnota);
      if (b || "false".equals(hodnota)) ed.putBoolean(kluc, b); else ed.putString(kluc, hodnota);
      ed.apply();
      Oznam.planuj(MainActivity.this);
      // SEND_SMS is requested only when smsBrana is switched on and not yet granted. Switching it
      // off asks for nothing.
      if (b && "smsBrana".equals(kluc) && !Sms.povolene(MainActivity.this)) requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 2);
    }

    @JavascriptInterface public boolean wifi(){ return Siet.wifi(MainActivity.this); }
  }
}
