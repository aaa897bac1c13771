/*
 * Tests the background side against a local Nas server. Oznam.planuj keeps job 1 scheduled for
 * Kontrola only while a cookie is stored and pozadie is not false. Kontrola posts one notification
 * per announcement newer than oznOd, and a rerun posts nothing. Sms.brana sends the pending
 * messages only once smsBrana is on, and reports per-id results back to the server. prihlas logs
 * in through Siet.http directly, so the cookie lands in preferences just as with the app.
 */
package sk.meltario.montazez;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;

import java.util.List;

import nas.Nas;
import nas.Start;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/* Pozadie: plán (Oznam.planuj), kontrola oznamov (Kontrola) a SMS-brána (Sms.brana) s NAS. */
@RunWith(RobolectricTestRunner.class)
public class PozadieTest {
  Application c = RuntimeEnvironment.getApplication();
  SharedPreferences pr = Siet.pr(c);
  Nas nas;
  @After public void stop(){ if (nas!=null) nas.stop(); }

  void prihlas(String data) throws Exception{
    // The given data is extended with one user account so that login can succeed.
    nas = new Nas(new JSONObject(data).put("pouzivatelia", new JSONObject("{jana:tajne}")), 0);
    pr.edit().putString("serverUrl", nas.adresa()).commit();
    assertEquals(200, Siet.http(c, "POST", "/api/login", null, "{\"meno\":\"jana\",\"heslo\":\"tajne\"}".getBytes("UTF-8"), "srv").status);
  }

  void kontrola() throws Exception{
    Kontrola k = Robolectric.setupService(Kontrola.class);
    // onStartJob returning true means the work goes on in the background. The test then waits
    // until the job reports itself finished.
    assertTrue(k.onStartJob(null));
    Start.cakaj(() -> shadowOf(k).getIsJobFinished());
  }

  @Test public void planujLenSCookieAZapnutymPozadim(){
    JobScheduler js = c.getSystemService(JobScheduler.class);
    // A cookie with pozadie unset is enough to schedule job 1.
    pr.edit().putString("cookie", "abc").commit();
    Oznam.planuj(c);
    assertEquals(Kontrola.class.getName(), js.getPendingJob(1).getService().getClassName());
    pr.edit().putBoolean("pozadie", false).commit();
    Oznam.planuj(c);
    assertNull(js.getPendingJob(1));
    pr.edit().putBoolean("pozadie", true).commit(); Oznam.planuj(c);
    // pozadie is back on, but an empty cookie must still leave no job.
    pr.edit().putString("cookie", "").commit(); Oznam.planuj(c);
    assertNull(js.getPendingJob(1));
  }

  @Test public void kontrolaUkazeNoveOznamyRaz() throws Exception{
    // Of the three announcements, the third has a time before the oznOd set below, so two
    // notifications are expected. The third also has no odkaz.
    prihlas("{oznamy:[{tag:a,nadpis:'Práca 1',text:Montáž,cas:'2026-02-01T10:00:00',odkaz:'#/prace/1'},"
      + "{tag:b,nadpis:'Práca 2',text:Servis,cas:'2026-03-01T10:00:00',odkaz:'#/prace/2'},{tag:c,nadpis:Stará,cas:'2025-12-01T10:00:00'}]}");
    pr.edit().putString("oznOd", "2026-01-01T00:00:00").commit();
    kontrola();
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    List<Notification> n = shadowOf(nm).getAllNotifications();
    assertEquals(2, n.size());
    for (Notification x : n){
      String nadpis = x.extras.getString(Notification.EXTRA_TITLE);
      // Tapping a notification must open MainActivity with the announcement's link as the odkaz
      // extra.
      Intent it = shadowOf(x.contentIntent).getSavedIntent();
      assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
      assertEquals(nadpis.equals("Práca 1") ? "#/prace/1" : "#/prace/2", it.getStringExtra("odkaz"));
      assertEquals(nadpis.equals("Práca 1") ? "Montáž" : "Servis", x.extras.getString(Notification.EXTRA_TEXT));
    }
    // oznOd must move past the time of the newest announcement shown.
    assertTrue(pr.getString("oznOd", "").compareTo("2026-03-01T10:00:00") > 0);
    nm.cancelAll();
    // oznOd is rewound to the same starting value, yet the second run shows nothing, so
    // announcements already shown are not shown again.
    pr.edit().putString("oznOd", "2026-01-01T00:00:00").commit();
    kontrola();
    assertEquals(0, shadowOf(nm).getAllNotifications().size());
  }

  @Test public void smsBranaOdosleAVratiVysledky() throws Exception{
    prihlas("{sms:[{id:1,tel:'+421 900 111 222',text:'Zajtra o 8:00'},{id:2,tel:'12',text:Nič}]}");
    shadowOf(c).grantPermissions(Manifest.permission.SEND_SMS);
    // A do-nothing ISms service lets SmsManager be used under Robolectric.
    ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", new ISms.Default());
    ShadowSmsManager sm = shadowOf(SmsManager.getDefault());
    // With smsBrana not set, nothing is sent and nothing is reported to the server.
    assertEquals(0, Sms.brana(c));
    assertNull(sm.getLastSentTextMessageParams());
    assertTrue(nas.vysledky.isEmpty());
    pr.edit().putBoolean("smsBrana", true).commit();
    // One message is sent. Spaces are stripped from its number. The second message's short number
    // is reported as an error instead, and both ids come back as strings.
    assertEquals(1, Sms.brana(c));
    assertEquals("+421900111222", sm.getLastSentTextMessageParams().getDestinationAddress());
    assertEquals("Zajtra o 8:00", sm.getLastSentTextMessageParams().getText());
    assertEquals("[{\"id\":\"1\",\"vysledok\":\"ok\"}, {\"id\":\"2\",\"vysledok\":\"chýba telefónne číslo\"}]", nas.vysledky.toString());
  }
}
