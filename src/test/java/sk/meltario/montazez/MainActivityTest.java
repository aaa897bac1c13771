/*
 * Robolectric tests of MainActivity against a local Nas HTTP server. They cover the address
 * dialog, opening a fragment from the starting intent and from a new intent, and the Mez bridge's
 * login, logout and settings. Because otvor finishes on a worker thread, each test waits with
 * Start.cakaj, which polls while idling the main looper, before reading the URL the shadow WebView
 * loaded last.
 */
package sk.meltario.montazez;

import static nas.Start.cakaj;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import nas.Nas;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Robolectric gives each test a fresh application, so these preferences start empty in every
   * test.
   */
  SharedPreferences pr = Siet.pr(RuntimeEnvironment.getApplication());
  Nas nas;
  /**
   * Stopping the server frees its port after each test.
   */
  @After public void stop(){ if (nas!=null) nas.stop(); }

  static String stranka(MainActivity a){ return shadowOf(a.web).getLastLoadedUrl(); }

  @Test public void bezAdresyPytaAdresuAPotomOtvori() throws Exception{
    // The server runs but serverUrl is not set, so opening the activity must end in the address
    // dialog.
    nas = new Nas(new JSONObject(), 0);
    MainActivity a = Robolectric.setupActivity(MainActivity.class);
    cakaj(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    // Clicking OK with the prefilled empty text must produce a second dialog instance. Idling the
    // looper lets it show before the check.
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog d2 = ShadowAlertDialog.getLatestAlertDialog();
    assertNotSame(d, d2); assertTrue(d2.isShowing());
    ((EditText)shadowOf(d2).getView()).setText(nas.adresa());
    d2.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    cakaj(() -> stranka(a) != null);
    assertEquals("http://" + nas.adresa() + "/#/prace", stranka(a));
    assertEquals(nas.adresa(), pr.getString("serverUrl", ""));
  }

  @Test public void otvoriOdkazZNotifikacie() throws Exception{
    nas = new Nas(new JSONObject(), 0);
    pr.edit().putString("serverUrl", nas.adresa()).commit();
    ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("odkaz", "#/prace/7")).setup();
    cakaj(() -> stranka(ac.get()) != null);
    assertEquals("http://" + nas.adresa() + "/#/prace/7", stranka(ac.get()));
    // The new intent must replace the old extra, so the page moves from job 7 to job 8.
    ac.newIntent(new Intent().putExtra("odkaz", "#/prace/8"));
    cakaj(() -> stranka(ac.get()).endsWith("/#/prace/8"));
  }

  @Test public void mostPrihlasiAOdhlasi() throws Exception{
    nas = new Nas(new JSONObject("{pouzivatelia:{jana:tajne}}"), 0);
    pr.edit().putString("serverUrl", nas.adresa()).commit();
    MainActivity a = Robolectric.setupActivity(MainActivity.class);
    // The test takes the same object the page script would reach as Mez.
    MainActivity.Most m = (MainActivity.Most)shadowOf(a.web).getJavascriptInterface("Mez");
    String telo = Base64.encodeToString("{\"meno\":\"jana\",\"heslo\":\"tajne\"}".getBytes("UTF-8"), Base64.NO_WRAP);
    // The third argument here is a JSON object with a Content-Type entry, and the body is Base64
    // as the bridge expects.
    JSONObject r = new JSONObject(m.http("POST", "/api/login", "{\"Content-Type\":\"application/json\"}", telo, "srv"));
    assertEquals(200, r.getInt("status"));
    assertEquals("jana", new JSONObject(new String(Base64.decode(r.getString("telo"), 0), "UTF-8")).getString("meno"));
    assertTrue(pr.getString("cookie", "").length() > 0);
    JobScheduler js = a.getSystemService(JobScheduler.class);
    // A stored cookie after login means background job 1 gets scheduled.
    assertNotNull(js.getPendingJob(1));
    assertEquals(200, new JSONObject(m.http("POST", "/api/logout", null, null, "srv")).getInt("status"));
    // The default "x" shows that logout leaves the key holding an empty string rather than
    // removing it. With that, job 1 is cancelled.
    assertEquals("", pr.getString("cookie", "x"));
    assertNull(js.getPendingJob(1));
  }

  @Test public void mostNastavi() throws Exception{
    MainActivity a = Robolectric.setupActivity(MainActivity.class);
    MainActivity.Most m = (MainActivity.Most)shadowOf(a.web).getJavascriptInterface("Mez");
    m.nastav("pozadie", "false"); m.nastav("nasDoma", "192.168.1.5");
    // "false" must arrive as a boolean overriding the default true, while the address stays a
    // string.
    assertFalse(pr.getBoolean("pozadie", true));
    assertEquals("192.168.1.5", pr.getString("nasDoma", ""));
  }
}
