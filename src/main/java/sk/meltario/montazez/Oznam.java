/*
 * Shows notifications for announcements delivered as a JSON array, and schedules the periodic
 * background job. ukaz first registers the channel through kanal. It then skips every entry whose
 * tag is already in the "oznTagy" preference, posts a notification for each new entry and writes
 * the extended tag string back. planuj registers job id 1 for Kontrola, or cancels it when the
 * "pozadie" flag is off or no session cookie is stored.
 */
package sk.meltario.montazez;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Oznam (notifikácie + plánovanie kontroly).
 * Kanál "prace" (Oreo+) cez reflexiu + dedup tagov (nad 6000 znakov sa ponechá
 * chvost posledných 4000). Plán beží periodicky v pozadí (JobScheduler).
 */
public class Oznam {
  /**
   * Channel id used both when the channel is created and when each builder is assigned to it.
   */
  static final String KANAL = "prace";

  /**
   * Calls the NotificationChannel APIs by reflection, and only on API 26+. Any failure is ignored,
   * so notifications are still built but may end up without a channel.
   */
  static void kanal(Context c){
    if (Build.VERSION.SDK_INT >= 26){
      try{
        Class<?> ch = Class.forName("android.app.NotificationChannel");
        Object channel = ch.getConstructor(String.class, CharSequence.class, int.class)
          .newInstance(KANAL, "Práce a synchronizácia", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager.class.getMethod("createNotificationChannel", ch).invoke(nm, channel);
      }catch(Exception e){}
    }
  }

  static void ukaz(Context c, JSONArray oz){
    if (oz==null || oz.length()==0) return;
    kanal(c);
    SharedPreferences pr = Siet.pr(c);
    // Seen tags are kept as "|a|b|". The default "|" lets the first lookup of "|tag|" work the
    // same way as later ones.
    String videne = pr.getString("oznTagy", "|");
    NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
    for (int i=0;i<oz.length();i++){
      JSONObject o = oz.optJSONObject(i); if (o==null) continue;
      // Without a "tag", the title and time are joined, so "Porucha" with "08:00" becomes
      // "Porucha08:00".
      String tag = o.optString("tag", o.optString("nadpis")+o.optString("cas"));
      if (videne.contains("|"+tag+"|")) continue;
      videne += tag+"|";
      Intent it = new Intent(c, MainActivity.class);
      it.putExtra("odkaz", o.optString("odkaz","#/prace"));
      it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // tag.hashCode() serves as both the request code and the notification id. Re-posting the
      // same tag replaces its notification, and two tags with equal hashes share one slot.
      PendingIntent pi = PendingIntent.getActivity(c, tag.hashCode(), it,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder b = new Notification.Builder(c)
        .setSmallIcon(c.getApplicationInfo().icon)
        .setContentTitle(o.optString("nadpis"))
        .setContentText(o.optString("text"))
        .setStyle(new Notification.BigTextStyle().bigText(o.optString("text")))
        .setAutoCancel(true)
        .setContentIntent(pi)
        .setPriority(Notification.PRIORITY_HIGH)
        .setDefaults(Notification.DEFAULT_ALL);
      if (Build.VERSION.SDK_INT>=26){
        try{ Notification.Builder.class.getMethod("setChannelId", String.class).invoke(b, KANAL); }catch(Exception e){}
      }
      try{
        nm.notify(tag.hashCode(), b.build());
      }catch(Exception e){}
    }
    // For example, at 6100 chars the last 4000 are kept. That tail usually starts inside a tag, so
    // the regex drops everything up to the first "|". The prefixed "|" then restores the "|a|b|"
    // form.
    if (videne.length()>6000) videne = "|" + videne.substring(videne.length()-4000).replaceFirst("^[^|]*\\|","");
    pr.edit().putString("oznTagy", videne).apply();
  }

  // plán pozadia (periodicky ~každých 15 min, ak je prihlásenie a úloha zapnutá)
  static void planuj(Context c){
    try{
      JobScheduler js = (JobScheduler)c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      SharedPreferences pr = Siet.pr(c);
      // Any exception here, including a missing scheduler, is swallowed. The cookie check ties the
      // job to a stored rez_sess session, which Siet clears when the server sends Max-Age=0.
      if (!pr.getBoolean("pozadie", true) || pr.getString("cookie","").length()==0){ js.cancel(1); return; }
      // JobScheduler vyžaduje min. 15 min periódu
      boolean uz = false;
      // Scheduling only when id 1 is not pending keeps an existing periodic job in place.
      for (JobInfo j : js.getAllPendingJobs()) if (j.getId()==1) uz = true;
      if (!uz){
        // The job runs every 15 minutes on any network and persists across reboots.
        JobInfo job = new JobInfo.Builder(1, new ComponentName(c, Kontrola.class))
          .setPeriodic(15*60*1000L)
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPersisted(true).build();
        js.schedule(job);
      }
    }catch(Exception e){}
  }
}
