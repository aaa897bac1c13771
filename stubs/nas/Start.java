/*
 * Drives the app end to end under Robolectric with a Nas loaded from a JSON file. It types the
 * address, logs in and turns on the SMS gateway through Mez, and runs each pending job once. It
 * prints the results, then opens the first notification's intent.
 */
package nas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.internal.telephony.ISms;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import sk.meltario.montazez.MainActivity;

/*
 * Start — ukážka: robí to, čo by robil Android, telefón a stránka NAS (Robolectric je hostiteľ), s NAS zo súboru.
 * mvn -q test -Dtest=Start -Ddata=stubs/nas.json -Dmeno=jana -Dheslo=montaz1
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  // čaká na vlákno appky a spracúva hlavný looper (aj pre testy)
  public static void cakaj(BooleanSupplier p) throws Exception{
    // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time, then
    // asserts the condition.
    for (int i=0; i<500 && !p.getAsBoolean(); i++){ Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
    assertTrue(p.getAsBoolean());
  }

  @Test public void start() throws Exception{
    Nas nas = Nas.zoSuboru(System.getProperty("data", "stubs/nas.json"), 0);
    // telefón: povolenia a SMS služba
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS);
    ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", new ISms.Default());
    // spúšťač: MainActivity, do dialógu adresa NAS
    ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    cakaj(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText)shadowOf(d).getView()).setText(nas.adresa());
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    WebView web = (WebView)((ViewGroup)ac.get().findViewById(android.R.id.content)).getChildAt(0);
    cakaj(() -> shadowOf(web).getLastLoadedUrl() != null);
    System.out.println("Stránka: " + shadowOf(web).getLastLoadedUrl());
    // stránka NAS cez most "Mez": prihlásenie a zapnutie SMS-brány
    MainActivity.Most most = (MainActivity.Most)shadowOf(web).getJavascriptInterface("Mez");
    JSONObject login = new JSONObject().put("meno", System.getProperty("meno", "")).put("heslo", System.getProperty("heslo", ""));
    JSONObject r = new JSONObject(most.http("POST", "/api/login", "{\"Content-Type\":\"application/json\"}", Base64.encodeToString(login.toString().getBytes("UTF-8"), Base64.NO_WRAP), "srv"));
    System.out.println("Prihlásenie: " + r.getInt("status"));
    most.nastav("smsBrana", "true");
    // JobScheduler: čakajúce úlohy a ich spustenie
    for (JobInfo j : app.getSystemService(JobScheduler.class).getAllPendingJobs()){
      System.out.println("Úloha " + j.getId() + ": " + j.getService().getClassName() + " každých " + j.getIntervalMillis()/60000 + " min");
      JobService s = Robolectric.buildService(Class.forName(j.getService().getClassName()).asSubclass(JobService.class)).create().get();
      s.onStartJob(null);
      cakaj(() -> shadowOf(s).getIsJobFinished());
    }
    Notification prva = null;
    for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()){
      if (prva==null) prva = n;
      System.out.println("Notifikácia: " + n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT) + " → " + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("odkaz"));
    }
    ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    if (sms != null) System.out.println("SMS odoslaná: " + sms.getDestinationAddress() + ": " + sms.getText());
    System.out.println("NAS dostal výsledky SMS: " + nas.vysledky);
    // ťuknutie na prvú notifikáciu
    if (prva != null){
      ac.newIntent(shadowOf(prva.contentIntent).getSavedIntent());
      String odkaz = shadowOf(prva.contentIntent).getSavedIntent().getStringExtra("odkaz");
      cakaj(() -> shadowOf(web).getLastLoadedUrl().endsWith("/" + odkaz));
      System.out.println("Po ťuknutí: " + shadowOf(web).getLastLoadedUrl());
    }
    nas.stop();
  }
}
